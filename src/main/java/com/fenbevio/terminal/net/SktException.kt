/*
 * Error carrying an HTTP status, the unknown and session flags, and an optional link.
 */
package com.fenbevio.terminal.net

class SktException(
    message: String,
    val status: Int,
    val unknown: Boolean = false,
    val session: Boolean = false,
    val whatsapp: String? = null
) : Exception(message)
