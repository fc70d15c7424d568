package com.ixderen.guren

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * ProactiveScheduler 的闹钟到点：触发一次收集；周期检查还要重新排下一轮。
 */
class ProactiveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_CHECK -> {
                ProactiveService.triggerCollect(context)
                // reschedule 会阻塞请求后端，放到子线程
                val pending: PendingResult? = goAsync()
                Thread {
                    try {
                        ProactiveScheduler.reschedule(context.applicationContext)
                    } finally {
                        pending?.finish()
                    }
                }.start()
            }
            ACTION_TASK -> ProactiveService.triggerCollect(context)
        }
    }

    companion object {
        const val ACTION_CHECK = "com.ixderen.guren.PROACTIVE_CHECK"
        const val ACTION_TASK = "com.ixderen.guren.PROACTIVE_TASK"
    }
}
