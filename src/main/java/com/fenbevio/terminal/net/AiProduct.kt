package com.fenbevio.terminal.net

/** A product hit with its price, barcodes, evidence and status flags. */
data class AiProduct(
    val code: String,
    val name: String,
    val price: Double?,
    val unit: String,
    val imageUrl: String?,
    val barcodes: List<String>,
    val evidence: List<String>,
    val sizeMismatch: Boolean,
    val packMismatch: Boolean,
    val passive: Boolean,
    val discontinued: Boolean,
    val statusTag: String,
    val catalogUrl: String?,
)
