package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.model.LabelItem
import com.fenbevio.terminal.model.LabelList
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.LiveQuery
import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.ProductApi
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EtiketViewModel(
    app: Application,
    private val files: LocalData,
    private val live: LiveQuery,
    private val api: ProductApi,
) : AndroidViewModel(app) {

    // The rendered label PDF bytes and its on-disk copy.
    private var labelPdf: ByteArray? = null
    private var labelPdfFile: File? = null

    // Generation counter of the split view; closing it bumps the counter.
    private var splitGen = 0
    private var splitJob: Job? = null
    private val portalSlot = AtomicReference<PortalClient?>(null)
    private val _ui = MutableStateFlow(Ui())

    /** Looks [code] up directly first, then by search; any failure counts as no result. */
    private fun findProducts(code: String): List<ProductHit> =
        runCatching { api.byCode(code) }.getOrNull()?.let { listOf(it) }
            ?: runCatching { api.search(code, nameSearch = true).products }.getOrDefault(emptyList())

    private suspend fun liveHit(hit: ProductHit, scanned: String? = null): ProductHit? {
        val priced = withContext(Dispatchers.IO) { live.priced(hit, scanned) }
        // When a live price is required but could not be fetched, the user is told and null is
        // returned, so the caller adds nothing.
        if (priced.required && !priced.live) { flash("bad", priced.note ?: "Canlı fiyat alınamadı"); return null }
        return priced.hit
    }

    /** Adds [hit] at the top of the open list unless it is already there. */
    private suspend fun addProduct(hit: ProductHit, labelPrice: Double?, success: String, sound: ScanCue) {
        val open = currentList() ?: return
        // A product named exactly "X", after trimming, is refused.
        if (hit.name.trim() == "X") { flash("bad", "Manav ürünü etiket listesine eklenmez"); return }
        val code = hit.code.stripLeadingZeros()
        if (code.isBlank()) { flash("bad", "Geçersiz ürün kodu"); return }
        // Codes are compared without leading zeros, so "00123" and "123" count as the same
        // product.
        if (open.items.any { it.code.stripLeadingZeros() == code }) {
            flash("warn", "Ürün zaten listede", ScanCue.ALREADY); return
        }
        // scannedAt always exceeds every existing item's value, so ordering holds even if the
        // clock stalls or goes back. If the newest is 1000 and the clock reads 1000, the item gets
        // 1001. scanNo is the highest plus one, and 1 on an empty list.
        val item = LabelItem(
            code = code, name = hit.name,
            barcode = hit.barcodes.firstOrNull()?.ifBlank { code } ?: code,
            qty = 1, imageUrl = hit.imageUrl?.takeIf { "/api/v1/images/" in it },
            price = hit.price, labelPrice = labelPrice,
            scannedAt = System.currentTimeMillis().let { if (it > (open.items.maxOfOrNull { x -> x.scannedAt } ?: 0L)) it else (open.items.maxOfOrNull { x -> x.scannedAt } ?: 0L) + 1 },
            scanNo = (open.items.maxOfOrNull { it.scanNo } ?: 0) + 1,
        )
        // The new item goes at the head of the open list. Other lists are reloaded from disk and
        // written back unchanged.
        val lists = files.loadLabels().map { if (it.id == open.id) it.copy(items = listOf(item) + it.items) else it }
        files.saveLabels(lists)
        _ui.update { it.copy(lists = lists, codeDraft = "", loading = false) }
        flash("ok", "✓ $success", sound)
    }

    fun remove(code: String) {
        val id = _ui.value.openId ?: return
        val lists = files.loadLabels().map { list ->
            if (list.id != id) list
            else list.copy(items = list.items.filterNot { it.code == code })
        }
        files.saveLabels(lists)
        _ui.update { it.copy(lists = lists) }
    }

    fun deleteList(id: String) {
        val lists = files.loadLabels().filterNot { it.id == id }
        files.saveLabels(lists)
        _ui.update { it.copy(lists = lists, openId = null) }
    }

    fun openRename() {
        val open = currentList() ?: return
        _ui.update { it.copy(renaming = true, nameDraft = open.title) }
    }
    fun setNameDraft(value: String) = _ui.update { it.copy(nameDraft = value) }
    fun dismissRename() = _ui.update { it.copy(renaming = false) }
    fun saveName() {
        val id = _ui.value.openId ?: return
        // A blank or all-space draft saves as "Liste".
        val title = _ui.value.nameDraft.trim().ifBlank { "Liste" }
        val lists = files.loadLabels().map { if (it.id == id) it.copy(title = title) else it }
        files.saveLabels(lists)
        _ui.update { it.copy(lists = lists, renaming = false) }
        flash("ok", "Liste kaydedildi")
    }

    // ── Split view ───────────────────────────────────────────────────────

    fun closeSplit() {
        // Invalidate and cancel any running split render.
        splitGen++
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        portalSlot.set(null)
        _ui.update {
            it.copy(
                splitOpen = false, pdfReady = false, pdfGenerating = false, pdfName = "", pdfPath = "",
                splitError = null, splitSending = false, splitCode = "", splitNote = "", splitResult = null,
            )
        }
    }
}
