/*
 * Reports two background-related states, battery optimization exemption and whether
 * ProactiveService is running, as a list of items. checkJson serializes that list to a JSON array
 * string for the web front end. Each call reads both states fresh through check.
 */
package com.ixderen.guren

import android.content.Context
import android.os.PowerManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * 权限检查器，检查电池优化与后台守护的实际状态，并可转成 JSON 返回给前端。
 */
object PermissionChecker {

    data class PermissionItem(
        val type: String,
        val label: String,
        val desc: String,
        val enabled: Boolean,
    )

    fun check(context: Context): List<PermissionItem> {
        val items = mutableListOf<PermissionItem>()

        // 电池优化
        val batteryIgnored = try {
            // Any failure getting or querying the power service reports the exemption as off
            // instead of throwing.
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) { false }
        items.add(PermissionItem(
            "battery", "电池优化/允许后台耗电", "防止杀后台收不到消息", batteryIgnored))

        // 后台守护（自己服务的状态，直接查 ProactiveService）
        val bgEnabled = ProactiveService.isRunning
        items.add(PermissionItem(
            "foreground", "后台守护", "保持角色持续活跃", bgEnabled))

        return items
    }

    fun checkJson(context: Context): String {
        val arr = JSONArray()
        check(context).forEach { item ->
            arr.put(JSONObject().apply {
                put("type", item.type)
                put("label", item.label)
                put("desc", item.desc)
                put("enabled", item.enabled)
            })
        }
        // The result is an array of objects with type, label, desc and enabled keys, ordered
        // battery then foreground.
        return arr.toString()
    }
}
