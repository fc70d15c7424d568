/*
 * Connects the page's runtime requests to Android: microphone permission prompts and file input
 * choosers. Both paths keep state on MainActivity. pendingMicRequest holds a request waiting on
 * the REQ_MIC permission result. uploadMessageArray holds the callback that the camera, gallery,
 * audio or generic picker must later complete. onShowFileChooser always returns true, so the page
 * waits on that stored callback.
 */
package com.ixderen.guren

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * WebView 与系统之间的非页面交互回调：运行时权限弹窗、文件选择。
 */
class MainWebChromeClient(
    private val activity: MainActivity,
) : WebChromeClient() {

    // 网页权限请求回调：只处理麦克风，其余一律拒绝
    override fun onPermissionRequest(request: PermissionRequest?) {
        // A null request or a null resource list ends the call without granting or denying.
        val requestedResources = request?.resources ?: return
        if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Only audio capture is granted, even when the page asked for more.
                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                // 已获授权路径直接授予；未授权则保存请求并申请权限，等回调
                activity.pendingMicRequest = request
                activity.mainHandler.post {
                    // Posted to mainHandler so the system permission dialog is requested from the
                    // main thread; the saved request stays pending meanwhile.
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), MainActivity.REQ_MIC)
                }
            }
        } else {
            request.deny()
        }
    }

    // 文件选择回调
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // 1. 取消上一次未完成的请求
        if (activity.uploadMessageArray != null) {
            // Passing null settles the earlier page request as cancelled, so it is not left
            // waiting once the new callback replaces it.
            activity.uploadMessageArray?.onReceiveValue(null)
            activity.uploadMessageArray = null
        }

        // 2. 保存当前回调
        activity.uploadMessageArray = filePathCallback

        // 3. 提取文件选择参数
        val isCamera = fileChooserParams?.isCaptureEnabled == true
        val acceptTypes = fileChooserParams?.acceptTypes?.map { it.lowercase() } ?: emptyList()

        // 4. 判断用户点的到底是哪个按钮
        val hasImage = acceptTypes.any { it.contains("image") }
        val hasVideo = acceptTypes.any { it.contains("video") }
        val hasAudio = acceptTypes.any { it.contains("audio") }

        val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE

        when {
            // 情况一：选照片，且要求调起摄像头（点了相机按钮）
            isCamera && hasImage -> {
                activity.openCamera()
            }
            // 情况二：纯粹的图片选择
            hasImage && !hasVideo && !hasAudio -> {
                activity.openImageGallery(allowMultiple)
            }
            // 情况三：纯粹的音频选择
            hasAudio && !hasVideo -> {
                activity.openAudioFileChooser()
            }
            // 兜底：弹出一个综合的文件选择器让用户自己选
            else -> {
                activity.openFileChooser()
            }
        }
        return true
    }
}
