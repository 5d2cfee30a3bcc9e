/*
 * Sends debug, info and error messages to Timber under one tag, and only while the SDK's
 * console-logging flag is set; info and debug messages also go to standard output.
 */
package com.obverel.mobile.android.internal.utils

import com.obverel.mobile.android.Config
import com.obverel.mobile.android.Ope
import org.json.JSONObject
import timber.log.Timber

internal object Logger {

    private const val SPACES_TO_INDENT_EACH_LVL = 4

    fun logEventPayload(eventName: String, payload: Map<String, Any?>) {
        if (!canLog) return

        kotlin.runCatching {
            // Pretty-prints the payload with four-space indentation, then strips every backslash
            // so escaped characters show unescaped; any failure is logged as an error.
            val json = JSONObject(payload).toString(SPACES_TO_INDENT_EACH_LVL)
            val outputJson = json.replace("\\", "")
            d(outputJson)
        }.onFailure(::e)
    }

    fun e(message: String) {
        if (!canLog) return

        Timber.tag(Config.TAG)
            .e(message)
    }

    fun e(error: Throwable) {
        if (!canLog) return

        Timber.tag(Config.TAG)
            .e(error)
    }

    fun e(error: Throwable, message: String) {
        if (!canLog) return

        Timber.tag(Config.TAG)
            .e(error, message)
    }

    fun i(message: String) {
        if (!canLog) return

        Timber.tag(Config.TAG)
            .i(message)
        println(message)
    }

    fun d(message: String) {
        if (!canLog) return

        Timber.tag(Config.TAG)
            .d(message)
        println(message)
    }

    /**
     * Read on every call, so changing the flag takes effect at once.
     */
    private val canLog: Boolean
        get() = Ope.shouldLogToConsole
}
