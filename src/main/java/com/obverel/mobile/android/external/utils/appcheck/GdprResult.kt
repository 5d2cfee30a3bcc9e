/*
 * Reports a GDPR call outcome: Success alone, or Error wrapping an OpeException.
 */
package com.obverel.mobile.android.external.utils.appcheck

import com.obverel.mobile.android.external.exception.OpeException

sealed class GdprResult {
    class Error(val error: OpeException): GdprResult()
    object Success : GdprResult()
}
