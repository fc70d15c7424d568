/*
 * Keeps a foreground service alive with a quiet ongoing notification and, while it runs, pulls
 * pending messages from two backend endpoints on a five-minute cycle. onStartCommand chooses
 * between an immediate collect for ACTION_COLLECT and a start-up path that first makes sure the
 * backend is running. Both paths reset collectRunnable, so the next periodic run is a full
 * interval away. Network work runs on new threads built from ProactiveServiceTask, and doCollect
 * queries the agent and push endpoints in turn, handing each message to a fresh ProactiveNotifier
 * for a notification and a Toast.
 */
package com.ixderen.guren

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * ProactiveService — 前台服务，保持存活 + 定期收集角色消息。
 *
 * - 每 5 分钟收集一次主动消息
 * - 收到 ACTION_COLLECT 时立即收集
 *
 * START_STICKY 保证被系统杀掉后自动重建。
 */
class ProactiveService : Service() {

    companion object {
        private const val TAG = "ProactiveService"
        private const val CHANNEL_ID = "proactive_service"
        private const val NOTIFICATION_ID = 2000
        private const val SERVER_URL = "http://127.0.0.1:5177"

        /** 定时收集间隔：5 分钟 */
        private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L

        /** 服务启动 action */
        const val ACTION_START = "com.ixderen.guren.PROACTIVE_SERVICE_START"
        const val ACTION_COLLECT = "com.ixderen.guren.PROACTIVE_SERVICE_COLLECT"

        /** 启动服务 */
        fun start(context: Context) {
            val intent = Intent(context, ProactiveService::class.java).apply {
                action = ACTION_START
            }
            // startForegroundService obliges the service to call startForeground shortly
            // afterwards, which onCreate does.
            context.startForegroundService(intent)
        }

        /** 触发一次收集 */
        fun triggerCollect(context: Context) {
            val intent = Intent(context, ProactiveService::class.java).apply {
                action = ACTION_COLLECT
            }
            // Also uses startForegroundService, so it starts the service when it is not running
            // yet, and onCreate puts it in the foreground before the collect runs.
            context.startForegroundService(intent)
        }

        /** ensureBackendAndCollect 的线程体 */
        @JvmStatic
        fun runPendingCheck(service: ProactiveService) {
            try {
                // ensureServerRunning is called unconditionally here, unlike runPeriodicCheck; an
                // exception from it skips doCollect and is only logged.
                ServerManager.ensureServerRunning(service.applicationContext)
                service.doCollect()
            } catch (e: Exception) {
                Log.e(TAG, "后台处理失败", e)
            }
        }

        /** runCollect 的线程体 */
        @JvmStatic
        fun runPeriodicCheck(service: ProactiveService) {
            try {
                // 如果服务器没在跑，也尝试启动
                if (!ServerManager.isServerUp()) {
                    ServerManager.ensureServerRunning(service.applicationContext)
                }
                service.doCollect()
            } catch (e: Exception) {
                Log.e(TAG, "收集失败", e)
            }
        }

        /** 标记服务是否在运行 */
        @Volatile
        var isRunning = false
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread only to spawn a worker thread and re-post itself, so collecting
     * never blocks the handler.
     */
    private val collectRunnable = object : Runnable {
        override fun run() {
            runCollect()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        // The channel must exist before startForeground posts a notification on it.
        createChannel()
        val notification = buildNotification("故人正在运行，为你守护角色")
        startForeground(NOTIFICATION_ID, notification)
        Log.d(TAG, "前台服务已启动")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent from a START_STICKY restart, or any unknown action, takes the start-up
        // path.
        val action = intent?.action ?: ACTION_START
        when (action) {
            ACTION_COLLECT -> {
                // 收到收集请求，立即收集
                handler.removeCallbacks(collectRunnable)
                // Cancelling first keeps a single collectRunnable queued, so an on-demand collect
                // pushes the next periodic one a full five minutes out.
                runCollect()
                handler.postDelayed(collectRunnable, CHECK_INTERVAL_MS)
            }
            else -> {
                // 先确保后端服务器运行，再首次收集
                ensureBackendAndCollect()
                // 5 分钟后开始定期收集
                handler.removeCallbacks(collectRunnable)
                // Each start request re-arms the timer, so repeated starts never queue more than
                // one periodic loop, though each start spawns its own start-up collect thread.
                handler.postDelayed(collectRunnable, CHECK_INTERVAL_MS)
            }
        }
        // START_STICKY：被系统杀掉后尝试重建，intent 为 null
        return Service.START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        // Only the queued run is cancelled; threads that have already started run to completion.
        handler.removeCallbacks(collectRunnable)
        super.onDestroy()
    }

    // ---------- 收集逻辑 ----------

    /** 确保后端运行，然后收集主动消息 */
    private fun ensureBackendAndCollect() {
        // Returns at once; the work runs on a new thread, one per call.
        Thread(ProactiveServiceTask(this, 0)).start()
    }

    /** 从调度循环中调用，在后台线程执行 */
    private fun runCollect() {
        Thread(ProactiveServiceTask(this, 1)).start()
    }

    private fun doCollect() {
        // Runs both collectors in sequence on the calling thread. Each catches its own errors, so
        // a failed agent request still lets the push request run. With 15-second connect and read
        // timeouts, one call can take about 60 seconds when both endpoints stall.
        collectAgents()
        collectMainChatPush()
    }

    /**
     * 收集角色独立消息 → /api/proactive/collect
     * 在服务内部执行，不依赖 MainActivity。
     */
    private fun collectAgents() {
        try {
            val url = URL("$SERVER_URL/api/proactive/collect")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            if (conn.responseCode != 200) {
                conn.disconnect()
                return
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream, "utf-8"))
            val response = try {
                reader.readText()
            } finally {
                reader.close()
                conn.disconnect()
            }

            val json = JSONObject(response)
            val messages = json.optJSONArray("messages") ?: return

            // A new notifier per call re-creates its channel; only showNotification and
            // showMessageToast are used, so its msg_id set and polling loop play no part here.
            val notifier = ProactiveNotifier(this)
            for (i in 0 until messages.length()) {
                val msg = messages.getJSONObject(i)
                val slug = msg.optString("slug", "")
                val content = msg.optString("content", "")
                val title = msg.optString("title", "故人")
                // Messages lacking a slug or content are skipped; with no msg_id check, every
                // message the endpoint returns is shown.
                if (slug.isEmpty() || content.isEmpty()) continue

                // 同样走 ProactiveNotifier — 通知 + Toast 由其管理
                notifier.showNotification(title, content, slug)
                // The Toast shows the prefix plus up to 60 characters of content, without the
                // character name that ProactiveNotifier's own polling adds.
                notifier.showMessageToast("[新消息] " + content.take(60))
            }
        } catch (e: Exception) {
            Log.d(TAG, "collect agents 失败: ${e.message}")
        }
    }

    /**
     * 收集主页推送消息 → /api/push/pending
     */
    private fun collectMainChatPush() {
        try {
            val url = URL("$SERVER_URL/api/push/pending")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            if (conn.responseCode != 200) {
                conn.disconnect()
                return
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream, "utf-8"))
            val response = try {
                reader.readText()
            } finally {
                reader.close()
                conn.disconnect()
            }

            val json = JSONObject(response)
            // Parsing and display follow the same rules as collectAgents; only the endpoint
            // differs.
            val messages = json.optJSONArray("messages") ?: return

            val notifier = ProactiveNotifier(this)
            for (i in 0 until messages.length()) {
                val msg = messages.getJSONObject(i)
                val slug = msg.optString("slug", "")
                val content = msg.optString("content", "")
                val title = msg.optString("title", "故人")
                if (slug.isEmpty() || content.isEmpty()) continue

                notifier.showNotification(title, content, slug)
                notifier.showMessageToast("[新消息] " + content.take(60))
            }
        } catch (e: Exception) {
            Log.d(TAG, "collect push 失败: ${e.message}")
        }
    }

    // ---------- 通知构建 ----------

    private fun createChannel() {
        // Low importance keeps the permanent status notification quiet, on a channel separate from
        // the high-importance one used for messages.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "故人运行状态",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "保持故人在后台运行"
            setShowBadge(false)
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // setOngoing stops the user from swiping the notification away while the service is in the
        // foreground.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("故人")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        return notification
    }
}
