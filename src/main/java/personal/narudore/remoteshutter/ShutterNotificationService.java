/*
 * A started, unbound service whose only shown job is to clear the app's notifications and stop
 * itself once the user swipes the app's task away.
 */
package personal.narudore.remoteshutter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;

public final class ShutterNotificationService extends Service {
    @Override public final IBinder onBind(final Intent intent) {
        return null;
    }

    @Override public final void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Clears every notification this app has posted.
        NotificationManagerCompat.from(getApplicationContext()).cancelAll();

        stopSelf();
    }
}
