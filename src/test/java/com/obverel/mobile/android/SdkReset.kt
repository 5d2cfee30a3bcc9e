package com.obverel.mobile.android

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.obverel.mobile.android.internal.Installation
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import java.lang.reflect.Modifier
import java.util.concurrent.ExecutorService

/**
 * Reads a private field by reflection; getDeclaredField looks only at the object's own class, so a
 * field declared in a superclass throws NoSuchFieldException.
 */
private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/**
 * Ope, its service locator, the preference manager and the process lifecycle are process-wide
 * singletons; Robolectric gives every test a new application, so each test starts them afresh as a
 * new process would: the previous one's worker thread ends and its lifecycle observers go.
 */
internal fun resetSdk() {
    // Destroy first, while the locator still holds its objects; their fields are nulled only at
    // the end.
    Ope.destroy()
    // Interrupting the previous worker keeps its queued tasks from running into the next test.
    OpeServiceLocator.field("asyncManager")?.let { (it.field("executor") as ExecutorService).shutdownNow() }
    val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    @Suppress("UNCHECKED_CAST")
    (lifecycle.field("observerMap") as Iterable<Map.Entry<LifecycleObserver, *>>).map { it.key }
        .forEach(lifecycle::removeObserver)
    // AppInitializer keeps its instance in this static field; nulling it makes the next
    // getInstance build one for the new application.
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // Final and primitive fields are left as they are, and so is INSTANCE: nulling the object's
    // own reference would break every later access to it.
    listOf(Ope, OpeServiceLocator, OpePreferenceManager, Installation).forEach { target ->
        target.javaClass.declaredFields
            .filter { it.name != "INSTANCE" && !it.type.isPrimitive && !Modifier.isFinal(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(target, null) }
    }
}
