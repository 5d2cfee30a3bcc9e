package com.obverel.mobile.android.external.utils.audiences

/**
 * Allows Clients of the SDK to receive events from the audiences API
 */
interface AudiencesListener {

    /**
     * onSuccess is called when a call to the audiences API returns with no error
     * @param payload Object containing information about audiences
     */
    fun onSuccess(payload: Map<String, Any?>)

    /**
     * onError is called when a call to the audiences API finished with an exception
     * @param error Error thrown from the failed call
     */
    fun onError(error: Throwable)
}
