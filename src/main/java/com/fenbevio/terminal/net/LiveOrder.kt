package com.fenbevio.terminal.net

/** Canlı sipariş kalemi */
data class LiveOrder(
    val ean: String,
    val code: String,
    val name: String,
    val price: Double?,
    val unit: String,
)
