/*
 * Maps each consent kind to the lowercase string kept in typeString.
 */
package com.obverel.mobile.android.external

enum class ConsentType(val typeString: String) {
    TCF_2("tcf2"),
    USP("usp"),
    IMPLIED("implied")
}
