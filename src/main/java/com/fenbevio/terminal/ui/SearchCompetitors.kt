package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.CompetitorPage

/**
 * Competitor-only search; any failure is captured in the returned [Result].
 */
fun ProductViewModel.searchCompetitors(q: String, page: Int, scanned: Boolean): Result<CompetitorPage> =
    runCatching { api.competitors(q, page, scanned) }
