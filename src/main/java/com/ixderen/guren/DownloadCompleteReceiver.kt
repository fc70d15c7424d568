/*
 * Listens for download-complete broadcasts. When the finished download's ID equals the pending ID
 * that MainActivity stored, it posts the APK install to the activity's main-thread handler, so the
 * install does not run inside the receiver callback.
 */
package com.ixderen.guren

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * APK 下载完成时的广播接收器。下载 ID 与主 Activity 记录的一致时，
 * 在主线程安装已下载的 APK。
 */
class DownloadCompleteReceiver(
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (id == activity.pendingDownloadId) {
            Log.d("故人", "APK 下载完成广播")
            activity.mainHandler.post { activity.installDownloadedApk() }
        }
    }
}
