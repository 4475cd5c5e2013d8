/*
 * One listed entry with a key, code, name, optional image, and its SktRow list.
 */
package com.fenbevio.terminal.net

data class SktListed(val key: String, val code: String, val name: String, val imageUrl: String?, val rows: List<SktRow>)
