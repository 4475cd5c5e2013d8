/*
 * Bundles one store's report for a date label: turnover as nullable strings, a sales label, its
 * product lines and a nullable download time.
 */
package com.fenbevio.terminal.model

data class StoreReport(
    val storeCode: String,
    val storeName: String,
    val dateLabel: String,
    val ciroKdvHaric: String?,      // turnover excl. VAT
    val ciroNet: String?,           // net turnover
    val salesLabel: String,
    val products: List<ReportProduct>,
    val downloadedAt: String?
)
