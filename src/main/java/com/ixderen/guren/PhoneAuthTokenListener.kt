/*
 * Receives one-tap login token callbacks from the gateway auth SDK and relays them to the page
 * through window.__phoneAuthResult with a JSON string. Both callbacks log, then post to
 * MainActivity's main handler, so parsing, closing the login page and runJs happen on the main
 * thread. Success sends code '0' with the token. Failures map the raw SDK text to code '-4' or
 * '-5' with a user-facing message, and a parse error sends '-3'.
 */
package com.ixderen.guren

import android.util.Log
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet

class PhoneAuthTokenListener(
    private val activity: MainActivity,
) : TokenResultListener {

    override fun onTokenSuccess(json: String?) {
        Log.i("故人", "phoneAuth onTokenSuccess: ${json ?: "null"}")
        activity.mainHandler.post { handleTokenSuccess(activity, json) }
    }

    override fun onTokenFailed(raw: String?) {
        Log.i("故人", "phoneAuth onTokenFailed: ${raw ?: "null"}")
        activity.mainHandler.post { handleTokenFailed(activity, raw) }
    }

    companion object {
        private fun handleTokenSuccess(activity: MainActivity, json: String?) {
            try {
                val tokenRet = TokenRet.fromJson(json)
                // Only code 600000 with a non-empty token is final; any other code arriving here
                // is treated as intermediate and sends nothing to the page.
                if ("600000" != tokenRet.code || tokenRet.token.isNullOrEmpty()) {
                    Log.i("故人", "phoneAuth onTokenSuccess ignore(intermediate event) code=${tokenRet.code}")
                    return
                }
                // Backslashes are escaped before single quotes so the added escapes are not
                // doubled: a'b becomes a\'b, which keeps the token inside the single-quoted JS
                // literal.
                val token = tokenRet.token
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                // A failure closing the login page is swallowed so the token still reaches the
                // page.
                try {
                    activity.phoneNumberAuthHelper?.quitLoginPage()
                } catch (_: Exception) {
                }
                activity.runJs("window.__phoneAuthResult && window.__phoneAuthResult(JSON.stringify({code:'0', token:'$token'}))")
            } catch (e: Exception) {
                // Any exception while parsing or escaping reports code -3 instead of a token.
                activity.runJs("window.__phoneAuthResult && window.__phoneAuthResult(JSON.stringify({code:'-3', msg:'解析失败'}))")
            }
        }

        private fun handleTokenFailed(activity: MainActivity, raw: String?) {
            Log.e("故人", "phoneAuth fail raw: ${raw ?: ""}")
            var code: String
            var msg: String
            try {
                // Checks run in order and the first match wins: text containing both 600015 and
                // SIM卡 gets the timeout message. Only the SIM/cellular branch yields -5.
                when {
                    raw == null -> {
                        code = "-4"; msg = "一键登录失败，请使用验证码或密码登录"
                    }
                    raw.contains("600015") || raw.contains("超时") || raw.contains("timeout") -> {
                        code = "-4"; msg = "运营商确认较慢，请稍后重试"
                    }
                    raw.contains("600007") || raw.contains("600008") || raw.contains("600009") ||
                        raw.contains("无SIM") || raw.contains("SIM卡") || raw.contains("sim卡") ||
                        raw.contains("蜂窝") || raw.contains("未插卡") -> {
                        code = "-5"
                        msg = "无法使用蜂窝数据，请使用其他方式登录"
                    }
                    raw.contains("600002") || raw.contains("不支持的协议") || raw.contains("no permission") ||
                        raw.contains("未授权") -> {
                        code = "-4"
                        msg = "当前设备/环境暂不支持一键登录，请使用验证码或密码登录"
                    }
                    else -> {
                        code = "-4"; msg = "一键登录失败，请使用验证码或密码登录"
                    }
                }
            } catch (ignored: Exception) {
                // Keeps code and msg assigned if any matching step throws.
                code = "-4"; msg = "一键登录失败，请使用验证码或密码登录"
            }
            // The message sits inside a double-quoted JS string, so backslashes are escaped first,
            // then double quotes.
            val escapedMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"")
            activity.runJs("window.__phoneAuthResult && window.__phoneAuthResult(JSON.stringify({code:'$code', msg:\"$escapedMsg\"}))")
        }
    }
}
