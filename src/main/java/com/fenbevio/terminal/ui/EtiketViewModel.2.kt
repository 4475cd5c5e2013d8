package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.ProductApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EtiketViewModel(application: Application) : AndroidViewModel(application) {

    private val api = ProductApi()
    private val scanMutex = Mutex()
    private val _ui = MutableStateFlow(
        Ui(
            connected = false,
            baseUrl = "",
            lists = listOf(LabelList(LabelListStore.MAIN_ID, "Ana liste"))
        )
    )

    fun addHit(hit: ProductHit) {
        viewModelScope.launch {
            // The mutex serializes scans so two quick scans cannot interleave their list updates.
            scanMutex.withLock {
                _ui.update { it.copy(pickList = false) }
                // Leaving the launch here still releases the lock, since withLock unlocks on exit.
                val live = liveHit(hit) ?: return@launch
                addProduct(live, null, live.name.take(40).ifBlank { live.code }, ScanCue.OK)
            }
        }
    }

    private suspend fun lookup(raw: String, fromScale: Boolean, fromCamera: Boolean) {
        try {
            lookupBody(raw, fromScale, fromCamera)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            flash("bad", e.message?.take(120) ?: "Ürün aranamadı")
        }
    }

    private suspend fun lookupBody(raw: String, fromScale: Boolean, fromCamera: Boolean) {
        // Input under two characters, or with no open list, is ignored without sound or message.
        if (raw.length < 2 || _ui.value.openId == null) return
        if (currentList() == null) return
        if (!fromCamera) ScanSounds.play(getApplication(), ScanCue.SCAN)
        val scale = if (fromScale) ScaleLabel.parse(raw) else null
        if (scale != null) {
            // Terazi etiketi: etiketteki fiyat sistem fiyatıyla karşılaştırılır
            val productCode = stripLeadingZeros(scale.innerCode).ifBlank { scale.innerCode }
            _ui.update { it.copy(searching = true, note = Note("info", "Ürün aranıyor…")) }
            val found = withContext(Dispatchers.IO) {
                // A failed request is treated the same as a missing product.
                runCatching { api.lookup(productCode) }.getOrNull()
            }
            _ui.update { it.copy(searching = false) }
            if (found == null) {
                flash("bad", "Ürün yok: ${scale.innerCode}")
                return
            }
            val hit = liveHit(found, scale.innerCode) ?: return
            val system = hit.price
            if (system == null) {
                flash("bad", "Sistem fiyatı yok")
                return
            }
            if (ScaleLabel.pricesMatch(scale.labelPrice, system)) {
                flash("skip", "Fiyat güncel (${formatPrice(system)})", keepOpen = true)
                return
            }
            addProduct(
                hit = hit,
                labelPrice = scale.labelPrice,
                success = "Fiyat farklı ${formatPrice(scale.labelPrice)}→${formatPrice(system)}",
                sound = ScanCue.MISMATCH
            )
            return
        }
        _ui.update { it.copy(searching = true, note = Note("info", "Ürün aranıyor…")) }
        val hits = withContext(Dispatchers.IO) { findProducts(raw) }
        _ui.update { it.copy(searching = false) }
        when {
            hits.isEmpty() -> flash("bad", "Ürün bulunamadı")
            hits.size == 1 -> {
                val live = liveHit(hits.first(), raw) ?: return
                addProduct(live, null, live.name.take(40).ifBlank { live.code }, ScanCue.NONE)
            }
            else -> _ui.update {
                it.copy(pickList = true, query = raw,
                    note = Note("info", "${hits.size} sonuç. Listeden seçin."))
            }
        }
    }
}
