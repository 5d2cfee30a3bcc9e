/*
 * Declares the threading calls the SDK needs: posting to the main thread, running background work,
 * and one repeating timer that can be stopped.
 */
package com.obverel.mobile.android.internal.utils.async

internal interface AsyncManager {
    fun runOnMainThread(runnable: Runnable)
    fun runAsync(runnable: Runnable)
    fun runPeriodically(runnable: Runnable, periodInSeconds: Long)
    fun stopTimer()
}
