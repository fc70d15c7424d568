/*
 * Drives MainActivity under Robolectric through the entry points the page and the platform use:
 * the JavaScript object registered as "AndroidBridge", the WebView's chrome and view clients,
 * permission and activity results, and system broadcasts. Before each test, launch builds a fresh
 * activity. Each test then calls one of these entry points and runs the main looper, so that any
 * work posted to the main thread has finished before its effects are read back from shadows. Small
 * PermissionRequest, FileChooserParams and ValueCallback subclasses record what the activity hands
 * back to the page.
 */
package com.ixderen.guren

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.core.view.WindowInsetsControllerCompat
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    private lateinit var activity: MainActivity
    /**
     * The bridge is fetched from the WebView by its JavaScript name, so the test calls the exact
     * instance the page would call.
     */
    private lateinit var bridge: MainActivity.AndroidBridge
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * These getters read the WebView afresh on every use, so they always follow the activity that
     * launch last built.
     */
    private val chrome get() = shadowOf(activity.webView).webChromeClient
    /**
     * Only the most recent script passed to evaluateJavascript is kept, so each check has to
     * follow directly after the call that produced it.
     */
    private val lastJs get() = shadowOf(activity.webView).lastEvaluatedJavascript

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    }

    /**
     * Records the answer the activity gives: granted keeps the array passed to grant, and denied
     * turns true once deny is called. getOrigin returns the local page's origin.
     */
    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("http://127.0.0.1:5177/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * The tests vary only the accept types, the capture flag and the multiple flag, which selects
     * MODE_OPEN_MULTIPLE. The remaining members return fixed empty values.
     */
    private class Params(val types: Array<String>, val capture: Boolean = false, val multiple: Boolean = false) :
        WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Appends one entry per onReceiveValue call and keeps null as null. This lets a test tell a
     * null answer from no answer, and notice a callback that is answered twice.
     */
    private class Picked : ValueCallback<Array<Uri>> {
        var answers = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { answers.add(value?.toList()) }
    }

    @Test
    fun permissionsAreReportedBatteryFirstThenForeground() {
        // Marking the app as exempt from battery optimisation makes the first entry report
        // enabled. No ProactiveService has been started here, so the foreground entry reports
        // disabled.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        val items = JSONArray(bridge.getPermissions())
        assertEquals("battery", items.getJSONObject(0).getString("type"))
        assertTrue(items.getJSONObject(0).getBoolean("enabled"))
        assertEquals("foreground", items.getJSONObject(1).getString("type"))
        assertFalse(items.getJSONObject(1).getBoolean("enabled"))
    }

    @Test
    fun theBridgeCopiesShowsStylesTheStatusBarAndRaisesTheKeyboard() {
        bridge.copyText("一段话")
        // The bridge's effects appear only after the main looper runs, so every bridge call is
        // followed by idle before its result is read.
        looper.idle()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("一段话", clip.getItemAt(0).text.toString())

        bridge.showToast("你好")
        looper.idle()
        assertEquals("你好", ShadowToast.getTextOfLatestToast())

        // A second controller over the same window reads back the appearance flag that the bridge
        // set.
        val insets = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // The argument works opposite to the flag: false turns the light status-bar appearance on,
        // and true turns it off.
        bridge.setStatusBarStyle(false)
        looper.idle()
        assertTrue(insets.isAppearanceLightStatusBars)
        bridge.setStatusBarStyle(true)
        looper.idle()
        assertFalse(insets.isAppearanceLightStatusBars)

        bridge.showKeyboard()
        looper.idle()
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun theMicrophoneIsGrantedAloneAskedForWhenMissingAndOtherRequestsAreDenied() {
        // A request for the camera alone is denied at once.
        val camera = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(camera)
        assertTrue(camera.denied)

        // RECORD_AUDIO is not held, so the page request is parked and the activity asks for the
        // permission with request code 106. The result handler must match that code.
        val asked = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(asked)
        looper.idle()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(106, shadowOf(activity).lastRequestedPermission.requestCode)
        // -1 is PERMISSION_DENIED. The parked page request is denied and pendingMicRequest is
        // cleared, so a later result has nothing left to answer.
        activity.onRequestPermissionsResult(106, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertTrue(asked.denied)
        assertNull(activity.pendingMicRequest)

        val again = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(again)
        // 0 is PERMISSION_GRANTED, so the parked request is granted just the audio resource.
        activity.onRequestPermissionsResult(106, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), again.granted)

        // Once the permission is held, a mixed audio and video request is answered directly, with
        // audio alone in the grant and video left out.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val both = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(both)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), both.granted)
    }

    /**
     * onShowFileChooser must return true, meaning the activity keeps the callback and will answer
     * it. The intent the activity launched for a result is returned so the test can answer it.
     */
    private fun choose(params: Params, picked: Picked): Intent {
        assertTrue(chrome.onShowFileChooser(activity.webView, picked, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun eachChooserHandsWhatWasPickedOrNullToThePage() {
        val camera = Picked()
        // An image type with capture enabled goes to the camera, which writes into a content Uri
        // that the activity chose beforehand.
        val shot = choose(Params(arrayOf("image/*"), capture = true), camera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", output.scheme)
        // The camera returns no data Intent, so the page's answer comes from the saved output Uri.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(output)), camera.answers)

        val gallery = Picked()
        val images = choose(Params(arrayOf("IMAGE/png"), multiple = true), gallery)
        assertEquals("image/*", images.type)
        assertTrue(images.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // Several picks come back as ClipData items, and both Uris reach the page in pick order.
        val two = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(images, Activity.RESULT_OK, two)
        assertEquals(listOf(listOf(a, b)), gallery.answers)

        val earlier = Picked()
        val audio = choose(Params(arrayOf("audio/*", "image/*")), earlier)
        assertEquals("audio/*", audio.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val later = Picked()
        // Opening a second chooser while the first is still pending answers the first callback
        // with null before the new callback takes its place.
        val any = choose(Params(arrayOf("video/*")), later)
        assertEquals(listOf(null), earlier.answers)
        assertEquals("*/*", any.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // A cancelled pick answers null and clears uploadMessageArray, so no callback is left
        // waiting.
        shadowOf(activity).receiveResult(any, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), later.answers)
        assertNull(activity.uploadMessageArray)
    }

    /**
     * A main-frame GET navigation with a user gesture, the kind a tapped link in the page
     * produces.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun localPagesStayAndOtherWebLinksOpenOutside() {
        val client = shadowOf(activity.webView).webViewClient
        // Returning false lets the WebView load local pages itself, and no outside activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, link("http://127.0.0.1:5177/chat")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Other https links are claimed by returning true and handed to an ACTION_VIEW intent
        // carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, link("https://example.org/a")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)
        // A mailto link is not claimed.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, link("mailto:a@b.c")))
    }

    @Test
    fun aGoneRendererIsDestroyedAndTheScreenIsBuiltAgain300msLater() {
        val dead = activity.webView
        // Returning true tells the WebView the app has handled the crash. The dead view is
        // detached from its parent and destroyed at once.
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, null))
        assertNull(dead.parent)
        assertTrue(shadowOf(dead).wasDestroyCalled())
        // At 299 ms the rebuild has not happened yet. One more millisecond runs the delayed
        // recreate, and the old activity then reports as destroyed.
        looper.idleFor(Duration.ofMillis(299))
        assertFalse(activity.isDestroyed)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun phoneLoginResultsReachThePage() {
        // In this environment the login ends at once with code -5 and a fixed message, sent as
        // script to the page's __phoneAuthResult hook.
        bridge.phoneLogin()
        looper.idle()
        assertEquals("window.__phoneAuthResult && window.__phoneAuthResult(JSON.stringify({code:'-5', " +
            "msg:\"无法使用蜂窝数据，请使用其他方式登录\"}))", lastJs)

        // The listener is built with the activity and sends each answer as script to the same page
        // hook.
        val listener = PhoneAuthTokenListener(activity)
        // JSON decoding turns the token into a'b\c. Embedding it in a single-quoted JS string
        // escapes both the quote and the backslash, which gives 'a\'b\\c'.
        listener.onTokenSuccess("""{"code": "600000", "token": "a'b\\c"}""")
        looper.idle()
        assertEquals("window.__phoneAuthResult && window.__phoneAuthResult(JSON.stringify({code:'0', token:'a\\'b\\\\c'}))", lastJs)
        // 600001 also maps to code 0, even though there is no token field.
        listener.onTokenSuccess("""{"code": "600001"}""")
        looper.idle()
        assertTrue(lastJs.contains("code:'0'"))
        // Text that is not JSON becomes code -3.
        listener.onTokenSuccess("not json")
        looper.idle()
        assertTrue(lastJs.contains("code:'-3'"))
        // Failures become code -4, and the message depends on the failure code: 600015 and 600002
        // get different texts.
        listener.onTokenFailed("""{"code": "600015"}""")
        looper.idle()
        assertTrue(lastJs.contains("code:'-4', msg:\"运营商确认较慢，请稍后重试\""))
        listener.onTokenFailed("""{"code": "600002"}""")
        looper.idle()
        assertTrue(lastJs.contains("code:'-4', msg:\"当前设备/环境暂不支持一键登录"))
    }

    @Test
    fun onlyTheDownloadThatWasAskedForIsInstalled() {
        // The id that DownloadManager returns for the request is kept in pendingDownloadId, and
        // completion broadcasts are compared against it.
        bridge.downloadApk("http://127.0.0.1:5177/guren.apk")
        val id = activity.pendingDownloadId
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = downloads.getRequest(id)
        assertEquals("http://127.0.0.1:5177/guren.apk", shadowOf(request).uri.toString())
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL

        // A completion broadcast for any other id, here id + 1, starts nothing.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        looper.idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        // The matching id starts an ACTION_VIEW with the APK MIME type, and its data Uri ends with
        // the download id.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        looper.idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.endsWith("/$id"))
    }
}
