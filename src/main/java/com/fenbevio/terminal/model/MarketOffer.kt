package com.fenbevio.terminal.model

/**
 * Bir ürün için tek fiyat teklifi.
 */
data class MarketOffer(
    val name: String,
    val price: Double?,
)
