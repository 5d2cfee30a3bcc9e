/*
 * Turns a GDPR request type into a Firebase function name plus parameters tagged with the client
 * and current user, and sorts the raw function response into success or error.
 */
package com.obverel.mobile.android.internal.utils.appcheck

import com.obverel.mobile.android.Config
import com.obverel.mobile.android.Ope
import com.obverel.mobile.android.external.exception.OpeException
import com.obverel.mobile.android.external.utils.appcheck.GdprRequestType
import com.obverel.mobile.android.external.utils.appcheck.GdprResult
import com.obverel.mobile.android.internal.extensions.GDPR_REQUEST_ACTION_KEY
import com.obverel.mobile.android.internal.extensions.getAction
import com.obverel.mobile.android.internal.extensions.getAdditionalParams
import com.obverel.mobile.android.internal.utils.userid.UserIdProvider

internal class AppCheckManagerImpl(private val userIdProvider: UserIdProvider) : AppCheckManager {

    override fun gdprRequestHandleResponse(data: Any?): GdprResult {
        // Only an Exception counts as failure; any other value, null included, is Success.
        if (data is Exception) {
            return GdprResult.Error(OpeException(null, data))
        }

        return GdprResult.Success
    }

    override fun gdprRequestFirebaseFunc(type: GdprRequestType): Pair<String, MutableMap<String, Any?>> {
        val action = type.getAction()
        val additionalParams = type.getAdditionalParams()

        // Map plus lets its right side win, so the action, client id and user id overwrite any
        // same keys from the additional parameters; the result is copied into a fresh mutable map.
        return Pair(
            first = getGdprRequestFirebaseFuncName(),
            second = additionalParams.toMutableMap().plus(
                mapOf(
                    GDPR_REQUEST_ACTION_KEY to action,
                    UserIdProvider.USER_ID_PROVIDER_IDENTIFIER_KEY to Ope.clientId,
                    UserIdProvider.USER_ID_PROVIDER_USER_ID_KEY to userIdProvider.userId,
                )
            ).toMutableMap()
        )
    }

    private fun getGdprRequestFirebaseFuncName(): String {
        return Config.FirebaseFunction.NAME
    }
}
