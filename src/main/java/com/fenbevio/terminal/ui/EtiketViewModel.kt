package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.net.LiveQuery
import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.ProductApi
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EtiketViewModel(app: Application) : AndroidViewModel(app) {

    private var clearJob: Job? = null
    private var labelPdf: ByteArray? = null
    private var labelPdfFile: File? = null
    private var splitGen = 0

    private val files = LocalData(app)
    private val settings = SettingsRepository(app)
    private val live = LiveQuery(app)
    private val api = ProductApi()

    /** Aynı anda yalnızca bir ürün aramasının çalışmasını sağlar. */
    private val scanMutex = Mutex()
    private val lastBurstCode = java.util.concurrent.atomic.AtomicReference("")
    private val lastBurstAt = java.util.concurrent.atomic.AtomicLong(0L)

    private val portalSlot = AtomicReference<PortalClient?>(null)
    private val portalMutex = Mutex()
    private val confirmCont = AtomicReference<CancellableContinuation<Boolean>?>(null)

    private val _ui = MutableStateFlow(Ui())
    private var splitJob: kotlinx.coroutines.Job? = null
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    init { refresh() }

    fun refresh() { _ui.update { it.copy(labels = files.loadLabels()) } }

    fun create() {
        val n = files.newList()
        // Reloads the labels first so the new list is included before it is opened.
        refresh()
        _ui.update { it.copy(openId = n.id, barcode = "") }
    }

    fun open(id: String) { _ui.update { it.copy(openId = id) } }

    fun setBarcode(v: String) { _ui.update { it.copy(barcode = v) } }

    fun openSearch() { _ui.update { it.copy(showSearch = true) } }

    fun closeSearch() { _ui.update { it.copy(showSearch = false) } }

    /** Taranan barkodu arar; aynı kod 1200 ms içinde tekrar gelirse yok sayılır. */
    fun onScanned(code: String) {
        val c = code.trim(); if (c.length < 2) return
        val now = System.currentTimeMillis()
        // The 1200 ms window is for scanner bursts. The timestamp is shared with manual entry, so
        // a typed code also suppresses the same scan for that long.
        if (c == lastBurstCode.get() && now - lastBurstAt.get() < 1200) return
        lastBurstCode.set(c); lastBurstAt.set(now)
        viewModelScope.launch { scanMutex.withLock { lookup(c, fromScale = true, fromCamera = true) } }
    }

    /** Elle girilen barkodu açık liste için arar; hata olursa kısa bir uyarı gösterir. */
    fun submitBarcode() {
        // Removes embedded line breaks as well as outer whitespace, e.g. " 869\r\n01 " becomes
        // "86901".
        val c = _ui.value.barcode.trim().replace("\n", "").replace("\r", "")
        if (c.length < 2 || _ui.value.openId == null) return

        val now = System.currentTimeMillis()
        // Manual entry uses a shorter 400 ms window. It reads the same last code and time as the
        // scanner, so a just-scanned code typed again is dropped.
        if (c == lastBurstCode.get() && now - lastBurstAt.get() < 400) return
        lastBurstCode.set(c); lastBurstAt.set(now)
        // The field is cleared before the lookup runs, so it empties even if the lookup fails.
        _ui.update { it.copy(barcode = "") }

        viewModelScope.launch {
            try { scanMutex.withLock { lookup(c, fromScale = true, fromCamera = false) } }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Long error text is cut to 120 characters; a null message uses the fixed text.
                flash("bad", e.message?.take(120) ?: "Ürün aranamadı")
            }
        }
    }

}
