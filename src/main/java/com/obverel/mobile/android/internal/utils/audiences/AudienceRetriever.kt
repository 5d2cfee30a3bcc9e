/*
 * Declares the asynchronous lookup of audience data for a given page URL.
 */
package com.obverel.mobile.android.internal.utils.audiences

import com.obverel.mobile.android.external.utils.audiences.AudiencesListener

internal interface AudienceRetriever {
    fun fetchAudiences(pageUrl: String, listener: AudiencesListener)
}
