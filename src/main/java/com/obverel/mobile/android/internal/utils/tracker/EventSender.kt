package com.obverel.mobile.android.internal.utils.tracker

import com.obverel.mobile.android.external.exception.OpeException

/**
 * An interface for sending [Event]s.
 */
interface EventSender {

    /**
     * Send single [event] to server.
     *
     * @param event Event that needs to be sent
     *
     * @exception OpeException OPE SDK Exception OPE UI.
     */
    @Throws(OpeException::class)
    fun sendEventSync(event: Event)
}
