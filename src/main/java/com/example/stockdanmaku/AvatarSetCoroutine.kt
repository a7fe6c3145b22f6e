/*
 * Sets the given bitmap, possibly null, on the activity's avatar image view.
 */
package com.example.stockdanmaku

internal class AvatarSetCoroutine(
    private val activity: ProfileActivity,
    private val bitmap: android.graphics.Bitmap?
) {

    suspend fun invoke() {
        activity.avatar.setImageBitmap(bitmap)
    }
}
