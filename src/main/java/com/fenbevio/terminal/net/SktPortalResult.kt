/*
 * Carries a confirmed flag and a message text.
 */
package com.fenbevio.terminal.net

data class SktPortalResult(val confirmed: Boolean, val message: String)
