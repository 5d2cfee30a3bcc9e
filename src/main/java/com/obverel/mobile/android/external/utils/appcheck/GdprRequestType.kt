/*
 * Lists GDPR request kinds; only Access carries data, an email and a language.
 */
package com.obverel.mobile.android.external.utils.appcheck

sealed class GdprRequestType {
    object OptOut : GdprRequestType()
    object OptIn : GdprRequestType()
    object Delete : GdprRequestType()
    class Access(val email: String, val language: String) : GdprRequestType()
}
