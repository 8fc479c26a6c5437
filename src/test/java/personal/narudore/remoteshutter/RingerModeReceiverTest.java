/*
 * Plays the band's button press by setting the ringer mode and sending the ringer-mode-changed
 * broadcast, which reaches the RingerModeReceiver registered when the application starts. Each
 * test then looks through the broadcasts sent after the press for the camera action, and checks
 * whether the receiver put forced silence back. The switches on an activity built for each test
 * set which state the receiver sees.
 */
package personal.narudore.remoteshutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RingerModeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * A field initializer runs again for each test instance, so every test gets its own freshly
     * set up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private void click(int id) {
        ((Switch) activity.findViewById(id)).performClick();
    }

    /** The band's press: the ringer mode changes, and Android broadcasts it. */
    private void press(int ringerMode) {
        audio.setRingerMode(ringerMode);
        // Clearing first means the list read by cameraBroadcast holds only broadcasts from this
        // press, not those from an earlier press or from setup.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        // Broadcasts are delivered through the main looper, so the receiver has not run until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean cameraBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.miband2.action.CAMERA".equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void pressWhileTheShutterIsOnTakesAPhotoAndKeepsForcedSilence() {
        notifications.setNotificationPolicyAccessGranted(true);
        click(R.id.shutterSwitch);
        click(R.id.silentSwitch);

        press(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(cameraBroadcast());
        // The press set the ringer to VIBRATE, so ending at SILENT shows the receiver turned
        // silence back on.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void pressWithoutForceSilentOrAccessLeavesTheRinger() {
        notifications.setNotificationPolicyAccessGranted(true);
        click(R.id.shutterSwitch);
        press(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(cameraBroadcast());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        click(R.id.silentSwitch);
        // Access is taken away after force silent is already on, so the receiver still sees force
        // silent and must check access again on each press.
        notifications.setNotificationPolicyAccessGranted(false);
        press(AudioManager.RINGER_MODE_NORMAL);
        assertTrue(cameraBroadcast());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void pressWhileTheShutterIsOffSendsNothing() {
        press(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(cameraBroadcast());

        // Turning the shutter on and then off shows that the off state, and not just a fresh
        // start, sends no camera broadcast.
        click(R.id.shutterSwitch);
        click(R.id.shutterSwitch);
        press(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(cameraBroadcast());
    }
}
