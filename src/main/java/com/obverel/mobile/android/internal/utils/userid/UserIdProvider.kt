/*
 * Declares the contract for resolving a user identifier from the advertising ID, a login ID or a
 * device ID, with results delivered through callbacks.
 */
package com.obverel.mobile.android.internal.utils.userid

interface UserIdProvider {

    val advertisingId: String?
    val userId: String?
    val uuid: String?
    val isLimitAdTrackingEnabled: Boolean
    /**
     * Holds callbacks that wait for a lookup already in progress.
     */
    val callbacks: MutableSet<(String?, Throwable?) -> Unit>

    var alternativeUserIDs: List<String>
    val isFetched: Boolean

    fun fetchAdvertisingId(callback: ((id: String?, error: Throwable?) -> Unit))
    fun setLoginData(account: String, idSpace: String)
    fun getLoginId(): String?
    fun logout()

    companion object {
        const val USER_ID_PROVIDER_USER_ID_KEY = "userID"
        const val USER_ID_PROVIDER_IDENTIFIER_KEY = "identifier"
    }
}
