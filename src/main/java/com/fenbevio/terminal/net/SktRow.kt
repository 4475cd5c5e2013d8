package com.fenbevio.terminal.net

/** SKT baskı metni için ham satır. */
data class SktRow(
    val id: String,
    val group: String,
    val code: String,
    val name: String,
    val imageUrl: String?,
    val date: String,
)
