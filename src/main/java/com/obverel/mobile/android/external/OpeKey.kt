package com.obverel.mobile.android.external

/** Represents keys used by this SDK internally */
enum class OpeKey(val value: String){
    /**
     * Values are the raw string keys.
     */
    ITEM_URI("ope_item_uri"),
    USER_AGENT("ope_user_agent")
}
