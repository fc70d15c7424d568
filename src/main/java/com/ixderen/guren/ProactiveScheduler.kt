/*
 * Registers wake-up alarms that deliver broadcasts to ProactiveReceiver: a one-shot heartbeat ten
 * minutes ahead and one alarm per task fetched from the backend's alarms endpoint. Both kinds go
 * through scheduleExact, which chooses exact or inexact delivery from API level and permission.
 * Each alarm is keyed by requestCode plus action, so registering again with the same key replaces
 * the pending alarm instead of adding one, and cancelAll rebuilds the same keys to remove them.
 * The heartbeat does not repeat by itself; it only continues when schedulePeriodicCheck or
 * reschedule is called again.
 */
package com.ixderen.guren

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * ProactiveScheduler — AlarmManager 精确调度器。
 *
 * 两类闹钟：
 * 1. 周期检查（每 10 分钟）
 * 2. 任务闹钟（按后端返回的 alarms）—— 到点精确触发
 */
object ProactiveScheduler {

    private const val TAG = "ProactiveScheduler"
    private const val SERVER_URL = "http://127.0.0.1:5177"

    /** 周期 heartbeat 间隔：10 分钟 */
    private const val CHECK_INTERVAL_MS = 10 * 60 * 1000L

    /** 闹钟 requestCode — 周期检查 */
    private const val REQ_CHECK = 2001

    /** 闹钟 requestCode — 任务闹钟基址 */
    private const val REQ_TASK_BASE = 3000

    // ========== 启动 ==========

    /**
     * 启动调度（App 启动时调用一次即可）。
     * 1. 查询后端所有任务闹钟并注册
     * 2. 注册周期闹钟
     */
    fun start(context: Context) {
        // Task registration runs first and does blocking HTTP on the calling thread, for up to the
        // 5-second connect and read timeouts, before the heartbeat is set.
        registerTaskAlarms(context)
        schedulePeriodicCheck(context)
        Log.d(TAG, "AlarmManager 调度已启动")
    }

    /** 停止全部闹钟 */
    fun stop(context: Context) {
        cancelAll(context)
    }

    // ========== 闹钟注册 ==========

    /** 注册周期 heartbeat 闹钟 */
    fun schedulePeriodicCheck(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val triggerAt = System.currentTimeMillis() + CHECK_INTERVAL_MS
        // Same requestCode and action every time, so each call moves the single heartbeat to ten
        // minutes from now instead of stacking another.
        scheduleExact(context, am, REQ_CHECK, triggerAt, "com.ixderen.guren.PROACTIVE_CHECK")
    }

    /** 从后端查询所有任务闹钟，注册精确闹钟 */
    fun registerTaskAlarms(context: Context) {
        try {
            // When the server is not up, no request is made and task alarms registered earlier
            // stay as they are.
            if (!ServerManager.isServerUp()) return
            val url = URL("$SERVER_URL/api/proactive/alarms")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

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
            // A response without an alarms array ends registration without error.
            val alarms = json.optJSONArray("alarms") ?: return

            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (i in 0 until alarms.length()) {
                val item = alarms.getJSONObject(i)
                val epochMs = item.optLong("epoch_ms", 0L)
                val slug = item.optString("slug", "")
                // Entries lacking a positive epoch_ms or a slug are skipped; an epoch_ms already
                // in the past is still registered, and AlarmManager delivers such an alarm right
                // away.
                if (epochMs <= 0 || slug.isEmpty()) continue

                // requestCode = hash % 900 + REQ_TASK_BASE
                val hashInt = slug.hashCode()
                // Kotlin's % keeps the sign of the hash, so reqId lies in 2101..3899: a hash of
                // -1234 gives -334 + 3000 = 2666, and 1234 gives 334 + 3000 = 3334. REQ_CHECK 2001
                // lies outside this range.
                val reqId = hashInt % 900 + REQ_TASK_BASE
                scheduleExact(context, am, reqId, epochMs, "com.ixderen.guren.PROACTIVE_TASK")
                Log.d(TAG, "已注册任务闹钟: $slug @ $epochMs")
            }
        } catch (e: Exception) {
            Log.d(TAG, "注册任务闹钟失败: ${e.message}")
        }
    }

    /**
     * 重新注册任务闹钟与周期检查闹钟。
     */
    fun reschedule(context: Context) {
        // Same two steps as start, without the log line.
        registerTaskAlarms(context)
        schedulePeriodicCheck(context)
    }

    // ========== 精确闹钟设置 ==========

    private fun scheduleExact(
        context: Context,
        am: AlarmManager,
        requestCode: Int,
        triggerAtMillis: Long,
        action: String,
    ) {
        // The action is part of the PendingIntent's identity, so heartbeat and task alarms stay
        // distinct even when their requestCodes are equal.
        val intent = Intent(context, ProactiveReceiver::class.java).apply {
            this.action = action
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ : 需要 canScheduleExactAlarms
                if (am.canScheduleExactAlarms()) {
                    // On Android 12+ exact alarms need a permission the user can withhold; without
                    // it the inexact branch lets the system deliver later than triggerAtMillis.
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                } else {
                    // 退化为普通闹钟（不保证精确）
                    am.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                }
            } else {
                am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent,
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "精确闹钟被拒绝，退化为普通闹钟", e)
            // This fallback has no try of its own, so an exception thrown here reaches the caller.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent,
            )
        }
    }

    /**
     * 检查是否可以设置精确闹钟（Android 12+ 需要 SCHEDULE_EXACT_ALARM 权限）。
     */
    fun canScheduleExact(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Below Android 12 no permission is needed for exact alarms, hence the unconditional
            // true.
            return am.canScheduleExactAlarms()
        }
        return true
    }

    // ========== 取消 ==========

    fun cancelAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 取消周期检查闹钟
        val checkIntent = Intent(context, ProactiveReceiver::class.java).apply {
            action = "com.ixderen.guren.PROACTIVE_CHECK"
        }
        // Rebuilding the same requestCode and action matches the heartbeat's PendingIntent, which
        // is what lets AlarmManager find and drop the pending alarm.
        am.cancel(PendingIntent.getBroadcast(
            context, REQ_CHECK, checkIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ))

        // 取消任务闹钟：requestCode 落在 REQ_TASK_BASE ± 899，逐个取消其中已注册的
        val taskIntent = Intent(context, ProactiveReceiver::class.java).apply {
            action = "com.ixderen.guren.PROACTIVE_TASK"
        }
        // FLAG_NO_CREATE returns null for codes never registered, so the loop only cancels
        // existing task alarms and creates no PendingIntent; 2101..3899 is exactly the range reqId
        // can take.
        for (code in REQ_TASK_BASE - 899..REQ_TASK_BASE + 899) PendingIntent.getBroadcast(
            context, code, taskIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.let { am.cancel(it) }
    }
}
