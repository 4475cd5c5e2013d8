/*
 * Holds one page of competitor hits together with its paging counts.
 */
package com.fenbevio.terminal.model

data class CompetitorPage(
    val products: List<CompetitorHit>,
    val total: Int,
    val page: Int,
    val totalPages: Int,
    val sourceTotal: Int
)
