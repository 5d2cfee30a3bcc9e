package com.obverel.mobile.android.internal.utils.network

import android.content.Context
import com.obverel.mobile.android.internal.extensions.getOpeUserAgent
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.toHeaders
import okhttp3.internal.http2.Header

/**
 * The Interceptor which is used for OkHTTP.
 *
 * @property context the context
 */
internal class OpeInterceptor(
    private val context: Context
) : Interceptor {

    /**
     * Called when the request could be modified or retried.
     * Intercept the headers and add specific headers for OPE.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // Building a fresh Headers list and passing it to headers() replaces every header the
        // request already had, not just these two.
        val headers: Headers = listOf(
            Header("Content-Type", "application/json"),
            Header("User-Agent", context.getOpeUserAgent())
        ).toHeaders()

        val newRequest = chain.request()
            .newBuilder()
            .headers(headers)
            .build()

        // Only the rebuilt request is sent, so the original headers never reach the network.
        return chain.proceed(newRequest)
    }
}
