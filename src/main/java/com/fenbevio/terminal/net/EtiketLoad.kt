/*
 * Immutable value pairing the integer found with the string hint.
 */
package com.fenbevio.terminal.net

data class EtiketLoad(val found: Int, val hint: String)
