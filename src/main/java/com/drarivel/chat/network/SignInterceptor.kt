/*
 * An OkHttp interceptor that folds every query parameter of an outgoing request into one
 * AES-encrypted value. A lazily built string of device, app and session fields is put before the
 * request's own parameters, and the combined "key=value&..." text is encrypted with AesCrypto. The
 * result becomes the only query parameter, "cherrylivechat", and the session's auth key is added
 * as a header. The common string is built once per interceptor instance, so values such as the
 * token stay as they were on first use.
 */
package com.drarivel.chat.network

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import com.drarivel.chat.MeetCherryApp
import com.drarivel.chat.crypto.AesCrypto
import com.drarivel.chat.network.info.UserSession
import com.drarivel.chat.utils.BaseInfoHelper
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * 签名拦截器
 */
class SignInterceptor : Interceptor {

    private val heightKey = "h"
    private val widthKey = "w"
    private val modelKey = "model"
    private val vendorKey = "vendor"
    private val sdkKey = "sdk"
    private val osKey = "os"
    private val dpiKey = "dpi"
    private val systemVersionKey = "sv"
    private val systemVersionNameKey = "svn"
    private val packageKey = "pkg"
    private val appVersionKey = "v"
    private val versionNameKey = "vn"
    private val languageCodeKey = "lc"

    private val tokenKey = "tk"

    private val operatorKey = "op"
    private val localeKey = "locale"
    private val networkTypeKey = "ntt"
    private val androidIdKey = "aid"
    private val languageKey = "lang"

    private val authHeaderKey = "authKey"

    /**
     * Built on the first request and then fixed for this instance. Fields are joined with '&' in
     * the order appended below, and values are not URL-encoded.
     */
    private val commonParams by lazy {
        val context = MeetCherryApp.getAppContext()
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        defaultDisplay.getMetrics(metrics)

        val paramsList = mutableListOf<String>()
        paramsList.appendParam(heightKey, metrics.heightPixels.toString())
        paramsList.appendParam(widthKey, metrics.widthPixels.toString())
        paramsList.appendParam(modelKey, Build.MODEL)
        paramsList.appendParam(vendorKey, Build.MANUFACTURER)
        paramsList.appendParam(sdkKey, Build.VERSION.SDK_INT.toString())
        paramsList.appendParam(dpiKey, metrics.densityDpi.toString())
        // appendParam takes Any, so numeric values are turned into text by its string template.
        paramsList.appendParam(
            systemVersionKey,
            1068
        )
        paramsList.appendParam(
            systemVersionNameKey,
            1068
        )
        paramsList.appendParam(packageKey, "com.drarivel.video")
        paramsList.appendParam(
            appVersionKey,
            1068.toString()
        )
        paramsList.appendParam(versionNameKey, "1.0.2")
        paramsList.appendParam(languageCodeKey, BaseInfoHelper.getLc(context))
        paramsList.appendParam(tokenKey, BaseInfoHelper.getToken(context))
        paramsList.appendParam(languageKey, Locale.getDefault().language)
        paramsList.appendParam(osKey, "android")
        paramsList.appendParam(localeKey, BaseInfoHelper.getLocale(context))
        paramsList.appendParam(networkTypeKey, BaseInfoHelper.getNetworkType(context))

        val androidId = RetrofitClient.getAndroidId(context)
        paramsList.appendParam(androidIdKey, androidId)

        val operator = BaseInfoHelper.getOperator(context)
        // An empty operator is left out instead of being sent as "op=".
        if (operator.isNotEmpty()) {
            paramsList.appendParam(operatorKey, operator)
        }

        TextUtils.join("&", paramsList)
    }

    @JvmName("commonParamsString")
    private fun getCommonParams(): String = commonParams


    /**
     * Joins key and value with no escaping, so an '&' or '=' inside a value stays in the joined
     * text as it is.
     */
    private fun MutableList<String>.appendParam(key: Any, value: Any) {
        add("$key=$value")
    }

    private data class EncryptResult(
        val encryptedParams: String,
        val builder: HttpUrl.Builder
    )

    /**
     * Copies the query into "name=value" strings and strips each parameter from a builder copy of
     * url. It returns the encrypted text together with that now query-free builder.
     */
    private fun encryptRequest(url: HttpUrl): EncryptResult {
        val builder = url.newBuilder()

        // 构建参数字符串
        val paramList = ArrayList<String>(url.querySize())
        /**
         * Each name is visited once and queryParameter returns its first value, so only the first
         * value of a repeated name is kept. removeAllQueryParameters drops every value of that
         * name.
         */
        for (name in url.queryParameterNames()) {
            val value = url.queryParameter(name)
            val paramString = "$name=$value"
            paramList.add(paramString)
            builder.removeAllQueryParameters(name)
        }

        /**
         * For example, ?page=2&size=20 becomes "<common>&page=2&size=20", and a request with no
         * query encrypts just the common string.
         */
        val resultParams = when {
            paramList.isEmpty() -> getCommonParams()
            else -> "${getCommonParams()}&${TextUtils.join("&", paramList)}"
        }

        // 加密参数字符串
        val encryptedParams = AesCrypto.INSTANCE.encryptText(resultParams)

        return EncryptResult(encryptedParams, builder)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val oldHttpUrl = request.url()

        // 处理加密并获取新的URL
        val (encryptedParams, urlBuilder) = encryptRequest(oldHttpUrl)
        // The original query is already gone, so the encrypted text is the only parameter.
        // addQueryParameter encodes it for the URL.
        urlBuilder.addQueryParameter("cherrylivechat", encryptedParams)
        val newHttpUrl = urlBuilder.build()

        // 构建最终请求
        val newRequest = request.newBuilder().apply {
            // header() replaces any existing authKey header instead of adding a second one.
            header(authHeaderKey, UserSession.getAuthKey())
            url(newHttpUrl)
        }.build()

        // Only the request is rewritten; the response is passed back untouched.
        return chain.proceed(newRequest)
    }
}
