/*
 * Creates a portal client and logs it in before handing it back.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.PortalClient

internal class SktConfirmSendClient(private val portal: PortalLogin) {
    fun run(): PortalClient { val client = PortalClient(); client.login(portal); return client }
}
