/*
 * Keeps a queue of tracking events keyed by random UUIDs, mirrors it to a JSON file under the
 * app's files directory, and passes each event to an EventSender as background work. Events enter
 * through add, either as pending for later periodic dispatch or as in progress for an immediate
 * send that also retries failed events. Once remote config is ready, a process lifecycle observer
 * sends events older than the configured window and starts a periodic dispatch timer on app start,
 * then stops the timer on app stop. Each send outcome either removes the event or marks it failed,
 * and then the whole file is rewritten. Nearly every mutation is posted through
 * asyncManager.runAsync, so the order of steps depends on that executor.
 */
package com.obverel.mobile.android.internal.utils.eventqueue

import android.content.Context
import androidx.annotation.Nullable
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.reflect.TypeToken
import com.obverel.mobile.android.Ope
import com.obverel.mobile.android.external.exception.OpeException
import com.obverel.mobile.android.internal.utils.Logger
import com.obverel.mobile.android.internal.utils.ObjectToStringConverter
import com.obverel.mobile.android.internal.utils.async.AsyncManager
import com.obverel.mobile.android.internal.utils.remoteconfig.RemoteConfigProvider
import com.obverel.mobile.android.internal.utils.tracker.Event
import com.obverel.mobile.android.internal.utils.tracker.EventSender
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.UUID

