/*
 * Reports whether the app may change Do Not Disturb settings, and counts devices before Android M,
 * which lack that permission, as granted.
 */
package personal.narudore.policy

import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationPolicy {

  @JvmStatic
  fun isPolicyAccessGranted(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted
    }
    else {
      true
    }
  }
}
