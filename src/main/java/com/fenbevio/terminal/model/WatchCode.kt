package com.fenbevio.terminal.model

/**
 * Bir izleme kodu + izlendiği sırada görülen ürün verisi.
 */
data class WatchCode(
    val code: String,
    val addedAt: Long = System.currentTimeMillis(),
    val name: String = "",
    val price: Double? = null,
    val unit: String = "",
    val imageUrl: String? = null,
    val promoName: String? = null,
    val promoPrice: Double? = null,
    val promoStart: String? = null,
    val promoEnd: String? = null,
)
