/*
 * Posts an event's payload as a JSON body to its endpoint over OkHttp and blocks the calling
 * thread until the response arrives. Any non-success status is turned into an OpeException that
 * carries the HTTP code.
 */
package com.obverel.mobile.android.internal.utils.tracker

import android.accounts.NetworkErrorException
import com.google.gson.Gson
import com.obverel.mobile.android.external.exception.OpeException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default implementation for [EventSender]
 */
internal class DefaultEventSender(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson
) : EventSender {

    /**
     * Runs synchronously on the caller's thread, so it must not be called on the Android main
     * thread.
     */
    override fun sendEventSync(event: Event) {
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = gson.toJson(event.payload ?: emptyMap<String, Any>())
        val request = Request.Builder()
            .post(body.toRequestBody(mediaType))
            .url(event.endpoint)
            .build()

        // use closes the response even when the exception below is thrown.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The status code is passed as the exception's code and also repeated in the
                // wrapped cause's message.
                throw OpeException(response.code, NetworkErrorException("status code = ${response.code}"))
            }
        }
    }
}
