/*
 * Drives MainActivity through Robolectric by clicking its switches, its description label and its
 * About menu item. Each test then checks the results the app leaves behind: the keys shutter,
 * forceSilent and ringer in the "prefs" preferences file, notification id 1 on the "shutter"
 * channel, the ringer mode in AudioManager and any activity or service that was started.
 * Robolectric gives each test a fresh application, so every test starts with empty preferences, no
 * notifications and access to Do Not Disturb not granted. The silenced helper reaches the state in
 * which both switches are on.
 */
package personal.narudore.remoteshutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.Switch;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so these handles always belong to the application
     * of the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The file name and the keys read below must match the ones the app writes, because the tests
     * read the saved state directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    private MainActivity open() {
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist before any click.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Switch switchOf(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Opens the screen, turns the shutter on and, with Do Not Disturb access, force silent. */
    private MainActivity silenced(int ringerMode) {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(ringerMode);
        MainActivity activity = open();
        switchOf(activity, R.id.shutterSwitch).performClick();
        switchOf(activity, R.id.silentSwitch).performClick();
        return activity;
    }

    @Test
    public void startRegistersTheReceiverStartsTheServiceAndShowsTheScreen() {
        assertTrue(app instanceof MainApplication);
        boolean registered = false;
        // Every registered receiver is checked, and |= keeps the result true once any one of them
        // matches both the class and the action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.getBroadcastReceiver() instanceof RingerModeReceiver
                    && wrapper.getIntentFilter().hasAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        }
        assertTrue(registered);
        // No test code starts the service, so the start seen here comes from the application's own
        // startup.
        assertEquals(ShutterNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MainActivity activity = open();
        assertEquals("Remote Shutter", activity.getSupportActionBar().getTitle());
        assertEquals("About", shadowOf(activity).getOptionsMenu().findItem(R.id.aboutMenu).getTitle());
        assertFalse(switchOf(activity, R.id.shutterSwitch).isChecked());
        assertFalse(switchOf(activity, R.id.silentSwitch).isChecked());
        assertTrue(((TextView) activity.findViewById(R.id.howtoLabel)).getText().length() > 0);
        // A maxLines of 0 is the closed state of the description;
        // howtoLabelOpensAndClosesTheDescription shows it returning to 0 after a second click.
        assertEquals(0, ((TextView) activity.findViewById(R.id.howtoDescLabel)).getMaxLines());
        NotificationChannel channel = notifications.getNotificationChannel("shutter");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(activity.getString(R.string.channel_name), channel.getName());
        assertEquals(activity.getString(R.string.channel_description), channel.getDescription());
    }

    @Test
    public void shutterOnSavesItAndPostsTheOngoingNotification() {
        MainActivity activity = open();
        switchOf(activity, R.id.shutterSwitch).performClick();

        assertTrue(prefs.getBoolean("shutter", false));
        // getNotification(1) returns null when nothing is posted under id 1, so a missing
        // notification fails on the next line.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("shutter", notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(activity.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.notification_content), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.PRIORITY_LOW, notification.priority);
    }

    @Test
    public void notificationTapOpensTheScreenOnTop() {
        MainActivity activity = open();
        switchOf(activity, R.id.shutterSwitch).performClick();

        // The shadow of the PendingIntent exposes the Intent it wraps, so the target and flags of
        // a tap can be checked without sending it.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The check is for equality, so any flag added beside FLAG_ACTIVITY_SINGLE_TOP fails it.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    @Test
    public void shutterOffCancelsTheNotificationAndEndsForceSilent() {
        // The test starts from VIBRATE rather than NORMAL, so a restored mode can be told apart
        // from both SILENT and the default.
        MainActivity activity = silenced(AudioManager.RINGER_MODE_VIBRATE);
        switchOf(activity, R.id.shutterSwitch).performClick();

        assertFalse(prefs.getBoolean("shutter", true));
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(prefs.getBoolean("forceSilent", true));
        assertFalse(switchOf(activity, R.id.silentSwitch).isChecked());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void forceSilentOnSavesTheRingerModeAndSilences() {
        MainActivity activity = silenced(AudioManager.RINGER_MODE_NORMAL);

        assertTrue(switchOf(activity, R.id.silentSwitch).isChecked());
        assertTrue(prefs.getBoolean("forceSilent", false));
        // The saved value is the mode from before silencing: NORMAL here, while the live mode is
        // now SILENT.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs.getInt("ringer", -1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void forceSilentFallsBackWhileTheShutterIsOff() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        MainActivity activity = open();
        switchOf(activity, R.id.silentSwitch).performClick();

        assertFalse(switchOf(activity, R.id.silentSwitch).isChecked());
        // contains() is used instead of getBoolean(), so the check proves that nothing was written
        // at all, not merely that false was written.
        assertFalse(prefs.contains("forceSilent"));
        assertFalse(prefs.contains("ringer"));
    }

    @Test
    public void forceSilentWithoutAccessOpensItsSettingsAndFallsBack() {
        // Access is never granted in this test, which takes the branch that opens the system
        // settings.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        MainActivity activity = open();
        switchOf(activity, R.id.shutterSwitch).performClick();
        switchOf(activity, R.id.silentSwitch).performClick();

        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(switchOf(activity, R.id.silentSwitch).isChecked());
        assertFalse(prefs.contains("forceSilent"));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void forceSilentOffPutsBackTheSavedRingerMode() {
        MainActivity activity = silenced(AudioManager.RINGER_MODE_VIBRATE);
        switchOf(activity, R.id.silentSwitch).performClick();

        assertFalse(prefs.getBoolean("forceSilent", true));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Once the mode is put back, the saved ringer key is removed rather than left stale.
        assertFalse(prefs.contains("ringer"));
    }

    @Test
    public void reopenRestoresBothSwitchesAndThenNoSavedModeLeavesTheRinger() {
        silenced(AudioManager.RINGER_MODE_NORMAL);
        // Removing the saved mode and cancelling the notification leave only the two flags, so the
        // reopen below must rebuild the rest from them.
        prefs.edit().remove("ringer").apply();
        notifications.cancelAll();

        MainActivity activity = open();
        assertTrue(switchOf(activity, R.id.shutterSwitch).isChecked());
        assertTrue(switchOf(activity, R.id.silentSwitch).isChecked());
        // The notification is back although it was cancelled, so opening with shutter saved as
        // true posts it again.
        assertTrue(shadowOf(notifications).getNotification(1) != null);

        switchOf(activity, R.id.silentSwitch).performClick();
        // With no saved mode to put back, turning force silent off leaves the ringer at SILENT.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void howtoLabelOpensAndClosesTheDescription() {
        MainActivity activity = open();
        TextView label = activity.findViewById(R.id.howtoLabel);
        TextView description = activity.findViewById(R.id.howtoDescLabel);
        assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);

        label.performClick();
        // The main looper's clock is moved ahead 300 ms, so any delayed or animated change has run
        // before maxLines is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(description.getLineCount() > 1);
        // When open, maxLines equals the real line count, which is more than one, so the whole
        // text shows.
        assertEquals(description.getLineCount(), description.getMaxLines());

        label.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, description.getMaxLines());
    }

    @Test
    public void aboutShowsTheSameDialogEachTime() {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.aboutMenu);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view uses the appcompat id because the dialog is the support AlertDialog.
        assertEquals(activity.getString(R.string.app_name), ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.about_message_body), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the dismissal run before isShowing() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        shadowOf(activity).clickMenuItem(R.id.aboutMenu);
        // assertSame proves the second click shows the same dialog object again instead of
        // building a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
    }
}
