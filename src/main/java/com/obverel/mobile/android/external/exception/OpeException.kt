package com.obverel.mobile.android.external.exception

/**
 * Specific exception for the SDK. Errors may contain an error code or
 * another exception.
 */
class OpeException(val errorCode: Int?, val exception: Exception?) : Exception()
