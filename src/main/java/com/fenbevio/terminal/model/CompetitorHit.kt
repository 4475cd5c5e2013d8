package com.fenbevio.terminal.model

/** Ürün ve market teklifleri. */
data class CompetitorHit(
    val name: String,
    val brand: String,
    val imageUrl: String?,
    val markets: List<MarketOffer>,
)
