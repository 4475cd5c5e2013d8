package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.ProductPage

// ---- Search ---------------------------------------------------------------

/** Plain product search; any failure is captured in the returned [Result]. */
fun ProductViewModel.searchProducts(q: String, passive: Boolean, page: Int, scanned: Boolean): Result<ProductPage> =
    runCatching { api.search(q, passive, page, scanned) }
