/*
 * Launches the app as a launcher would and follows each screen it opens in turn, stopping at the
 * first one that opens nothing more, then draws that screen into a PNG file. Each pass builds an
 * activity from the current intent, runs the main looper through three simulated seconds, and
 * reads the next started activity from that activity's shadow.
 */
package com.example.stockdanmaku

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would, with Robolectric as the host: the manifest's launcher first, then
 * every screen the app's own code opens, until one stays. Prints that screen and writes
 * target/app-start.png. Run it with the README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: android.app.Activity? = null
        while (intent != null) {
            // Each intent must name an explicit component, whose class is loaded by name; setup()
            // takes the activity through create, start and resume.
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
            println("Screen: ${activity.javaClass.simpleName}")
            // Three simulated seconds let delayed main-thread posts run, so a screen that opens
            // the next one after a delay is followed too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // Reading nextStartedActivity consumes it; null ends the loop and leaves activity as
            // the last screen.
            intent = shadowOf(activity).nextStartedActivity
        }
        val view = activity!!.window.decorView
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw()
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/app-start.png")
    }
}
