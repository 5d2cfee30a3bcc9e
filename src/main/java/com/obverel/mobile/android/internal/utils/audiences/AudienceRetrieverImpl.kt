/*
 * Fetches targeting data for a page URL from a profile API and hands the result to an
 * AudiencesListener. buildUrl puts together the host from remote config or a client-specific
 * default, then adds the page URL and any stored consent values. fetchAudiencesInternal sends the
 * request with OkHttp and parses a 2xx body into a map. The listener's onSuccess or onError is
 * always posted to the main thread. Network failures, parse failures and non-2xx codes all end in
 * onError.
 */
package com.obverel.mobile.android.internal.utils.audiences

import android.accounts.NetworkErrorException

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obverel.mobile.android.Config.Consent
import com.obverel.mobile.android.Ope
import com.obverel.mobile.android.external.exception.OpeException
import com.obverel.mobile.android.external.utils.audiences.AudiencesListener
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import com.obverel.mobile.android.internal.utils.Logger
import com.obverel.mobile.android.internal.utils.async.AsyncManager
import com.obverel.mobile.android.internal.utils.remoteconfig.RemoteConfigProvider

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class AudienceRetrieverImpl(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson,
    private val asyncManager: AsyncManager,
    private val remoteConfigProvider: RemoteConfigProvider
) : AudienceRetriever {
    /**
     * This is read again on every request, so a remote config update takes effect on the next
     * fetch.
     */
    private val profileAPIEndpoint: String?
        get() {
            return remoteConfigProvider.getRemoteConfig()?.profileAPIEndpoint
        }

    override fun fetchAudiences(pageUrl: String, listener: AudiencesListener) {
        fetchAudiencesInternal(pageUrl, listener)
    }

    private fun fetchAudiencesInternal(pageUrl: String, listener: AudiencesListener) {
        Logger.d("fetching audiences")

        val finalUrl = buildUrl(pageUrl)

        val request: Request = Request.Builder()
            .url(finalUrl)
            .build()

        // OkHttp invokes these callbacks on its own worker thread. That is why every listener call
        // below goes through runOnMainThread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                asyncManager.runOnMainThread {
                    listener.onError(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // An empty body parses to null and malformed JSON throws; either way the
                    // failure reaches listener.onError instead of crashing the main thread.
                    val data = kotlin.runCatching {
                        val mapType = object : TypeToken<Map<String, Any>>() {}.type
                        gson.fromJson<Map<String, Any>>(response.body?.charStream(), mapType)!!
                    }
                    data.onSuccess {
                        asyncManager.runOnMainThread {
                            Logger.d("fetch audiences with success")
                            listener.onSuccess(it)
                        }
                    }.onFailure {
                        asyncManager.runOnMainThread {
                            Logger.e(it, "fetch audiences error")
                            listener.onError(it)
                        }
                    }
                } else {
                    // A non-2xx status is wrapped in an OpeException carrying the HTTP code, so
                    // listeners can tell it apart from an IOException.
                    asyncManager.runOnMainThread {
                        Logger.e("fetch audiences error http status code = ${response.code}")
                        listener.onError(
                            OpeException(
                                response.code,
                                NetworkErrorException("status code = ${response.code}")
                            )
                        )
                    }
                }
                // The body has already been read by this point, so closing here releases the
                // connection without affecting the parsed map that is posted later.
                response.close()
            }
        })
    }

    private fun buildUrl(pageUrl: String): HttpUrl {
        val urlBuilder: HttpUrl.Builder = HttpUrl.Builder()
            .scheme("https")
            .host(profileAPIEndpoint ?: DEFAULT_PROFILE_URL.format(Ope.clientId))
            .addEncodedPathSegments("v1/targeting")
            .addQueryParameter("url", pageUrl)

        // Consent parameters are added only when a value has been stored, so an absent key leaves
        // the parameter out rather than sending a default.
        if (OpePreferenceManager.contains(Consent.IABTCF_GDPR_APPLIES)) {
            urlBuilder.addQueryParameter(
                "gdpr_applies", OpePreferenceManager.IABTCFGDPRApplies.toString()
            )
        }

        if (OpePreferenceManager.contains(Consent.IABTCF_TC_STRING)) {
            urlBuilder.addQueryParameter("consent_string", OpePreferenceManager.IABTCFTCString)
        }

        return urlBuilder.build()
    }

    companion object {
        /**
         * The %s is replaced by the client id to form the default host.
         */
        private const val DEFAULT_PROFILE_URL = "%s.profiles.tagger.opecloud.com"
    }
}
