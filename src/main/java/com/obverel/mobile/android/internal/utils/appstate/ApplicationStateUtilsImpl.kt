/*
 * Turns the given owner's ON_START and ON_STOP lifecycle events into foreground and background
 * callbacks for a set of listeners. Changes to the set are guarded by a lock on this instance, and
 * notifications run on a snapshot.
 */
package com.obverel.mobile.android.internal.utils.appstate

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.obverel.mobile.android.internal.utils.Logger
import com.obverel.mobile.android.internal.utils.appstate.ApplicationStateUtils.Listener

internal class ApplicationStateUtilsImpl(lifecycleOwner: LifecycleOwner) : ApplicationStateUtils {
    /**
     * A set, so adding the same listener twice keeps one entry.
     */
    private val listeners = mutableSetOf<Listener>()

    init {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    notifyOnMoveToForeground()
                }

                Lifecycle.Event.ON_STOP -> {
                    notifyOnMoveToBackground()
                }

                else -> {
                    // do nothing
                }
            }
        }

        // Lifecycle observers must be registered on the main thread
        val handler = Handler(Looper.getMainLooper())
        // Registration is posted, so it runs after the constructor returns, even when the object
        // is built on the main thread.
        handler.post {
            lifecycleOwner.lifecycle.addObserver(observer)
        }
    }

    override fun addListeners(listener: Listener) {
        Logger.d("addListeners")
        synchronized(this) { listeners.add(listener) }
    }

    override fun removeListeners(listener: Listener) {
        synchronized(this) { listeners.remove(listener) }
    }

    private fun notifyOnMoveToForeground() {
        Logger.d("notifyOnMoveToForeground")
        val listenersToCall = mutableSetOf<Listener>()
        // Copying under the lock and calling outside it lets a listener add or remove listeners
        // from its callback without a concurrent modification error.
        synchronized(this) { listenersToCall.addAll(listeners) }
        listenersToCall.forEach { it.onMoveToForeground() }
    }

    private fun notifyOnMoveToBackground() {
        Logger.d("notifyOnMoveToBackground")
        val listenersToCall = mutableSetOf<Listener>()
        synchronized(this) { listenersToCall.addAll(listeners) }
        listenersToCall.forEach { it.onMoveToBackground() }
    }
}
