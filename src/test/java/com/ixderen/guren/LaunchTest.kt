package com.ixderen.guren

import android.Manifest
import android.app.AlarmManager
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchStartsTheBackendAndSwapsTheLoadingPageForTheMainPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("file:///android_asset/loading.html", shadowOf(activity.loadingWebView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.loadingLayout.visibility)

        Backend.idleUntil { shadowOf(activity.webView).lastLoadedUrl == "http://127.0.0.1:5177/" }
        assertTrue(ServerManager.isServerUp())
        assertTrue(File(activity.filesDir, "frontend_dist/index.html").isFile)
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        Backend.idleUntil { alarms.scheduledAlarms.any { shadowOf(it.operation).requestCode == 2001 } }
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("AndroidBridge") is MainActivity.AndroidBridge)
        assertEquals(ProactiveService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)

        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "http://127.0.0.1:5177/")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.gnLoading && window.gnLoading.ready()", shadowOf(activity.loadingWebView).lastEvaluatedJavascript)
        assertEquals(View.VISIBLE, activity.loadingLayout.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1350))
        assertEquals(View.GONE, activity.loadingLayout.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
