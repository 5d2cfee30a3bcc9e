package com.obverel.mobile.android.external

/** Represents keys used by this SDK internally */
internal enum class OpeKey(val value: String){
    /**
     * Values are the raw string keys; the enum is internal to the SDK.
     */
    ITEM_URI("ope_item_uri"),
    USER_AGENT("ope_user_agent")
}
