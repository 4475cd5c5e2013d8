/*
 * Loads promoted products on an IO thread page by page, pushing each partial list and a page
 * counter into one state flow the screen observes, then settles a final state with a count label
 * or an error. The init block starts the first load, and the loading flag keeps runs from
 * overlapping.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.ProductApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Promosyonlu ürünleri sayfa sayfa yükler; her gelen sayfada liste ve etiket güncellenir.
 */
class PromoViewModel(app: Application) : AndroidViewModel(app) {

    data class Ui(
        val loading: Boolean = false,   // yükleme sürüyor
        val label: String = "",
        val hits: List<ProductHit> = emptyList(),
        val error: String? = null,
    )

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private val api = ProductApi()

    init { reload() }

    fun reload() {
        // Skips the call while a load runs, so two runs cannot interleave their page updates.
        if (_ui.value.loading) return
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, label = "Promosyonlar alınıyor…", error = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Each page replaces hits with the list it receives and shows a label like
                    // "Sayfa 2/5 alınıyor"; update is atomic, so calling it from the IO thread is
                    // sound.
                    api.loadPromotions { page, pages, items ->
                        // Sayfa sayfa büyüyen liste
                        _ui.update { state ->
                            state.copy(
                                hits = items,
                                label = "Sayfa $page/$pages alınıyor",
                            )
                        }
                    }
                }
            }
            _ui.update {
                // On failure the last partial list and its page label stay, and error carries the
                // exception message.
                val list = result.getOrNull() ?: it.hits
                it.copy(
                    loading = false,
                    hits = list,
                    label = result.getOrNull()?.let { l -> "${l.size} promosyonlu ürün" } ?: it.label,
                    error = result.exceptionOrNull()?.message,
                )
            }
        }
    }
}
