/*
 * Declares a store of named string properties that get merged into outgoing event payloads.
 */
package com.obverel.mobile.android.internal.utils.customproperties

internal interface CustomPropertiesProvider {
    fun setCustomProperty(propertyName: String, propertyValue: String?)
    fun clearAllCustomProperties()
    fun enrichPayload(payload: MutableMap<String, Any>)
}
