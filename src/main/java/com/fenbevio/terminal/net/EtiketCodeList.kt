/*
 * Immutable value holding a count, a list of codes, and string-integer pairs.
 */
package com.fenbevio.terminal.net

data class EtiketCodeList(
    val count: Int,
    val codes: List<String>,
    val types: List<Pair<String, Int>>,
)
