/*
 * Launches the app's launcher activity under Robolectric and lets queued work run for about a
 * second. It then prints the visible text in the window and writes a PNG of the window. It asserts
 * nothing: it is a way to look at the start screen.
 */
package app.selralia.speakingbuttons

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher would, under Robolectric (the app's host here): prints what the
 * screen shows and saves a screenshot to target/start-app.png. Runs on request only:
 * `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The activity class comes from the package's launch intent, so the test follows the
        // manifest rather than a fixed class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Fifty rounds of idling with a 20 ms sleep give background work about a second to post
        // its results to the main thread.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        println("Started ${activityClass.simpleName}: \"${activity.title}\"")
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        // Native graphics mode makes the drawn bitmap hold real pixels, and the decor view already
        // has its size from setup.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-app.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath} (${root.width}x${root.height})")
    }

    private fun printTexts(view: View) {
        // Hidden views and their children are skipped, so only text on screen is printed, walked
        // depth-first in child order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  [${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
