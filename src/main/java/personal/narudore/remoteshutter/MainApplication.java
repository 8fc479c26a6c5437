/*
 * Sets up the app's background pieces once, when the process starts: a ringer mode listener and
 * the notification service.
 */
package personal.narudore.remoteshutter;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class MainApplication extends Application {
    @Override public final void onCreate() {
        super.onCreate();

        // Because it is registered on the application context, this receiver stays active for the
        // life of the process rather than one screen.
        registerReceiver(new RingerModeReceiver(), new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        startService(new Intent(this, ShutterNotificationService.class));
    }
}
