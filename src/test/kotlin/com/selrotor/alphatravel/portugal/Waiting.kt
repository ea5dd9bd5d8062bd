package com.selrotor.alphatravel.portugal

import android.os.Looper
import com.selrotor.alphatravel.portugal.stubs.ContentServer
import com.sun.net.httpserver.HttpServer
import java.net.URL
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits on the app's background work (the main looper's clock moves with it), and starts and stops the server stand-in. */
object Waiting {
    fun until(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private var server: HttpServer? = null

    fun startServer() {
        if (server == null) server = ContentServer.start(URL(RuntimeEnvironment.getApplication().getString(R.string.url_json_to_see)).port)
    }

    /** As when the device is offline; the next startServer starts it again. */
    fun stopServer() {
        server?.stop(0)
        server = null
    }
}
