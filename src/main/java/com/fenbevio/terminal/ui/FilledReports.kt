package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.StoreReport
import okhttp3.OkHttpClient

/** Ekrandaki raporları rakip görselleriyle doldurur. */
internal fun ReportViewModel.filledReports(client: OkHttpClient): List<StoreReport> =
    withRakipImages(_ui.value.reports, client)
