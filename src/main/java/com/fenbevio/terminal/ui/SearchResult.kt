/*
 * Runs one paged product search for the query and wraps the page or any thrown failure in a
 * Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.ProductPage

internal class SearchResult(
    private val model: ReportViewModel,
    private val query: String,
    private val page: Int,
) {

    suspend operator fun invoke(): Result<ProductPage> {
        return runCatching { model.api.search(query, page = page) }
    }
}
