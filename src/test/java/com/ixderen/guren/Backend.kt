package com.ixderen.guren

import android.content.Context
import android.os.Looper
import com.chaquo.python.Python
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Test helpers: the backend of this JVM, pointed at the running test's own files and token. */
object Backend {
    fun up(context: Context): File {
        ServerManager.ensureServerRunning(context)
        // An earlier test may have started the server with its own folders and token.
        val dataDir = File(context.filesDir, "ex_data").also { it.mkdirs() }
        val app = Python.getInstance().getModule("app")
        app.callAttr("set_data_dir", dataDir.absolutePath)
        app.callAttr("set_frontend_dir", File(context.filesDir, "frontend_dist").absolutePath)
        app.callAttr("set_api_token", ServerManager.getLocalToken(context))
        return dataDir
    }

    /** Runs the main looper until [done] holds, letting background threads post to it. */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }
}