internal class EventQueueImpl(
    private val context: Context,
    private val eventSender: EventSender,
    private val asyncManager: AsyncManager,
    private val remoteConfigProvider: RemoteConfigProvider
) : EventQueue {

    companion object {

        private const val EVENT_CACHE_DIR = "OnePlusX_event_cache"
        private const val FILE_NAME = "event_queue"
    }

    /**
     * Values carry the event together with its state (PENDING, IN_PROGRESS or FAILED);
     * sendPendingEvents iterates a toMap copy because sends add and remove entries while it runs.
     */
    private var queuedEvents = mutableMapOf<String, EventQueue.EventWrapper>()

    private val converter: ObjectToStringConverter = ObjectToStringConverter()
    private var cacheDir: File? = null
    init {
        try {
            cacheDir = File(context.filesDir, EVENT_CACHE_DIR).also {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
        } catch (excep: Throwable) {
            Logger.e(excep)
        }
        // This runs after cacheDir is assigned, because readFromFile resolves the file inside it;
        // the load itself is queued as async work.
        loadPendingRequests()
        // If tracking is not allowed when remote config becomes ready, the timer is stopped and no
        // lifecycle observer is ever registered.
        remoteConfigProvider.listeners.add(
            object : RemoteConfigProvider.ReadyListener {
                override fun onReady() {
                    if (!isSdkEnabled()) {
                        asyncManager.stopTimer()
                        return
                    }
                    setupLifecycleListener()
                }
            }
        )
    }

    @VisibleForTesting
    fun isSdkEnabled(): Boolean {
        return Ope.canTrack()
    }

    override val queue: Map<String, EventQueue.EventWrapper>
        get() = queuedEvents

    private fun setupLifecycleListener() {
        // Observers are added to ProcessLifecycleOwner's lifecycle on the main thread, while the
        // handling of each lifecycle event is moved back onto async work.
        asyncManager.runOnMainThread {
            ProcessLifecycleOwner
                .get()
                .lifecycle
                .addObserver(
                    LifecycleEventObserver { _, event ->
                        asyncManager.runAsync {
                            if (isSdkEnabled()) {
                                when (event) {
                                    // Events that are already overdue are sent first, and then the
                                    // periodic timer is restarted with the current config.
                                    Lifecycle.Event.ON_START -> {
                                        checkTimeExpire()
                                        setDispatchTime()
                                    }

                                    Lifecycle.Event.ON_STOP -> {
                                        asyncManager.stopTimer()
                                    }
                                    else -> {}
                                }
                            }
                        }
                    }
                )
        }
    }

    override fun add(event: Event, sendImmediately: Boolean) {
        asyncManager.runAsync {
            val uuId = UUID.randomUUID().toString()
            Logger.d("EventQueue add event $uuId")

            // For example, add(e, true) stores e as IN_PROGRESS and sends it at once, while add(e,
            // false) stores it as PENDING until a periodic, expiry or size-triggered flush.
            val state = if (sendImmediately) EventQueue.State.IN_PROGRESS else EventQueue.State.PENDING
            val eventWrapper = EventQueue.EventWrapper(event, state)

            enqueue(uuId, eventWrapper)
            saveToDisk()

            if (sendImmediately) {
                send(uuId, eventWrapper)
                // Retry previously failed events along with the immediate one
                val failedWrappers = queuedEvents.filter { it.value.state == EventQueue.State.FAILED }
                if (failedWrappers.isNotEmpty()) {
                    Logger.d("EventQueue send failed events ${failedWrappers.size}")
                    failedWrappers.forEach { send(it.key, it.value) }
                }
            }
        }
    }

    /**
     * The guard here is Ope.isEnabled, while send also checks canTrack; every entry is sent
     * whatever its state, including IN_PROGRESS and FAILED ones.
     */
    override fun sendPendingEvents(skipCacheChecks: Boolean) {
        if (!Ope.isEnabled()) {
            Logger.d("SDK disabled. Event won't send")
            return
        }
        Logger.d("EventQueue will send ${queuedEvents.size} pending events")
        queuedEvents.toMap().forEach { (id, eventWrapper) ->
            send(id, eventWrapper, skipCacheChecks)
        }
    }

    private fun setDispatchTime() {
        // A null or non-positive value leaves any running timer untouched; a positive value such
        // as 30 replaces the timer with one that calls sendPendingEvents at that period.
        val delay = remoteConfigProvider.getRemoteConfig()?.queueDispatchConfig?.seconds
        if (delay != null && delay > 0 && isSdkEnabled()) {
            asyncManager.stopTimer()
            asyncManager.runPeriodically(
                {
                    sendPendingEvents()
                },
                delay
            )
        }
    }

    private fun loadPendingRequests() {
        asyncManager.runAsync {
            try {
                readFromFile()?.let {
                    queuedEvents.putAll(it)
                    checkTimeExpire()
                }
            } catch (excep: Throwable) {
                Logger.e(excep, "EventQueue error loading saved events")
            }
        }
    }

    /**
     * A write to an existing key replaces the wrapper, which is how send marks an event FAILED
     * without giving it a new id.
     */
    private fun enqueue(
        uuid: String,
        event: EventQueue.EventWrapper
    ) {
        asyncManager.runAsync {
            queuedEvents[uuid] = event
        }
    }

    /**
     * The callback, if given, receives the removed wrapper, or null when the id is no longer
     * queued.
     */
    private fun dequeue(
        uuid: String,
        callback: ((EventQueue.EventWrapper?) -> Unit)? = null
    ) {
        asyncManager.runAsync {
            queuedEvents.remove(uuid).let { callback?.invoke(it) }
        }
    }

    /**
     * Callers pass skipCacheChecks = true when the send is itself part of a flush, so the save
     * that follows does not run another size check.
     */
    private fun send(uuid: String, eventWrapper: EventQueue.EventWrapper, skipCacheChecks: Boolean = false) {
        if (!isSdkEnabled()) {
            Logger.d("sdk disabled. Skip sending event: $uuid")
            return
        }
        asyncManager.runAsync {
            Logger.d("EventQueue send event $uuid")
            try {
                eventSender.sendEventSync(eventWrapper.event)
                Logger.d("EventQueue success send event $uuid")
                dequeue(uuid)
            } catch (excep: Throwable) {
                // Events rejected with an HTTP error status are dropped instead of retried
                if ((excep as? OpeException)?.errorCode in 400..599) {
                    dequeue(uuid)
                    // The save happens before the early return, because the return skips the
                    // shared save at the end of the block.
                    saveToDisk(skipCacheChecks)
                    return@runAsync
                } else {
                    enqueue(uuid, eventWrapper.copy(state = EventQueue.State.FAILED))
                }
                Logger.d("EventQueue error send event $uuid")
            }
            saveToDisk(skipCacheChecks)
        }
    }

    private fun saveToDisk(skipCacheChecks: Boolean = false) {
        asyncManager.runAsync {
            try {
                if (!skipCacheChecks) {
                    // When the queue is over maxSize this flushes it through
                    // sendPendingEvents(true), and those sends save with the flag set so they do
                    // not trigger another flush.
                    checkExceedCacheSize()
                }
                // The whole map is serialized and overwrites the file, so the file holds only the
                // latest snapshot.
                writeToFile(queuedEvents)
            } catch (excep: Throwable) {
                Logger.e(excep, "EventQueue save to disk error")
            }
        }
    }

    @Nullable
    @VisibleForTesting
    internal fun loadEventsFromDisk(): MutableMap<String, EventQueue.EventWrapper>? {
        return readFromFile()
    }

    @Suppress("UNCHECKED_CAST")
    @Nullable
    private fun readFromFile(): MutableMap<String, EventQueue.EventWrapper>? {
        try {
            FileInputStream(getFile()).use {
                val json = convertStreamToString(it)
                // The anonymous TypeToken subclass keeps the generic map type so Gson can
                // deserialize the values as EventWrapper.
                val typeToken = object : TypeToken<MutableMap<String, EventQueue.EventWrapper>>() {}.type
                return converter.fromString(json, typeToken) as? MutableMap<String, EventQueue.EventWrapper>
            }
        } catch (excep: Throwable) {
            Logger.e(excep)
        }
        return null
    }

    private fun writeToFile(events: Map<String, EventQueue.EventWrapper>) {
        try {
            val file = getFile()
            val json = converter.toString(events)
            FileOutputStream(file).use {
                it.write(json.toByteArray())
            }
        } catch (excep: Throwable) {
            Logger.e(excep)
        }
    }

    private fun convertStreamToString(inputStream: InputStream): String {
        val stringBuilder = StringBuilder()
        BufferedReader(InputStreamReader(inputStream)).useLines { lines ->
            lines.forEach {
                // A newline follows every line, including the last one; this whitespace does not
                // change the JSON.
                stringBuilder.append(it).appendLine()
            }
        }
        return stringBuilder.toString()
    }

    private fun getFile(): File {
        val file = File(cacheDir, FILE_NAME)
        // A missing file is created empty, so a first read finds no content rather than a missing
        // file.
        return if (file.exists()) file else file.apply { createNewFile() }
    }

    private fun checkTimeExpire() {
        val delay = remoteConfigProvider.getRemoteConfig()?.queueDispatchConfig?.seconds ?: return
        if (delay <= 0) return
        try {
            val currentTime = System.currentTimeMillis()
            queuedEvents.forEach { (id, event) ->
                if ((currentTime - event.event.timeStamp) / 1000 > delay) {
                    send(id, event, true)
                }
            }
        } catch (excep: Throwable) {
            Logger.e(excep, "check cache expire")
        }
    }

    private fun checkExceedCacheSize() {
        val maxSize = remoteConfigProvider.getRemoteConfig()?.queueDispatchConfig?.maxSize ?: return
        // For example, with maxSize 50 a queue of 51 entries causes every queued event to be sent.
        if (queuedEvents.size > maxSize) {
            sendPendingEvents(true)
        }
    }
}
