/*
 * Pre-login callbacks for the gateway auth SDK that only log the outcome; a null token is logged
 * as empty.
 */
package com.ixderen.guren

import android.util.Log
import com.mobile.auth.gatewayauth.PreLoginResultListener

class PhoneAuthPreLoginListener : PreLoginResultListener {
    override fun onTokenSuccess(token: String?) {
        Log.i("故人", "phoneAuth preLogin success: ${token ?: ""}")
    }

    override fun onTokenFailed(code: String?, msg: String?) {
        Log.w("故人", "phoneAuth preLogin failed: $code / $msg")
    }
}
