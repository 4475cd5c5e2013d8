package com.fenbevio.terminal.share

/**
 * Data class: equal only when code, name and imageUrl all match.
 */
data class MatrixProduct(
    /** Ürün kodu. */
    val code: String,
    val name: String,
    /** Ürün görseli; yoksa null. */
    val imageUrl: String?
)
