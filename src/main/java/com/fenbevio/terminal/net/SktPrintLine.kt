package com.fenbevio.terminal.net

/** SKT raf etiketi baskı satırı: ürün ve tarihleri. */
data class SktPrintLine(
    val code: String,
    val name: String,
    val dates: List<String>,
    val imageUrl: String? = null,
)
