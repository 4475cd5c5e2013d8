package com.fenbevio.terminal.model

/** Sayfalanmış ürün arama sonucu. */
data class ProductPage(
    val products: List<ProductHit>,
    val total: Int,
    val page: Int,
    val totalPages: Int,
)
