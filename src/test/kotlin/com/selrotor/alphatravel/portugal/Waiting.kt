package com.selrotor.alphatravel.portugal

import android.os.Looper
import com.selrotor.alphatravel.portugal.stubs.ContentServer
import java.net.BindException
import java.net.URL
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits on the app's background work (the main looper's clock moves with it), and starts the server stand-in once per JVM. */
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

    fun startServer() {
        try {
            ContentServer.start(URL(RuntimeEnvironment.getApplication().getString(R.string.url_json_to_see)).port)
        } catch (e: BindException) {
            // started by an earlier test class of this JVM
        }
    }
}
