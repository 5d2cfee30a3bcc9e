/*
 * Implements AsyncManager with one single-threaded scheduled executor for background and periodic
 * work, and a main-looper Handler for UI-thread posts. runPeriodically stores the scheduled future
 * so that stopTimer can cancel it later.
 */
package com.obverel.mobile.android.internal.utils.async

import android.os.Handler
import android.os.Looper

import com.obverel.mobile.android.internal.utils.Logger

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class AsyncManagerImpl : AsyncManager {
    /**
     * Both runAsync tasks and the periodic timer share this one thread, so a slow task delays
     * everything queued behind it.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val handler = Handler(Looper.getMainLooper())

    override fun runAsync(runnable: Runnable) {
        executor.execute(runnable)
    }

    override fun runOnMainThread(runnable: Runnable) {
        handler.post(runnable)
    }

    private var timerTask: ScheduledFuture<*>? = null
    /**
     * The first run happens one period after scheduling. For example, 30 runs at 30s, 60s, 90s. A
     * period of zero or less makes scheduleAtFixedRate throw, and that error is only logged.
     */
    override fun runPeriodically(runnable: Runnable, periodInSeconds: Long) {
        runCatching {
            timerTask = executor.scheduleAtFixedRate(
                runnable, periodInSeconds, periodInSeconds, TimeUnit.SECONDS
            )
        }.onFailure {
            Logger.e(it, "AsyncManagerImpl error runPeriodically")
        }
    }

    override fun stopTimer() {
        runCatching {
            // Passing true interrupts the runnable if it is mid-run.
            timerTask?.cancel(true)
            timerTask = null
        }.onFailure {
            Logger.e(it, "AsyncManagerImpl error stopTimer")
        }
    }
}
