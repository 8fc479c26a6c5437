package personal.narudore.remoteshutter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import personal.narudore.policy.NotificationPolicy

class RingerModeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.RINGER_MODE_CHANGED_ACTION) {
            if (PrefsKt.isShutter(context)) {
                // Not only keeping SILENT mode but also broadcasting the intent to take a photo
                kotlin.run {
                    val haveToMakeSilent = PrefsKt.isForceSilent(context) && NotificationPolicy.isPolicyAccessGranted(context);

                    // Force to be silent
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Only sets silent when needed, and only if forced silence is on and access is
                    // granted.
                    if (haveToMakeSilent && audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
                        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
                    }
                }

                // send intent to take a photo
                context.sendBroadcast(Intent("com.miband2.action.CAMERA"))
            }
        }
    }
}
