/*
 * Maps each GdprRequestType variant to the values a GDPR request carries: getAction gives the
 * string for the "action" key, while getAdditionalParams adds email and language only for Access
 * and returns an empty map for every other variant.
 */
package com.obverel.mobile.android.internal.extensions

import com.obverel.mobile.android.external.utils.appcheck.GdprRequestType

internal const val GDPR_REQUEST_ACTION_OPT_IN = "optin"
internal const val GDPR_REQUEST_ACTION_OPT_OUT = "optout"
internal const val GDPR_REQUEST_ACTION_DELETE = "delete"
internal const val GDPR_REQUEST_ACTION_ACCESS = "access"
internal const val GDPR_REQUEST_ACTION_KEY = "action"
internal const val GDPR_REQUEST_EMAIL_KEY = "email"
internal const val GDPR_REQUEST_EMAIL_LANGUAGE = "language"

/**
 * The when has no else branch, so adding a new variant to the sealed type makes this fail to
 * compile until it gets its own action.
 */
internal fun GdprRequestType.getAction(): String = when (this) {
    is GdprRequestType.OptIn -> GDPR_REQUEST_ACTION_OPT_IN
    is GdprRequestType.OptOut -> GDPR_REQUEST_ACTION_OPT_OUT
    is GdprRequestType.Delete -> GDPR_REQUEST_ACTION_DELETE
    is GdprRequestType.Access -> GDPR_REQUEST_ACTION_ACCESS
}

internal fun GdprRequestType.getAdditionalParams(): Map<String, Any> = when (this) {
    is GdprRequestType.Access -> mapOf(
        GDPR_REQUEST_EMAIL_KEY to this.email,
        GDPR_REQUEST_EMAIL_LANGUAGE to this.language
    )
    else -> emptyMap()
}
