/*
 * Starts an embedded Python web backend through Chaquopy and serves it a frontend copied from the
 * app's assets. ensureServerRunning probes the health endpoint and, under a lock, starts Python if
 * needed. It then deploys the frontend into the app's files directory with a versioned directory
 * swap, hands the data directory, frontend directory and access token to the Python module "app",
 * and polls health for up to 8 seconds. The token is generated once and kept in private
 * SharedPreferences, so each start passes the same value unless the stored one is missing or
 * shorter than 32 characters.
 */
package com.ixderen.guren

import android.content.Context
import android.os.Build
import android.util.Log
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

object ServerManager {
    private const val TAG = "ServerManager"
    private const val PREFS = "guren_local_security"
    private const val TOKEN_KEY = "local_api_token"
    private const val FRONTEND_VERSION_FILE = ".frontend_version"
    const val SERVER_URL = "http://127.0.0.1:5177"

    @Volatile private var starting = false
    private val startupLock = Any()

    /**
     * Recursively mirrors an asset folder onto disk. An entry whose own listing is null or empty
     * is copied as a file, and any other entry is recursed into. A null listing for assetPath
     * returns before any directory is created.
     */
    private fun copyAssets(context: Context, assetPath: String, destPath: String) {
        val assets = context.assets.list(assetPath) ?: return
        File(destPath).mkdirs()
        for (asset in assets) {
            val sp = "$assetPath/$asset"
            val dp = "$destPath/$asset"
            val sub = context.assets.list(sp)
            if (sub.isNullOrEmpty()) {
                context.assets.open(sp).use { input ->
                    FileOutputStream(File(dp)).use { output ->
                        input.copyTo(output)
                    }
                }
            } else {
                copyAssets(context, sp, dp)
            }
        }
    }

    /**
     * Reuses a stored token only if it is non-blank and at least 32 characters long. Otherwise it
     * draws 32 random bytes and hex-encodes each as two lowercase digits (for example 10 gives
     * "0a" and -1 gives "ff"), producing 64 characters. It saves them with apply, which writes
     * asynchronously, and returns the new token right away.
     */
    fun getLocalToken(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(TOKEN_KEY, null)
        if (!existing.isNullOrBlank() && existing.length >= 32) {
            return existing
        }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(TOKEN_KEY, token).apply()
        return token
    }

    /**
     * Any exception, including a refused connection or a timeout, yields false, and so does any
     * status other than 200. The timeout is applied separately to connecting and to reading.
     */
    fun isServerUp(timeoutMs: Int = 1500): Boolean {
        return try {
            val conn = URL("$SERVER_URL/api/health").openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            val ok = conn.responseCode == 200
            conn.disconnect()
            ok
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Combines version code and version name, for example "42:1.3", so a change in either one
     * triggers a redeploy. longVersionCode is only read on API 28 and later.
     */
    private fun frontendVersionKey(context: Context): String {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
        return "$code:${pi.versionName.orEmpty()}"
    }

    /**
     * Skips copying when index.html exists and the marker file holds the current key. Otherwise it
     * builds the new tree in a sibling staging directory and writes the marker only after
     * index.html is confirmed. It then swaps by renaming, so the destination holds either the old
     * tree or a complete new one.
     */
    private fun deployFrontend(context: Context, destDir: File) {
        val key = frontendVersionKey(context)
        val versionFile = File(destDir, FRONTEND_VERSION_FILE)
        if (destDir.isDirectory && File(destDir, "index.html").isFile &&
            versionFile.isFile &&
            versionFile.readText(Charsets.UTF_8).trim() == key
        ) {
            Log.d(TAG, "前端已是当前版本，跳过复制: $key")
            return
        }

        val staging = File(destDir.parentFile, "frontend_dist_new")
        val backup = File(destDir.parentFile, "frontend_dist_old")
        // Leftovers from an interrupted earlier deploy are removed so the later renames target
        // free names.
        if (staging.exists()) staging.deleteRecursively()
        if (backup.exists()) backup.deleteRecursively()
        staging.mkdirs()
        copyAssets(context, "frontend", staging.absolutePath)
        if (!File(staging, "index.html").isFile) {
            throw IllegalStateException("前端复制不完整：缺少 index.html")
        }
        File(staging, FRONTEND_VERSION_FILE).writeText(key, Charsets.UTF_8)

        if (destDir.exists() && !destDir.renameTo(backup)) {
            throw IllegalStateException("无法备份旧前端目录")
        }
        if (!staging.renameTo(destDir)) {
            // Puts the previous frontend back before failing, so the server still has a directory
            // to serve.
            if (backup.exists()) backup.renameTo(destDir)
            throw IllegalStateException("无法切换新前端目录")
        }
        backup.deleteRecursively()
    }

    /**
     * Checks health once without the lock and again inside it, so concurrent callers start the
     * backend only once. The calling thread is blocked for the whole startup, including up to 8
     * seconds of polling.
     */
    fun ensureServerRunning(context: Context) {
        val appCtx = context.applicationContext
        val token = getLocalToken(appCtx)
        if (isServerUp()) return

        synchronized(startupLock) {
            if (isServerUp()) {
                return
            }
            starting = true
            try {
                Log.d(TAG, "后端未运行，正在启动 Python/Flask...")
                // Python can be started only once per process, so a later call reuses the running
                // interpreter.
                if (!Python.isStarted()) {
                    Python.start(AndroidPlatform(appCtx))
                }

                val dataDir = File(appCtx.filesDir, "ex_data").also { it.mkdirs() }
                val frontendDir = File(appCtx.filesDir, "frontend_dist")
                deployFrontend(appCtx, frontendDir)

                val py = Python.getInstance()
                val app = py.getModule("app")
                // All three paths and the token are set before start_server, so the server starts
                // with them in place.
                app.callAttr("set_data_dir", dataDir.absolutePath)
                app.callAttr("set_frontend_dir", frontendDir.absolutePath)
                app.callAttr("set_api_token", token)
                app.callAttr("start_server")

                // Polls every 200 ms for at most 8000 ms, which is at most 40 probes. A backend
                // that is still down afterwards is not an error here, and only the log line
                // records it.
                var waited = 0
                while (waited < 8000 && !isServerUp()) {
                    Thread.sleep(200)
                    waited += 200
                }
                Log.d(TAG, "后端启动完成, up=${isServerUp()}")
            } catch (e: Exception) {
                Log.e(TAG, "启动后端失败", e)
                // The exception is rethrown after logging so the caller sees the failure, and
                // finally still clears the starting flag.
                throw e
            } finally {
                starting = false
            }
        }
    }
}
