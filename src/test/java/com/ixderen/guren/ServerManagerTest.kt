/*
 * Checks ServerManager's local API token, the copying of the bundled front end into filesDir, and
 * the guard against starting the server twice. deployFrontend is private, so the copy is reached
 * through reflection and invoked on the ServerManager object itself.
 */
package com.ixderen.guren

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Reflection wraps anything deployFrontend throws in an InvocationTargetException, and the
     * real exception is its cause.
     */
    private fun deploy(from: Context, dest: File) {
        ServerManager::class.java.getDeclaredMethod("deployFrontend", Context::class.java, File::class.java)
            .apply { isAccessible = true }
            .invoke(ServerManager, from, dest)
    }

    @Test
    fun theLocalTokenIsSixtyFourHexAndKeptButAShortOneIsReplaced() {
        // The token is kept in the guren_local_security preferences under local_api_token and read
        // back unchanged. A stored value of the wrong shape, such as abc, is replaced on the next
        // read.
        val token = ServerManager.getLocalToken(context)
        assertTrue(token.matches(Regex("[0-9a-f]{64}")))
        assertEquals(token, ServerManager.getLocalToken(context))
        context.getSharedPreferences("guren_local_security", Context.MODE_PRIVATE).edit()
            .putString("local_api_token", "abc").commit()
        assertNotEquals("abc", ServerManager.getLocalToken(context))
    }

    @Test
    fun theFrontEndIsCopiedOncePerVersionAndAnIncompleteCopyKeepsTheOldOne() {
        val dest = File(context.filesDir, "frontend_dist")
        deploy(context, dest)
        assertTrue(File(dest, "index.html").isFile)
        // A successful copy writes index.html and records the deployed version in
        // .frontend_version.
        assertEquals("1:1.0.0", File(dest, ".frontend_version").readText())

        val marker = File(dest, "marker").apply { writeText("old") }
        deploy(context, dest)
        assertTrue("same version: not copied again", marker.exists())

        // An older recorded version forces a new copy. An AssetManager with no assets makes the
        // copy fail with IllegalStateException because index.html is missing, and the existing
        // directory, marker included, stays in place.
        File(dest, ".frontend_version").writeText("0:0.9")
        val noAssets = object : ContextWrapper(context) {
            override fun getAssets(): AssetManager = AssetManager::class.java.getDeclaredConstructor().newInstance()
        }
        try {
            deploy(noAssets, dest)
            fail("a copy without index.html must fail")
        } catch (e: InvocationTargetException) {
            assertTrue(e.cause is IllegalStateException)
        }
        assertTrue(marker.exists())

        // A complete copy replaces the whole directory, so files that are not in the assets
        // disappear, and no frontend_dist_old is left behind.
        deploy(context, dest)
        assertFalse(marker.exists())
        assertEquals("1:1.0.0", File(dest, ".frontend_version").readText())
        assertFalse(File(context.filesDir, "frontend_dist_old").exists())
    }

    @Test
    fun aSecondStartStartsNothing() {
        ServerManager.ensureServerRunning(context)
        assertTrue(ServerManager.isServerUp())
        val frontend = File(context.filesDir, "frontend_dist")
        // With the server already up, the second call deploys nothing, so the deleted front end is
        // not recreated.
        frontend.deleteRecursively()
        ServerManager.ensureServerRunning(context)
        assertFalse(frontend.exists())
        assertTrue(ServerManager.isServerUp())
    }
}
