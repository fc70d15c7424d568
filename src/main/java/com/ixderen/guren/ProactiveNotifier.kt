/*
 * Polls the backend's proactive collect endpoint on a fixed timer and turns each returned message
 * into a status-bar notification plus a Toast. start() posts pollRunnable on the main-thread
 * handler. Each run hands the HTTP request to a single background executor and re-posts itself,
 * until stop() clears isRunning and removes the callback. Parsed messages go through
 * showNotification and showMessageToast, which ProactiveService also calls directly. The
 * notification channel is created in init, so it exists before any notification is posted.
 */
package com.ixderen.guren

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * ProactiveNotifier — 轮询后端，检测角色主动消息、Toast 横幅提示、弹通知。
 *
 * 设计要点：
 * - 每隔 120 秒轮询 /api/proactive/collect
 * - 发现新消息时：
 *   1. 系统通知（通知栏显示，点击跳转到角色聊天）
 * - 本地检测 notifiedIds 避免重复提示
 */
class ProactiveNotifier(private val context: Context) {

    companion object {
        private const val SERVER_URL = "http://127.0.0.1:5177"
        private const val POLL_INTERVAL_MS = 120_000L // 120 秒
        private const val TAG = "ProactiveNotifier"
        private const val CHANNEL_ID = "proactive_chat"
        private const val NOTIFICATION_ID_BASE = 1000
        /** The last time-based notification id handed out, shared by every instance. */
        private val lastId = java.util.concurrent.atomic.AtomicLong()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * pollRunnable reads this on the main thread; once stop() sets it false, a run that is already
     * queued returns without re-posting itself.
     */
    private var isRunning = false
    /**
     * One worker thread, so polls run one after another and notifiedIds is only touched from this
     * thread; a slow request delays the next poll's work instead of overlapping it.
     */
    private val executor = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** 已弹 Toast 的消息 ID 集合，避免重复 */
    private val notifiedIds = mutableSetOf<String>()
    /**
     * The delay is counted between dispatches, not between finished requests, because
     * checkProactiveMessages returns as soon as it has queued the work on the executor.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            checkProactiveMessages()
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    init {
        // Runs on every construction; creating a channel with an id that already exists does not
        // add a second one, so several instances still share one channel.
        createNotificationChannel()
    }

    /** 在子线程执行网络请求，结果回到主线程弹 Toast */
    private fun checkProactiveMessages() {
        executor.execute {
            try {
                val url = URL("$SERVER_URL/api/proactive/collect")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // The token is fetched again on every poll rather than cached.
                conn.setRequestProperty("X-Guren-Token", ServerManager.getLocalToken(context))
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                val responseCode = conn.responseCode
                // Any non-200 status ends this poll quietly; the next attempt comes with the
                // following scheduled run.
                if (responseCode != 200) {
                    Log.w(TAG, "服务器返回 $responseCode")
                    conn.disconnect()
                    return@execute
                }

                val reader = BufferedReader(InputStreamReader(conn.inputStream, "utf-8"))
                // The finally block closes the reader and the connection even when readText
                // throws, and that exception then reaches the outer catch.
                val response = try {
                    reader.readText()
                } finally {
                    reader.close()
                    conn.disconnect()
                }

                val json = JSONObject(response)
                val messages = json.optJSONArray("messages")
                // A missing or empty messages array means there is nothing to show.
                if (messages == null || messages.length() == 0) return@execute

                // 处理每条新消息
                for (i in 0 until messages.length()) {
                    val msg = messages.getJSONObject(i)
                    val msgId = msg.optString("msg_id", "")
                    // Messages without msg_id skip deduplication, so the same id-less message is
                    // shown again on every poll that returns it; ids are kept only for the
                    // lifetime of this instance.
                    if (msgId.isNotEmpty() && msgId in notifiedIds) continue // 已提示过
                    val slug = msg.optString("slug", "")
                    // name appears only in the Toast, where name, a full-width colon and content
                    // are cut to 60 characters before the 6-character prefix is added; a 2-char
                    // name with 100-char content gives 60 + 6 = 66 characters, under
                    // showMessageToast's 80 cap.
                    val name = msg.optString("name", "角色")
                    val content = msg.optString("content", "")
                    val title = msg.optString("title", "故人")

                    // 标记已处理
                    if (msgId.isNotEmpty()) notifiedIds.add(msgId)

                    // 1. 弹系统通知（通知栏，点击跳转到角色聊天）
                    showNotification(title, content, slug)

                    // 2. 弹 Toast 悬浮消息（和通知栏同时显示）
                    showMessageToast("[新消息] " + "${name}：${content}".take(60))
                }
            } catch (e: Exception) {
                // 服务器还没启动或网络问题，静默忽略
                android.util.Log.d(TAG, "轮询检查失败: ${e.message}")
            }
        }
    }

    // ---------- 通知渠道 ----------

    private fun createNotificationChannel() {
        // IMPORTANCE_HIGH lets these notifications appear as heads-up banners; once the channel
        // exists, the user's settings for it take precedence over later changes to these values.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "角色消息",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "角色主动发给你的消息"
            enableVibration(true)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    // ---------- Toast 横幅提示 ----------

    fun showMessageToast(content: String) {
        // showMessageToast 可能在子线程调用，切到主线程
        try {
            // A main-looper handler is needed because callers include the poll executor thread,
            // and a Toast must be shown from a looper thread.
            Handler(Looper.getMainLooper()).post {
                android.widget.Toast.makeText(
                    context,
                    content.take(80),
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Toast 失败", e)
        }
    }

    // ---------- 通知栏通知 ----------

    fun showNotification(title: String, content: String, slug: String) {
        // 点击通知跳转到 MainActivity 并定位到该角色
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required because context need not be an Activity; CLEAR_TOP removes
            // activities above an existing MainActivity in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_agent_slug", slug)
        }
        // Using the slug's hash as requestCode gives each slug its own PendingIntent, so
        // FLAG_UPDATE_CURRENT only refreshes the extra for that slug and notifications for
        // different characters keep their own target.
        val pendingIntent = PendingIntent.getActivity(
            context, slug.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            // The id is in 0..99999; for example 1_700_000_123_456 % 100000 = 23456. Two
            // notifications posted in the same millisecond get distinct ids, because lastId only
            // moves forward.
            val safeId = (lastId.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) } % 100000).toInt()
            NotificationManagerCompat.from(context).notify(safeId, notification)
        } catch (e: SecurityException) {
            android.util.Log.w(TAG, "通知权限不足", e)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "弹通知失败", e)
        }
    }

    // ---------- 公开控制 ----------

    fun start() {
        // A second start() while running does not queue a second poll loop.
        if (isRunning) return
        isRunning = true
        android.util.Log.d(TAG, "自主发言轮询已启动 (${POLL_INTERVAL_MS/1000}s 间隔)")
        // 启动后延迟 10s 进行首次检查
        handler.postDelayed(pollRunnable, 10_000L)
    }

    fun stop() {
        isRunning = false
        // Removes only a run still waiting in the handler; a request already handed to the
        // executor still finishes and may still notify.
        handler.removeCallbacks(pollRunnable)
        android.util.Log.d(TAG, "自主发言轮询已停止")
    }
}
