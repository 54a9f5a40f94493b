/*
 * Adds a Bearer `Authorization` header taken from an MMKV store opened under the current session's
 * ID; with no stored token, the request goes out unchanged. Each `intercept` call goes through
 * `getToken`, `getMmkv` and `getCurrentSession`, so the session and store are looked up for every
 * request, not cached.
 */
package app.crypto

import android.text.TextUtils
import com.tencent.mmkv.MMKV
import app.network.ApiManager
import bridge.TokenBridgeListener
import logging.Logger
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import storage.CfBaseMmkvPlugin

class TokenInterceptor : Interceptor {
    /**
     * The store is opened on each use, for the session ID current at that moment.
     */
    fun getMmkv(): MMKV {
        // Without a session, the store is opened under the ID "".
        val userId = getCurrentSession()?.getSessionId() ?: ""
        return CfBaseMmkvPlugin.factory.open(userId)
    }

    fun getCurrentSession(): TokenBridgeListener? {
        return ApiManager.instance.getClientConfig().tokenBridgeListener
    }

    /**
     * mmkv中获取当前用户Token
     */
    fun getToken(): String {
        val mmkv = getMmkv()
        val tokenKey = getCurrentSession()?.getTokenKey()
        val token = mmkv.getString(tokenKey, "") ?: ""
        // A missing value and an empty value both give "".
        if (TextUtils.isEmpty(token)) {
            return ""
        }
        return token
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        //请求客户端
        val requestBuilder: Request.Builder = chain.request().newBuilder()

        //Header中添加Token验证
        val token = getToken()
        // Logs only "***" or an empty string, never the token itself.
        Logger.instance.tag("CFNetToken").debug("原生请求Token:${if (TextUtils.isEmpty(token)) "" else "***"}")
        if(!TextUtils.isEmpty(token)){
            // `header` replaces any `Authorization` value already on the request.
            requestBuilder.header("Authorization", "Bearer $token")
        }
        return chain.proceed(requestBuilder.build())

    }
}
