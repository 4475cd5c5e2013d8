package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.ProductHit

/**
 * Canlı fiyat kaynağı üzerinden fiyatlı sonuç.
 */
data class LivePriced(
    val hit: ProductHit,
    val required: Boolean,
    val live: Boolean,
    val note: String?,
)
