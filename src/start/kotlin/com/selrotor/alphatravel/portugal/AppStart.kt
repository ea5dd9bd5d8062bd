/*
 * Runs the app under Robolectric as a device start would. It starts the local content server and
 * builds MainActivity. It then runs by hand the setup service the activity asked for and waits
 * until the service stops itself. Finally it prints every text on the screen and saves a PNG
 * screenshot under target.
 */
package com.selrotor.alphatravel.portugal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selrotor.alphatravel.portugal.services.ServiceInitialSetup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app in its host, Robolectric. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        Waiting.startServer()
        // setup() takes the activity through create, start and resume, so onCreate has already
        // called startService.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // the host's part: Robolectric only records startService
        val setup = shadowOf(activity).nextStartedService
        // The service is built from the same intent MainActivity passed, so it sees what it would
        // on a device.
        val service = Robolectric.buildService(ServiceInitialSetup::class.java, setup).create().get()
        service.onStartCommand(setup, 0, 1)
        // Waits up to 30 s of wall time. Each poll also advances the main looper, so work the
        // service posts can run.
        Waiting.until(30000) { shadowOf(service).isStoppedBySelf }

        val screen = activity.window.decorView
        println("On the screen:")
        texts(screen).forEach { println("  $it") }
        // Uses the decor view's measured size, which setup() has already laid out.
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    /**
     * Walks the views depth first. A TextView, buttons included, yields its text, and a ViewGroup
     * yields its children's texts in child order. Other views yield nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
