/*
 * Builds GDPR request calls for a Firebase function and maps their responses to results.
 */
package com.obverel.mobile.android.internal.utils.appcheck

import com.obverel.mobile.android.external.utils.appcheck.GdprRequestType
import com.obverel.mobile.android.external.utils.appcheck.GdprResult

interface AppCheckManager {

    fun gdprRequestHandleResponse(data: Any?): GdprResult
    /**
     * Returns the function name and its parameter map.
     */
    fun gdprRequestFirebaseFunc(type: GdprRequestType): Pair<String, MutableMap<String, Any?>>
}
