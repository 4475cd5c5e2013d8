/*
 * Loads a store catalog through AddressApi on the IO dispatcher as soon as the view model is
 * created, and exposes one Ui state flow that search and page changes rewrite. reload stores the
 * result in the shared catalog field and either records a failure or passes control to
 * applyFilter. applyFilter matches the normalized query against each store's code and name, then
 * cuts the matches into twenty-row pages. pin looks up a map entry by store code and returns null
 * until a load has succeeded.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.net.AddressApi
import com.fenbevio.terminal.net.AddressCatalog
import com.fenbevio.terminal.net.AddressStore
import com.fenbevio.terminal.net.VerifiedPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddressViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Loading starts as true because init calls reload right away.
     */
    data class Ui(
        val query: String = "",
        val loading: Boolean = true,
        /** Yüklenemedi; hata mesajı [status] alanında gösterilir. */
        val failed: Boolean = false,
        val status: String = "Mağaza kodu veya adı yazarak arayın.",
        val page: Int = 1,
        val total: Int = 0,
        val totalPages: Int = 1,
        val rows: List<AddressStore> = emptyList(),
    )

    private val api = AddressApi()
    /**
     * Null until a load succeeds, and set back to null after any failed load; applyFilter and pin
     * both read it.
     */
    private var catalog: AddressCatalog? = null

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    init {
        reload()
    }

    fun setQuery(value: String) {
        // Goes back to page 1 so a new query opens on its first page of results.
        _ui.update { it.copy(query = value, page = 1) }
        applyFilter()
    }

    fun setPage(page: Int) {
        // Only the lower bound is set here; applyFilter clamps the upper bound once it knows how
        // many stores match.
        _ui.update { it.copy(page = page.coerceAtLeast(1)) }
        applyFilter()
    }

    fun pin(code: String): VerifiedPin? = catalog?.maps?.get(code)

    fun reload() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, failed = false, status = "Mağazalar yükleniyor…") }
            // runCatching catches any exception from load, so getOrNull below is null when loading
            // fails.
            val result = withContext(Dispatchers.IO) { runCatching { api.load() } }
            val loaded = result.getOrNull()
            if (loaded == null) {
                catalog = null
                _ui.update {
                    // Shows the exception message when it is not blank, otherwise a fixed fallback
                    // text.
                    it.copy(
                        loading = false,
                        failed = true,
                        status = result.exceptionOrNull()?.message?.takeIf { m -> m.isNotBlank() }
                            ?: "Mağazalar yüklenemedi. İnternet bağlantınızı kontrol edip sayfayı yenileyin.",
                        rows = emptyList(),
                        total = 0,
                        totalPages = 1,
                    )
                }
            } else {
                catalog = loaded
                _ui.update { it.copy(loading = false, failed = false) }
                // Applies whatever query and page were set while loading, since applyFilter did
                // nothing then.
                applyFilter()
            }
        }
    }

    private fun applyFilter() {
        // Before a catalog loads, query and page changes are stored but no rows are built.
        val cat = catalog ?: return
        val q = AddressApi.normalizeTr(_ui.value.query.trim())
        // An empty query shows no stores rather than the whole catalog.
        val filtered: List<AddressStore> = if (q.isEmpty()) {
            emptyList()
        } else {
            cat.stores.filter { s ->
                AddressApi.normalizeTr("${s.code} ${s.name}").contains(q)
            }
        }
        val hasQuery = _ui.value.query.trim().isNotEmpty()

        // Ceiling division, for example 41 matches gives (41 + 19) / 20 = 3 pages.
        val totalPages = (filtered.size + PAGE_SIZE - 1) / PAGE_SIZE
        val pages = totalPages.coerceAtLeast(1)
        // For example page 5 with 3 pages becomes page 3; no matches still gives one page.
        val page = _ui.value.page.coerceIn(1, pages)
        val from = (page - 1) * PAGE_SIZE
        // Only true when nothing matched: page 1 gives from 0 against an empty list.
        val rows = if (from >= filtered.size) emptyList()
        else filtered.subList(from, (from + PAGE_SIZE).coerceAtMost(filtered.size))

        val status = when {
            filtered.isNotEmpty() -> "${filtered.size} mağaza"
            hasQuery -> "Eşleşen mağaza bulunamadı."
            else -> "Mağaza kodu veya adı yazarak arayın."
        }

        _ui.update {
            it.copy(
                status = status,
                page = page,
                total = filtered.size,
                totalPages = pages,
                rows = rows,
            )
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
