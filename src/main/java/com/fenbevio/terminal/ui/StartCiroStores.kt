/*
 * Fetches turnover for the given stores one after another on the IO dispatcher, turning successes
 * into StoreCiro rows and failures into error lines. After each store the rows so far are
 * published to the UI state. At the end loading and the job are cleared and a summary status is
 * set.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.StoreRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Seçili mağazaların cirolarını sırayla al; mağaza bittikçe `ciros`'a ekle. Hata alan mağaza cirosuz kalır.
 */
internal suspend fun ReportViewModel.startCiroStores(stores: List<StoreRecord>, settings: AppSettings) {
    val results = ArrayList<ReportViewModel.StoreCiro>()
    val errors = ArrayList<String>()
        for ((index, store) in stores.withIndex()) {
            // For index 1 of 5 stores this reads "<name> · 2/5".
            val step = "${store.name} · ${index + 1}/${stores.size}"
            val result = withContext(Dispatchers.IO) { ciroForStore(settings, store, step, index, stores) }
            result.onSuccess {
                results += ReportViewModel.StoreCiro(
                    storeId = store.id,
                    storeName = it.storeName.ifBlank { store.name },
                    kdv = it.kdvHaric,
                    kdvli = it.kdvli,
                    musteri = it.musteri,
                    date = it.dateLabel,
                )
                pushJob("Ciro", step, "${results.last().storeName} cirosu alındı", "", index + 1, stores.size)
            }.onFailure {
                errors += "${store.name}: ${it.message ?: "ciro alınamadı"}"
                // A failed store does not advance progress, so the third of five failing reports
                // 2/5.
                pushJob("Ciro", step, errors.last(), "", index, stores.size)
            }
            // Her mağaza bitince listeyi yayınlar; sonuç ekranı teker teker dolar.
            _ui.update { s -> s.copy(ciros = results.toList()) }
        }
    // Error is null when nothing failed. Status shows the success count, or the first error when
    // there are no successes, or a generic message.
    _ui.update {
        it.copy(
            loading = false,
            ciros = results.toList(),
            job = null,
            error = errors.takeIf { list -> list.isNotEmpty() }?.joinToString("\n"),
            status = if (results.isNotEmpty()) "${results.size} mağaza cirosu alındı" else errors.firstOrNull() ?: "Ciro alınamadı",
        )
    }
}

/** Tek mağazanın cirosu, ilerlemesi iş durumuna yansır; hata Result olarak döner. */
internal suspend fun ReportViewModel.ciroForStore(
    settings: AppSettings,
    store: StoreRecord,
    step: String,
    index: Int,
    stores: List<StoreRecord>,
) = startCiroResult(this, settings, store, step, index, stores)
