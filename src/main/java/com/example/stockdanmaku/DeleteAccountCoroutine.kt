/*
 * Deletes the account through the activity. On success it clears the stored identity, stops the
 * danmaku service and closes the app's task. Each UI step is guarded by isFinishing/isDestroyed
 * checks, because deleteAccount suspends and the activity may already be closing when it returns.
 */
package com.example.stockdanmaku

internal class DeleteAccountCoroutine(
    private val activity: ProfileActivity
) {

    suspend fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        try {
            val success: Boolean = activity.deleteAccount()
            if (success) {
                // Identity is stored in two places, securePrefs and the plain PREFS_NAME
                // preferences, so both are cleared; apply() writes asynchronously.
                activity.securePrefs.remove("token")
                activity.securePrefs.remove("user_id")
                activity.securePrefs.remove("nickname")
                val prefs: android.content.SharedPreferences =
                    activity.getSharedPreferences(activity.PREFS_NAME, android.content.Context.MODE_PRIVATE)
                prefs.edit()
                    .remove(activity.KEY_NICKNAME)
                    .remove(activity.KEY_USER_ID)
                    .apply()
                val stopIntent = android.content.Intent(
                    activity,
                    DanmakuServiceV2::class.java
                )
                activity.stopService(stopIntent)
                if (!(activity.isFinishing || activity.isDestroyed)) {
                    android.widget.Toast.makeText(
                        activity, "账号注销成功", android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                // finishAffinity runs even when the toast was skipped, and it finishes every
                // activity in this task.
                activity.finishAffinity()
            } else if (activity.isFinishing || activity.isDestroyed) {
                return
            } else {
                android.widget.Toast.makeText(
                    activity, "注销账号失败", android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // An exception shows a toast with its message unless the activity is already closing.
            e.printStackTrace()
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            android.widget.Toast.makeText(
                activity, "注销账号失败：" + e.message, android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
