package com.ixderen.guren

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView 的页面生命周期回调：页面加载完成、渲染进程崩溃后的恢复、URL 拦截/外部跳转。
 */
class MainWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("故人", "Page finished loading: $url")
        // 仅在本地主页首次加载完成时通知加载页就绪，并延迟切换到主 WebView。
        val matchesLocal = isLocalPage(url)
        val matches5177 = matchesLocal && url?.let { Uri.parse(it).port } == 5177
        // Setting the flag before posting means later local page loads, such as in-app navigation,
        // skip the hand-off.
        if ((matches5177 || matchesLocal) && !activity.loadingFinished) {
            activity.loadingFinished = true
            activity.runOnUiThread {
                activity.loadingWebView.evaluateJavascript("window.gnLoading && window.gnLoading.ready()", null)
                // The swap happens 1350 ms after the ready signal, queued on loadingLayout so it
                // runs on the UI thread.
                activity.loadingLayout.postDelayed({ showWebViewAfterLoading(activity) }, 1350)
            }
        }
    }

    @TargetApi(26)
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        Log.e(
            "故人",
            "WebView renderer gone: crash=${detail?.didCrash() ?: false} priority=${detail?.rendererPriorityAtExit() ?: 0}",
        )
        // 渲染进程被杀（含系统回收/崩溃）后，旧 WebView 不能再用：移除并销毁，延迟重建整个界面
        if (view != null) {
            (view.parent as? ViewGroup)?.removeView(view)
            // Detached from its parent before destroy; recreate is delayed 300 ms so it runs after
            // this callback has returned.
            view.destroy()
            activity.mainHandler.postDelayed({ activity.recreate() }, 300)
        }
        return true // 表示我们自己处理了，没有让系统弹框
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // request 和 request.url 都有可能是空，先兜底
        val url = request?.url?.toString() ?: return false
        // 放行本地页面请求
        if (isLocalPage(url)) {
            return false // 不拦截，让 WebView 自己 load
        }
        // 外链走系统浏览器（或其他能处理该 URL 的 App）。
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                // Any non-local http or https URL is opened with ACTION_VIEW. The method reports
                // it as handled even when startActivity throws, so the WebView never loads it.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
                // 无浏览器时静默失败。
            }
            return true
        }
        // Other schemes return false and are left to the WebView's own loading.
        return false
    }

    private fun isLocalPage(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        return uri.scheme.equals("http", ignoreCase = true) && uri.host == "127.0.0.1"
    }

    companion object {
        /**
         * Kept in the companion so it can be called with just the activity; the caller here runs
         * it on the UI thread through postDelayed.
         */
        fun showWebViewAfterLoading(activity: MainActivity) {
            // 隐藏加载页、显示主 WebView，然后检查通知权限。
            activity.loadingLayout.visibility = View.GONE
            activity.webView.visibility = View.VISIBLE
            activity.checkNotificationPermission()
        }
    }
}
