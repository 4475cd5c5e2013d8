package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.LiveBatch

/** Live batch lookup for the given products and query. */
internal suspend fun ProductViewModel.searchBatch(
    products: List<ProductHit>, q: String
): LiveBatch = live.apply(products, q)
