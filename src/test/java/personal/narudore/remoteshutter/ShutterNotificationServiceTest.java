/*
 * Turning the shutter on from MainActivity posts the notification. A separately created
 * ShutterNotificationService then receives onTaskRemoved, which must cancel the notification and
 * stop the service.
 */
package personal.narudore.remoteshutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShutterNotificationServiceTest {
    @Test
    public void taskRemovedCancelsTheNotificationsAndStops() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.shutterSwitch)).performClick();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checking for exactly one notification first means the zero below proves something was
        // cancelled.
        assertEquals(1, shadowOf(notifications).size());

        // Only create() is called, with no start command, so the service needs no start intent
        // before onTaskRemoved.
        ShutterNotificationService service = Robolectric.buildService(ShutterNotificationService.class).create().get();
        service.onTaskRemoved(new Intent(activity, MainActivity.class));

        assertEquals(0, shadowOf(notifications).size());
        // isStoppedBySelf() is true only after the service calls stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
