/*
 * Pairs an optional maximum size with an optional seconds value; either may be null.
 */
package com.obverel.mobile.android.external

data class QueueDispatchConfig(val maxSize: Long?, val seconds: Long?)
