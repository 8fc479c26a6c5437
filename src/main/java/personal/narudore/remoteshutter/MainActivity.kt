/*
 * Runs the screen where the user turns the remote shutter and a forced silent mode on and off, and
 * keeps both choices in shared preferences under "shutter" and "forceSilent". Turning the shutter
 * on posts an ongoing low-priority notification on the "shutter" channel. Turning it off cancels
 * that notification and unchecks the silent switch. The silent switch works only while the shutter
 * is on: checking it saves the current ringer mode under "ringer" and goes silent, and unchecking
 * it restores that mode and deletes it. onCreate restores both switches from preferences, and the
 * options menu opens an about dialog that is built once and reused.
 */
package personal.narudore.remoteshutter

import android.animation.ObjectAnimator
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_main.*
import personal.narudore.policy.NotificationPolicy

class MainActivity : AppCompatActivity() {

    private var aboutDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Notification channels exist only from Android O, and the id "shutter" must match the
        // channel id that enableShutter passes to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val channel = NotificationChannel("shutter", name, NotificationManager.IMPORTANCE_LOW).apply {
                this.description = description
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // The listener is registered before the switch is restored below. A saved true state
        // therefore runs enableShutter and reposts the notification, while a saved false leaves
        // the switch unchanged and fires nothing.
        shutterSwitch.setOnCheckedChangeListener({ _, isChecked ->
            if (isChecked) {
                enableShutter()
            }
            else {
                disableShutter()
                setForceSilent(this, false)
                // If the silent switch was checked, unchecking it fires its listener, which
                // restores the saved ringer mode.
                silentSwitch.isChecked = false
            }
        })
        shutterSwitch.isChecked = PrefsKt.isShutter(this)
        if (shutterSwitch.isChecked) {
            // This is set before the silent listener is registered, so restoring it does not save
            // or change the ringer mode again.
            silentSwitch.isChecked = PrefsKt.isForceSilent(this)
        }

        silentSwitch.setOnCheckedChangeListener({ _, isChecked ->
            if (isChecked) {
                // If the shutter is off or access is missing, nothing is silenced here and the
                // uncheck below runs this listener's other branch.
                if (isShutterEnabled()) {
                    // Without Do Not Disturb access, open its settings screen instead of silencing
                    val shouldSilence = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !NotificationPolicy.isPolicyAccessGranted(this)) {
                        startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                        false
                    }
                    else true
                    if (shouldSilence) {
                        setForceSilent(this, true)
                        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // The current mode is saved before the switch to silent so that unchecking
                        // can put it back.
                        getPrefs(this).edit().putInt("ringer", audioManager.ringerMode).apply()
                        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
                        // Returning here skips the uncheck below.
                        return@setOnCheckedChangeListener
                    }
                }
                silentSwitch.isChecked = false
            }
            else {
                setForceSilent(this, false)
                // Without access the saved mode stays in preferences, so a later uncheck made with
                // access can still restore it.
                if (NotificationPolicy.isPolicyAccessGranted(this)) {
                    val savedRingerMode = getSavedRingerMode(this)
                    // getSavedRingerMode returns -1 when nothing was saved, and the ringer mode
                    // constants are never negative.
                    if (savedRingerMode >= 0) {
                        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        audioManager.ringerMode = savedRingerMode
                        // Removing the key stops a later uncheck from applying an old mode again.
                        getPrefs(this).edit().remove("ringer").apply()
                    }
                }
            }
        })

        // Click the label to show details
        howtoLabel.setOnClickListener({
            // Animates maxLines between 0 and the text's line count over 200 ms, for example from
            // 0 to 5 for a five-line text and then back to 0.
            ObjectAnimator.ofInt(howtoDescLabel, "maxLines", if (howtoDescLabel.maxLines == 0) howtoDescLabel.lineCount else 0)
                .setDuration(200L)
                .start()
        })
        // Makes the links inside the description clickable.
        howtoDescLabel.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.aboutMenu) {
            // The dialog is built on first use and reused after that.
            if (aboutDialog == null)
                aboutDialog = AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.about_message_body)
                        .setPositiveButton(R.string.dialog_ok, DismissListener)
                        .create()
            aboutDialog!!.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * It holds no state, so one shared instance serves the about dialog's button.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    private fun isShutterEnabled(): Boolean {
        return PrefsKt.isShutter(this)
    }

    private fun enableShutter() {
        getPrefs(this).edit().putBoolean("shutter", true).apply()

        val tapIntent = Intent(applicationContext, MainActivity::class.java)
        // Tapping the notification reuses MainActivity when it is already on top instead of
        // stacking another copy.
        tapIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val contentIntent = PendingIntent.getActivity(applicationContext, 0, tapIntent, 0)
        val notification = NotificationCompat.Builder(applicationContext, "shutter")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.notification_title))
                .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_content)))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .build()
        // Id 1 is shared with the cancel in disableShutter, and posting again with the same id
        // replaces the existing notification.
        NotificationManagerCompat.from(applicationContext).notify(1, notification)
    }

    private fun disableShutter() {
        getPrefs(this).edit().putBoolean("shutter", false).apply()
        NotificationManagerCompat.from(applicationContext).cancel(1)
    }

    companion object {

        private fun setForceSilent(activity: MainActivity, forceSilent: Boolean) {
            getPrefs(activity).edit().putBoolean("forceSilent", forceSilent).apply()
        }

        /**
         * -1 means that no ringer mode is saved.
         */
        private fun getSavedRingerMode(activity: MainActivity): Int
                = getPrefs(activity).getInt("ringer", -1)

        private fun getPrefs(activity: MainActivity): SharedPreferences
                = PrefsKt.getPrefs(activity)

    }
}
