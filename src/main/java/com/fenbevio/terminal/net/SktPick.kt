package com.fenbevio.terminal.net

/**
 * Seçilen ürün ve ham SKT tarihleri.
 */
data class SktPick(
    val key: String,
    val code: String,
    val name: String,
    val imageUrl: String?,
    val dates: List<String>,
)
