/*
 * Keeps custom properties in a map until they are cleared, and copies them into each payload
 * passed to enrichPayload.
 */
package com.obverel.mobile.android.internal.utils.customproperties

internal class CustomPropertiesProviderImpl: CustomPropertiesProvider {
    private val customPropertiesMap = mutableMapOf<String, String?>()

    override fun setCustomProperty(propertyName: String, propertyValue: String?) {
        customPropertiesMap[propertyName] = propertyValue
    }

    override fun clearAllCustomProperties() {
        customPropertiesMap.clear()
    }

    /**
     * Entries whose value is null are skipped, so setting a property to null keeps it out of
     * payloads. Non-null entries overwrite any payload key with the same name.
     */
    override fun enrichPayload(payload: MutableMap<String, Any>) {
        customPropertiesMap.forEach { (key, value) ->
            value?.let {
                payload[key] = value
            }
        }
    }
}
