package com.obverel.mobile.android

import androidx.startup.AppInitializer
import com.obverel.mobile.android.internal.Installation
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import com.obverel.mobile.android.internal.managers.OpePreferenceManager

/**
 * Ope, its service locator and the preference manager are process-wide singletons; Robolectric
 * gives every test a new application, so each test starts them afresh as a new process would.
 */
internal fun resetSdk() {
    Ope.destroy()
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    listOf(Ope, OpeServiceLocator, OpePreferenceManager, Installation).forEach { target ->
        target.javaClass.declaredFields
            .filter { it.name != "INSTANCE" && !it.type.isPrimitive && !java.lang.reflect.Modifier.isFinal(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(target, null) }
    }
}
