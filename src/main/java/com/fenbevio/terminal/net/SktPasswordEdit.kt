/*
 * Pairs a password string with a flag saying whether it was typed.
 */
package com.fenbevio.terminal.net

data class SktPasswordEdit(val value: String, val typed: Boolean)
