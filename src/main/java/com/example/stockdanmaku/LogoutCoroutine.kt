/*
 * Logs out through the activity's logoutUser. Success clears local state and exits, while a false
 * result or an exception shows the forced-logout dialog instead.
 */
package com.example.stockdanmaku

internal class LogoutCoroutine(
    private val activity: ProfileActivity
) {

    suspend fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        try {
            val success: Boolean = activity.logoutUser()
            // This is checked again because logoutUser suspends, and the activity may have closed
            // in the meantime.
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }

            if (success) {
                activity.clearLocalStateAndExit()
                return
            }

            activity.showForceLogoutDialog()
        } catch (e: Exception) {
            e.printStackTrace()
            android.util.Log.e("ProfileActivity", "退出登录异常：${e.message}")
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            activity.showForceLogoutDialog()
        }
    }
}
