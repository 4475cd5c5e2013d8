/*
 * Submits the picked item's code and portal date through the given client; any thrown error
 * reaches the caller.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.SktPick
import com.fenbevio.terminal.net.SktPortalResult

internal class SktConfirmSendResult(private val client: PortalClient, private val pick: SktPick, private val portalDate: String) {
    fun run(): SktPortalResult = client.gonderSkt(pick.code, portalDate)
}
