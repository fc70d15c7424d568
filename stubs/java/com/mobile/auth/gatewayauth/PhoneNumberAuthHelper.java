/*
 * Stand-in for the carrier number-auth sign-in SDK. It does not reach a carrier: like a device
 * without a SIM card, it answers every pre-login and login with a failure.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public class PhoneNumberAuthHelper {
    static final String NO_SIM = "{\"code\":\"600007\",\"msg\":\"未检测到SIM卡\"}";

    private final TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void accelerateLoginPage(int timeoutMs, PreLoginResultListener preLoginListener) {
        preLoginListener.onTokenFailed("600007", "未检测到SIM卡");
    }

    public void getLoginToken(Context context, int timeoutMs) {
        listener.onTokenFailed(NO_SIM);
    }

    public void quitLoginPage() {
    }
}
