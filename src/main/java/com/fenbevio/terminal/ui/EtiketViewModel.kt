/*
 * Keeps the state of the label-list screen and its portal label workflows as one immutable Ui
 * snapshot in a StateFlow, and every action replaces that snapshot through update. Scanned and
 * typed codes share a debounce and a mutex. lookupBody then resolves the product, liveHit gets its
 * live price, and addProduct prepends the item to the open list and saves it through LocalData.
 * The split, fetch, print, send and transfer actions each bump splitGen, cancel splitJob and
 * capture the new generation. They write results only while that generation is still current, so
 * the newest action wins. A pending confirmation dialog is a suspended continuation in
 * confirmCont, which answerConfirm resumes with the user's answer.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.LabelItem
import com.fenbevio.terminal.model.LabelList
import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.EtiketAyirResult
import com.fenbevio.terminal.net.LiveQuery
import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.ProductApi
import com.fenbevio.terminal.net.friendlyPortalError
import com.fenbevio.terminal.net.isPdfPayload
import java.io.File
import java.sql.DriverManager
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EtiketViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Timer that clears the current note. flash cancels it before starting a new one, so an older
     * timer cannot wipe a newer note early.
     */
    private var clearJob: Job? = null
    // The rendered label PDF bytes and its on-disk copy.
    private var labelPdf: ByteArray? = null
    // Share için son üretilen etiket PDF’i
    var labelPdfFile: File? = null
    /** Bolme/aktarma yarisi icin nesil: yeni bir akis baslatilinca eskisi gecersiz sayilir. */
    internal var splitGen = 0

    /**
     * Every change to the lists goes through this store. The mutating methods reload from it
     * instead of trusting Ui.lists.
     */
    private val files = LocalData(app)
    private val settings = SettingsRepository(app)
    private val live = LiveQuery(app)
    private val api = ProductApi()

    /** Aynı anda yalnızca bir ürün aramasının çalışmasını sağlar. */
    private val scanMutex = Mutex()
    /**
     * Last accepted code and its time, shared by onScanned (1200 ms window) and submitBarcode (400
     * ms window). Both are updated only when a code is accepted, so the window counts from the
     * last accepted entry. Example: the same code typed at 0, 300 and 500 ms is taken at 0,
     * dropped at 300 and taken again at 500.
     */
    private val lastBurstCode = AtomicReference("")
    private val lastBurstAt = AtomicLong(0L)

    // Portal oturumu: erisilebilir oldugu surece tekrar login'e gerek yok.
    internal val portalSlot = AtomicReference<PortalClient?>(null)
    internal val portalMutex = Mutex()
    /** Bekleyen onay diyalogunun devam noktasi (tek slot; AtomicReference ile korumali). */
    internal val confirmCont = AtomicReference<CancellableContinuation<Boolean>?>(null)

    /**
     * Internal so other code in the module can write state; ui is the read-only view that the
     * screen collects.
     */
    internal val _ui = MutableStateFlow(Ui())
    private var splitJob: Job? = null
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /**
     * Runs inside the constructor, so the lists are already loaded before anything can collect ui.
     */
    init { refresh() }

    /**
     * Replaces only lists. openId stays as it is, so if the open list is deleted elsewhere,
     * currentList simply returns null.
     */
    fun refresh() { _ui.update { it.copy(lists = files.loadLabels()) } }

    fun create() {
        val created = files.newList()
        // refresh runs before openId is set, so the new list is already in lists when currentList
        // looks it up.
        refresh()
        _ui.update { it.copy(openId = created.id, barcode = "") }
    }

    fun open(id: String) { _ui.update { it.copy(openId = id) } }

    fun setBarcode(v: String) { _ui.update { it.copy(barcode = v) } }

    fun openSearch() { _ui.update { it.copy(showSearch = true) } }

    fun closeSearch() { _ui.update { it.copy(showSearch = false) } }

    /** Taranan barkodu arar; aynı kod 1200 ms içinde tekrar gelirse yok sayılır. */
    fun onScanned(code: String) {
        // Codes shorter than two characters after trimming are ignored.
        val c = code.trim(); if (c.length < 2) return
        val now = System.currentTimeMillis()
        // Only a repeat of the same code inside the window is dropped. Example: the same code read
        // again 800 ms later is ignored, while a different code is handled at once.
        if (c == lastBurstCode.get() && now - lastBurstAt.get() < 1200) return
        lastBurstCode.set(c); lastBurstAt.set(now)
        // Camera scans are also tried as scale labels, and lookupBody skips the SCAN sound for
        // them. The mutex queues overlapping scans so items are added one at a time.
        viewModelScope.launch { scanMutex.withLock { lookup(c, fromScale = true, fromCamera = true) } }
    }

    /** Elle girilen barkodu açık liste için arar; hata olursa kısa bir uyarı gösterir. */
    fun submitBarcode() {
        // Carriage returns and line feeds anywhere in the text are removed, not only those at the
        // ends.
        val c = _ui.value.barcode.trim().replace("\n", "").replace("\r", "")
        // Without an open list the text stays in the field, because barcode is cleared only after
        // this check.
        if (c.length < 2 || _ui.value.openId == null) return

        val now = System.currentTimeMillis()
        if (c == lastBurstCode.get() && now - lastBurstAt.get() < 400) return
        lastBurstCode.set(c); lastBurstAt.set(now)
        // The field is cleared before the lookup starts, so the next code can be typed while it
        // runs.
        _ui.update { it.copy(barcode = "") }

        viewModelScope.launch {
            try { scanMutex.withLock { lookup(c, fromScale = true, fromCamera = false) } }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                flash("bad", e.message?.take(120) ?: "Ürün aranamadı")
            }
        }
    }

    fun addHit(hit: ProductHit) {
        viewModelScope.launch {
            scanMutex.withLock {
                // The search panel closes first, even when the price check below then rejects the
                // hit.
                _ui.update { it.copy(showSearch = false) }
                // Leaves the lock and the coroutine when a live price was required but not
                // obtained; liveHit has already shown the note.
                val live = liveHit(hit) ?: return@launch
                // The note shows the product name cut to 40 characters, or the code when the name
                // is blank, and ScanCue.OK plays the success sound.
                addProduct(live, null, live.name.take(40).ifBlank { live.code }, ScanCue.OK)
            }
        }
    }

    /**
     * Turns any failure inside lookupBody into a short "bad" note of at most 120 characters, while
     * cancellation still propagates.
     */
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
        // Repeats the open-list check because onScanned does not make it. With no open list, or an
        // openId that matches no list in Ui, nothing happens.
        if (raw.length < 2 || _ui.value.openId == null) return
        if (currentList() == null) return
        // Typed entries play the SCAN cue at once; camera scans skip it.
        if (!fromCamera) ScanSounds.play(getApplication(), ScanCue.SCAN)
        // ScaleLabel.parse decides which path runs. A null result falls through to the plain
        // lookup further down.
        val scale = if (fromScale) ScaleLabel.parse(raw) else null
        if (scale != null) {
            // Terazi etiketi: etiketteki fiyat sistem fiyatıyla karşılaştırılır
            val productCode = stripLeadingZeros(scale.innerCode).ifBlank { scale.innerCode }
            _ui.update { it.copy(searching = true, note = Note("info", "Ürün aranıyor…")) }
            val found = withContext(Dispatchers.IO) {
                // Any lookup failure is treated the same as not found.
                runCatching { api.lookup(productCode) }.getOrNull()
            }
            _ui.update { it.copy(searching = false) }
            if (found == null) {
                flash("bad", "Ürün yok: ${scale.innerCode}")
                return
            }
            // The scanned inner code is passed on with the hit for the live price query.
            val hit = liveHit(found, scale.innerCode) ?: return
            val system = hit.price
            if (system == null) {
                flash("bad", "Sistem fiyatı yok")
                return
            }
            // A matching price means the printed label is current, so nothing is added. The "skip"
            // note plays no sound, because flash maps that kind to none.
            if (ScaleLabel.pricesMatch(scale.labelPrice, system)) {
                flash("skip", "Fiyat güncel (${formatPrice(system)})")
                return
            }
            // Only scale labels with a different price are added, keeping the printed price as
            // labelPrice next to the system price. Example: label 12.5 against system 13.9 gives
            // "Fiyat farklı 12.50→13.90".
            addProduct(
                hit = hit,
                labelPrice = scale.labelPrice,
                success = "Fiyat farklı ${formatPrice(scale.labelPrice)}→${formatPrice(system)}",
                sound = ScanCue.MISMATCH
            )
            return
        }
        _ui.update { it.copy(searching = true, note = Note("info", "Ürün aranıyor…")) }
        // findProducts makes blocking calls, so it runs on the IO dispatcher.
        val hits = withContext(Dispatchers.IO) { findProducts(raw) }
        _ui.update { it.copy(searching = false) }
        when {
            hits.isEmpty() -> flash("bad", "Ürün bulunamadı")
            hits.size == 1 -> {
                // A single hit is added directly, with ScanCue.NONE so no success sound plays. It
                // is dropped if the live price check fails.
                val live = liveHit(hits.first(), raw) ?: return
                addProduct(live, null, live.name.take(40).ifBlank { live.code }, ScanCue.NONE)
            }
            else -> _ui.update {
                it.copy(showSearch = true, query = raw,
                    note = Note("info", "${hits.size} sonuç. Listeden seçin."))
            }
        }
    }

    /** Looks [code] up directly first, then by search; any failure counts as no result. */
    private fun findProducts(code: String): List<ProductHit> =
        runCatching { api.byCode(code) }.getOrNull()?.let { listOf(it) }
            ?: runCatching { api.search(code).products }.getOrDefault(emptyList())

    /**
     * Asks LiveQuery.priced for a price. It returns null and shows a note only when a live price
     * is required but was not obtained; otherwise it returns priced.hit, whose price need not be
     * live.
     */
    private suspend fun liveHit(hit: ProductHit, scanned: String? = null): ProductHit? {
        val priced = withContext(Dispatchers.IO) { live.priced(hit, scanned) }
        if (priced.required && !priced.live) { flash("bad", priced.note ?: "Canlı fiyat alınamadı"); return null }
        return priced.hit
    }

    /** Adds [hit] at the top of the open list unless it is already there. */
    private suspend fun addProduct(hit: ProductHit, labelPrice: Double?, success: String, sound: ScanCue) {
        // The open list is read from Ui here, but the write below reloads all lists from files.
        val open = currentList() ?: return
        // A hit whose trimmed name is exactly "X" is refused with its own note.
        if (hit.name.trim() == "X") { flash("bad", "Manav ürünü etiket listesine eklenmez"); return }
        // Codes are stored after stripLeadingZeros, and the duplicate check compares the same way.
        // Codes that differ only in what it removes therefore count as the same product.
        val code = stripLeadingZeros(hit.code)
        if (code.isBlank()) { flash("bad", "Geçersiz ürün kodu"); return }
        if (open.items.any { stripLeadingZeros(it.code) == code }) {
            flash("warn", "Ürün zaten listede", ScanCue.ALREADY); return
        }
        // barcode is the hit's first barcode, or the code when there is none or it is blank.
        // imageUrl is kept only when it contains the images API path. scannedAt is forced above
        // every existing value: a max of 5000 with now 5000 gives 5001. scanNo is the max plus
        // one, so items 1, 2, 3 give 4 and an empty list gives 1.
        val item = LabelItem(
            code = code, name = hit.name,
            barcode = hit.barcodes.firstOrNull()?.ifBlank { code } ?: code,
            qty = 1, imageUrl = hit.imageUrl?.takeIf { "/api/v1/images/" in it },
            systemPrice = hit.price, labelPrice = labelPrice,
            scannedAt = System.currentTimeMillis().let { if (it > (open.items.maxOfOrNull { x -> x.scannedAt } ?: 0L)) it else (open.items.maxOfOrNull { x -> x.scannedAt } ?: 0L) + 1 },
            scanNo = (open.items.maxOfOrNull { it.scanNo } ?: 0) + 1,
        )
        // The item is prepended, so the newest scan comes first in items.
        val lists = files.loadLabels().map { if (it.id == open.id) it.copy(items = listOf(item) + it.items) else it }
        files.saveLabels(lists)
        // Ui takes the saved lists directly, so no separate refresh call is needed.
        _ui.update { it.copy(lists = lists, barcode = "", searching = false) }
        flash("ok", "✓ $success", sound)
    }

    fun remove(code: String) {
        // Matches stored codes exactly, and addProduct stores them after stripLeadingZeros. With
        // no open list nothing happens.
        val id = _ui.value.openId ?: return
        val lists = files.loadLabels().map { list ->
            if (list.id != id) list
            else list.copy(items = list.items.filterNot { it.code == code })
        }
        files.saveLabels(lists)
        _ui.update { it.copy(lists = lists) }
    }

    fun deleteList(id: String) {
        // openId is reset to null after any delete, whichever list it was.
        val lists = files.loadLabels().filterNot { it.id == id }
        files.saveLabels(lists)
        _ui.update { it.copy(lists = lists, openId = null) }
    }

    fun openRename() {
        // The draft starts from the current title. Without an open list the dialog does not open.
        val open = currentList() ?: return
        _ui.update { it.copy(renaming = true, nameDraft = open.title) }
    }
    fun setNameDraft(value: String) = _ui.update { it.copy(nameDraft = value) }
    fun dismissRename() = _ui.update { it.copy(renaming = false) }
    fun saveName() {
        val id = _ui.value.openId ?: return
        // A blank or whitespace-only name is saved as "Liste".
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
        // Only the references are dropped; the share file on disk stays in place.
        labelPdf = null
        labelPdfFile = null
        // Clearing the slot drops the cached portal session, so the next portalClient call logs in
        // again.
        portalSlot.set(null)
        // Hides the split panel and drops the previous result, the error and the ready flag.
        _ui.update {
            it.copy(
                splitVisible = false, pdfReady = false,
                errorText = "", splitResult = null,
            )
        }
    }

    // Loads the label list, fetches its PDF from the portal and splits it in the background.
    // A newer call bumps splitGen, so results of an older run are dropped.
    fun separate(listId: String) {
        // The busy flag, not the job, is what keeps a second operation from starting.
        if (_ui.value.busy) return
        splitGen++
        val gen = splitGen
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        // Unlike the other fetch actions, separate also clears the cached portal session.
        portalSlot.set(null)
        splitJob = viewModelScope.launch {
            // The list is read from storage by id, not from Ui. An unknown id ends with "Liste
            // yok" before the panel opens.
            val list = files.loadLabels().firstOrNull { it.id == listId }
            if (list == null) {
                flash("bad", "Liste yok")
                return@launch
            }
            // productCodes returns the codes in scan order, without blanks or repeats. A list
            // whose codes are all blank ends here.
            val codes = productCodes(list)
            if (codes.isEmpty()) {
                flash("bad", "Ayrılacak ürün kodu yok")
                return@launch
            }
            _ui.update {
                it.copy(
                    busy = true,
                    splitVisible = true,
                    status = "Giriş yapılıyor",
                    errorText = "",
                    splitResult = null,
                    pdfReady = false,
                    printError = "",
                )
            }
            var keptPdf = false
            try {
                val portal = settings.current().portal
                // Both store user and password must be set. Otherwise check throws, and failText
                // turns its message into errorText.
                check(portal.magazaKodu.isNotBlank() && portal.sifre.isNotBlank()) {
                    "Ayarlardan portal kullanıcı ve şifresini kaydedin."
                }
                // storeCode resolves werks through its fallback chain, and the result may be
                // blank. fetchPdf receives it as it is.
                val werks = storeCode()
                val pdf = withContext(Dispatchers.IO) {
                    fetchPdf(portal, gen, werks, list, codes)
                }
                // A newer action started during the download, so this run stops silently and
                // leaves Ui to that action.
                if (gen != splitGen) return@launch
                // The bytes are checked before they are kept or parsed.
                if (pdf.isEmpty() || !isPdfPayload(pdf)) error("PDF boş")
                labelPdf = pdf
                // The share copy is written only when no existing file is referenced. A failed
                // write leaves labelPdfFile null without failing the split.
                if (labelPdfFile?.exists() != true) {
                    labelPdfFile = runCatching { writeSharePdf(pdf, "etiket-kucuk.pdf") }.getOrNull()
                }
                // From here on, a failure still reports pdfReady = true, so the downloaded PDF can
                // still be shared.
                keptPdf = true
                _ui.update { it.copy(status = "Ayrılıyor", errorText = "", pdfReady = true) }
                val parsed = withContext(Dispatchers.IO) { parseEtiketPdf(pdf) }
                if (gen != splitGen) return@launch
                // The result counts as empty only when labels, both colour code lists and both
                // counts are all empty or zero. Example: a PDF with only manavCount 2 is still
                // shown as a result.
                val empty = parsed.labels.isEmpty() &&
                    parsed.yellow.codes.isEmpty() &&
                    parsed.orange.codes.isEmpty() &&
                    parsed.manavCount == 0 &&
                    parsed.zeroCount == 0
                if (empty) {
                    _ui.update {
                        it.copy(
                            busy = false,
                            status = "",
                            errorText = "PDF alındı ama etiket çıkmadı",
                            splitResult = null,
                            pdfReady = true,
                        )
                    }
                    return@launch
                }
                _ui.update {
                    it.copy(busy = false, status = "", errorText = "", splitResult = parsed, pdfReady = true)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a cancelled run never writes an error over a newer
                // action's state.
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                // labelPdf is dropped only when the failure came before a valid PDF arrived.
                if (!keptPdf) labelPdf = null
                _ui.update {
                    it.copy(busy = false, status = "", errorText = failText(e), pdfReady = keptPdf)
                }
            }
        }
    }

    fun fetchFromTerminal() {
        if (_ui.value.busy) return
        // Increments and captures the generation in one step, the same as splitGen++ followed by
        // reading it.
        val gen = ++splitGen
        // Unlike separate, this action leaves portalSlot as it is.
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        splitJob = viewModelScope.launch {
            // splitFromErtesiGun = false marks the PDF as not coming from the next-day list.
            // printShown later reads this flag as its manuel value.
            _ui.update {
                it.copy(
                    busy = true,
                    status = "Temizleniyor",
                    errorText = "",
                    pdfReady = false,
                    splitFromErtesiGun = false
                )
            }
            // Becomes true only once a valid PDF arrives. A later failure in finishParsed then
            // keeps labelPdf and reports pdfReady = true.
            var keepPdfFile = false
            try {
                val portal = settings.current().portal
                check(portal.magazaKodu.isNotBlank() && portal.sifre.isNotBlank()) { "Ayarlardan portal kullanıcı ve şifresini kaydedin." }
                val pdf = withContext(Dispatchers.IO) {
                    fetchFromTerminalPdf(portal, gen)
                }
                // A newer fetch has started meanwhile; its result wins.
                if (gen != splitGen) return@launch
                // check throws "PDF gelmedi" for empty or non-PDF bytes. keepPdfFile is still
                // false at that point, so labelPdf stays null.
                check(pdf.isNotEmpty() && isPdfPayload(pdf)) { "PDF gelmedi" }
                keepPdfFile = true
                // finishParsed stores labelPdf, parses the bytes with this file name and sets the
                // final Ui. Its failures land in the catch below.
                finishParsed(gen, pdf, "terminal-etiket.pdf")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                if (!keepPdfFile) labelPdf = null
                _ui.update { it.copy(busy = false, status = "", errorText = failText(e), pdfReady = keepPdfFile) }
            }
        }
    }

    fun fetchErtesiGun() {
        if (_ui.value.busy) return
        // Follows the same steps as fetchFromTerminal, but sets splitFromErtesiGun, so a later
        // printShown passes manuel = true.
        val gen = ++splitGen
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        splitJob = viewModelScope.launch {
            _ui.update {
                it.copy(
                    busy = true,
                    status = "Ertesi gün etiketleri alınıyor",
                    errorText = "",
                    pdfReady = false,
                    splitFromErtesiGun = true
                )
            }
            var keepPdfFile = false
            try {
                val portal = settings.current().portal
                check(portal.magazaKodu.isNotBlank() && portal.sifre.isNotBlank()) { "Ayarlardan portal kullanıcı ve şifresini kaydedin." }
                val pdf = withContext(Dispatchers.IO) {
                    fetchErtesiGunPdf(portal, gen)
                }
                // A newer fetch has started meanwhile; its result wins.
                if (gen != splitGen) return@launch
                check(pdf.isNotEmpty() && isPdfPayload(pdf)) { "PDF gelmedi" }
                keepPdfFile = true
                finishParsed(gen, pdf, "ertesi-gun-etiket.pdf")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                if (!keepPdfFile) labelPdf = null
                _ui.update { it.copy(busy = false, status = "", errorText = failText(e), pdfReady = keepPdfFile) }
            }
        }
    }

    /**
     * Secilen fiyat degisikliklerinin PDF'ini portal bilgileriyle indirir ve etiket olarak isler.
     */
    fun fetchFiyatDegisiklik(selectedValue: String) {
        // Same guard and generation steps as the other fetches. selectedValue goes unchanged to
        // fetchFiyatDegisiklikPdf.
        if (_ui.value.busy) return
        splitGen++
        val gen = splitGen
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        splitJob = viewModelScope.launch {
            _ui.update {
                it.copy(
                    busy = true,
                    status = "Fiyat değişiklikleri getiriliyor",
                    errorText = "",
                    pdfReady = false,
                )
            }
            var keptPdf = false
            try {
                val portal = settings.current().portal
                // Same credential rule as in separate, written as an explicit throw.
                if (portal.magazaKodu.isBlank() || portal.sifre.isBlank()) {
                    throw IllegalStateException("Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                }
                val pdf =
                    withContext(Dispatchers.IO) {
                        fetchFiyatDegisiklikPdf(portal, gen, selectedValue)
                    }
                if (gen != splitGen) return@launch
                // Empty or non-PDF bytes fail with "PDF gelmedi" while keptPdf is still false.
                if (pdf.isEmpty() || !isPdfPayload(pdf)) throw IllegalStateException("PDF gelmedi")
                // Marks that a valid PDF arrived; if finishParsed then fails, the error path keeps
                // labelPdf and sets pdfReady.
                keptPdf = true
                finishParsed(
                    gen,
                    pdf,
                    "fiyat-degisikligi.pdf",
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                // Before a valid PDF arrived, labelPdf is dropped and pdfReady goes back to false.
                if (!keptPdf) labelPdf = null
                _ui.update {
                    it.copy(
                        busy = false,
                        status = "",
                        errorText = failText(e),
                        pdfReady = keptPdf,
                    )
                }
            }
        }
    }

    /**
     * Onay diyalogunu ekranda gostermeyi ister ve kullanicinin cevabini bekler (Evet -> true).
     * Devam noktasi ana thread'de kaydedilir; cevapta atomik olarak tuketilir.
     */
    internal suspend fun awaitConfirm(title: String, message: String, acceptLabel: String): Boolean =
        withContext(Dispatchers.Main.immediate) {
            // Runs on Main.immediate, so storing the continuation and showing the dialog happen on
            // the main thread, without a redispatch when already there.
            suspendCancellableCoroutine { cont ->
                confirmCont.set(cont)
                // The slot holds a single continuation. A later awaitConfirm replaces it, so
                // answerConfirm resumes only the newest wait.
                _ui.update { it.copy(confirm = ConfirmAsk(title, message, acceptLabel)) }
                // Iptal edilirse hala bekleyen onay temizlenir.
                cont.invokeOnCancellation {
                    // compareAndSet clears the dialog only if this continuation is still the
                    // pending one, so cancelling an older wait leaves a newer dialog open.
                    if (confirmCont.compareAndSet(cont, null)) {
                        _ui.update { state -> state.copy(confirm = null) }
                    }
                }
            }
        }

    /** Bekleyen onay diyalogunu cevaplar. */
    fun answerConfirm(accepted: Boolean) {
        // getAndSet empties the slot, so a double tap answers only once and the second call
        // returns here.
        val cont = confirmCont.getAndSet(null) ?: return
        _ui.update { it.copy(confirm = null) }
        // A continuation that was cancelled in the meantime is not resumed.
        if (cont.isActive) cont.resume(accepted)
    }

    /**
     * Kasaya fiyat aktarir; donen mesaj durum satirinda gosterilir, kullanici reddederse durum temizlenir.
     */
    fun kasayaFiyatAktar() {
        // Same busy guard and generation steps as the fetch actions.
        if (_ui.value.busy) return
        splitGen++; val gen = splitGen
        splitJob?.cancel()
        labelPdf = null; labelPdfFile = null
        splitJob = viewModelScope.launch {
            _ui.update {
                it.copy(
                    busy = true, status = "Fiyat kodları alınıyor", errorText = "", pdfReady = false,
                )
            }
            try {
                val portal = settings.current().portal
                if (portal.magazaKodu.isBlank() || portal.sifre.isBlank()) throw IllegalStateException("Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                // A boolean holder lets the IO call report that the user declined; only the
                // text comes back as the return value.
                val declined = AtomicBoolean()
                // kasayaFiyatMesaji runs on IO with the captured generation, and its returned text
                // becomes the status line.
                val text = withContext(Dispatchers.IO) { kasayaFiyatMesaji(portal, gen, declined) }
                if (gen != splitGen) return@launch
                // A refusal ends quietly: busy is cleared, and status and error stay empty.
                if (declined.get()) { _ui.update { it.copy(busy = false, status = "", errorText = "") }; return@launch }
                _ui.update { it.copy(busy = false, status = text, errorText = "") }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (gen != splitGen) return@launch
                _ui.update { it.copy(busy = false, status = "", errorText = failText(e)) }
            }
        }
    }

    internal fun portalClient(portal: PortalLogin, gen: Int, resumeStatus: String): PortalClient {
        // A cached client is reused only while etiketReachable() returns true. Otherwise a new
        // client logs in, with login called synchronously on the calling thread.
        portalSlot.get()?.let { if (it.etiketReachable()) return it }
        // Status lines are written only while gen is current, so a stale run that is logging in
        // does not overwrite a newer action's status.
        if (gen == splitGen) _ui.update { it.copy(status = "Giriş yapılıyor") }
        val client = PortalClient().also { it.login(portal) }
        // The new client is stored in the slot even when gen has gone stale.
        portalSlot.set(client)
        // resumeStatus puts back the step label the caller was showing before the login.
        if (gen == splitGen) _ui.update { it.copy(status = resumeStatus) }
        return client
    }

    /**
     * Shared ending of the fetch actions and onPickImage: it stores the PDF, marks it ready,
     * parses it on IO, then publishes either the result or the empty message. It returns quietly
     * whenever gen is stale, and unlike separate it writes no share copy.
     */
    private suspend fun finishParsed(gen: Int, pdf: ByteArray, fileName: String) {
        if (gen != splitGen) return
        labelPdf = pdf
        _ui.update { it.copy(status = "Ayrılıyor", errorText = "", pdfReady = true) }

        val r = withContext(Dispatchers.IO) {
            parseEtiket(pdf, fileName)
        }
        if (gen != splitGen) return

        // Same emptiness rule as in separate.
        val empty = r.labels.isEmpty() && r.yellow.codes.isEmpty() &&
            r.orange.codes.isEmpty() && r.manavCount == 0 && r.zeroCount == 0
        if (empty) {
            _ui.update {
                it.copy(
                    busy = false, status = "", errorText = "PDF alındı ama etiket çıkmadı",
                    splitResult = null, pdfReady = true
                )
            }
            return
        }
        _ui.update { it.copy(busy = false, status = "", errorText = "", splitResult = r, pdfReady = true) }
    }

    /** Sari (true) veya turuncu (false) kodlari portala gonderir. */
    fun sendColor(yellow: Boolean) {
        // Without a split result there are no colour codes, so the error is shown and no send
        // starts.
        val r = _ui.value.splitResult ?: run {
            _ui.update { it.copy(status = "", errorText = "Önce etiketleri ayırın") }
            return
        }
        // yellow picks r.yellow.codes and anything else r.orange.codes. The matching empty message
        // goes on to sendShown.
        val codes = if (yellow) r.yellow.codes else r.orange.codes
        sendShown(codes, if (yellow) "Sarı kod yok" else "Turuncu kod yok")
    }

    /** Ekranda gorulen kodlari portala gonderir. */
    fun sendShown(codes: List<String>, emptyMessage: String) {
        if (_ui.value.busy) return
        // Bastaki sifirlar atilir (tamami sifirsa kirpilmis hali kalir); bos kalanlar elenir, tekrarlar cikarilir.
        val clean = normalizeShownCodes(codes)
            .map { stripLeadingZeros(it).ifBlank { it.trim() } }
            .filter { it.isNotBlank() }
            .distinct()
        // Example: codes ["  ", ""] leave nothing, so emptyMessage is shown and no job starts.
        if (clean.isEmpty()) {
            _ui.update { it.copy(status = "", errorText = emptyMessage) }
            return
        }

        // busy is set before the launch, so a second tap in between is turned away by the guard
        // above.
        _ui.update {
            it.copy(busy = true, errorText = "", status = "Portala gönderiliyor")
        }
        // Bumping the generation also makes any running split or fetch drop its result.
        splitGen++
        val gen = splitGen
        splitJob?.cancel()
        splitJob = viewModelScope.launch {
            try {
                val werks = storeCode()
                // Only the store code is required here; portal user and password are not checked.
                if (werks.isBlank()) {
                    throw IllegalStateException("Mağaza kodu yok. Ayarlardan mağaza kodunu kaydedin.")
                }
                // outcome.sent decides whether the message goes to status or to errorText.
                val outcome = withContext(Dispatchers.IO) { sendShownOutcome(werks, clean) }
                if (gen != splitGen) return@launch
                if (outcome.sent) {
                    _ui.update { it.copy(busy = false, status = outcome.message, errorText = "") }
                } else {
                    _ui.update { it.copy(busy = false, status = "", errorText = outcome.message) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                // Uses portalError, which shows the first non-blank message in the cause chain,
                // rather than failText.
                _ui.update { it.copy(busy = false, status = "", errorText = portalError(e)) }
            }
        }
    }

    fun printShown(
        context: Context,
        codes: List<String>,
        size: String,
        fault: String,
        emptyMessage: String,
    ) {
        if (_ui.value.busy) return
        // Read before the launch, so the print uses the source of the PDF that was shown when the
        // user tapped.
        val manuel = _ui.value.splitFromErtesiGun
        // Codes are only trimmed and de-duplicated; unlike sendShown, leading zeros are kept.
        val clean = normalizeShownCodes(codes)
        // Example: fault "manav" gives "O" whatever size is; size " b " gives "B"; size "X" or
        // blank gives "K".
        val selected = when {
            fault == "manav" -> "O"
            size.trim().uppercase() == "O" -> "O"
            size.trim().uppercase() == "B" -> "B"
            else -> "K"
        }
        when {
            // An empty selection puts emptyMessage in printError and records fault with it,
            // without starting a job.
            clean.isEmpty() -> _ui.update {
                it.copy(
                    status = "",
                    printError = emptyMessage,
                    printFault = fault,
                )
            }
            else -> {
                _ui.update {
                    it.copy(
                        busy = true,
                        status = "Temizleniyor",
                        printError = "",
                        printFault = fault,
                    )
                }
                splitGen++
                val gen = splitGen
                splitJob?.cancel()
                splitJob = viewModelScope.launch {
                    try {
                        val portal = settings.current().portal
                        if (portal.magazaKodu.isBlank() || portal.sifre.isBlank()) {
                            throw IllegalStateException("Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                        }
                        val declined = AtomicBoolean()
                        val bytes = withContext(Dispatchers.IO) {
                            // yazdirmaBaytlari receives the generation, the manuel flag, the
                            // cleaned codes, the decline holder, the size letter and the login.
                            yazdirmaBaytlari(gen, manuel, clean, declined, selected, portal)
                        }
                        if (gen != splitGen) return@launch
                        // A refusal clears the print error and fault without reporting anything.
                        if (declined.get()) {
                            _ui.update {
                                it.copy(
                                    busy = false,
                                    status = "",
                                    printError = "",
                                    printFault = "",
                                )
                            }
                            return@launch
                        }
                        if (bytes.isEmpty() || !isPdfPayload(bytes)) {
                            throw IllegalStateException("PDF gelmedi")
                        }
                        // Example: size "B" gives the share name "etiket-B.pdf".
                        val shareName = "etiket-$selected.pdf"
                        // shareLabelPdf returns null on success or an error text. It runs on
                        // viewModelScope's main dispatcher after the IO call, using the caller's
                        // context.
                        val printError = shareLabelPdf(context, bytes, shareName)
                        if (gen != splitGen) return@launch
                        if (printError != null) {
                            _ui.update {
                                it.copy(
                                    busy = false,
                                    status = "",
                                    printError = printError,
                                    printFault = fault,
                                )
                            }
                            return@launch
                        }
                        // Success clears both printError and printFault.
                        _ui.update {
                            it.copy(
                                busy = false,
                                status = "",
                                printError = "",
                                printFault = "",
                            )
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (gen != splitGen) return@launch
                        // Print failures go to printError rather than errorText, and fault is kept
                        // with them.
                        _ui.update {
                            it.copy(
                                busy = false,
                                status = "",
                                printError = failText(e),
                                printFault = fault,
                            )
                        }
                    }
                }
            }
        }
    }

    /** Splits a label PDF picked from the device, as the portal's are split. */
    fun onPickImage(uri: Uri) {
        if (_ui.value.busy) return
        val gen = ++splitGen
        splitJob?.cancel()
        splitJob = viewModelScope.launch {
            _ui.update { it.copy(busy = true, status = "Dosya okunuyor", errorText = "", splitFromErtesiGun = false) }
            try {
                // The whole file is read into memory on IO. A null stream from the resolver
                // becomes "Dosya okunamadı".
                val pdf = withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: error("Dosya okunamadı")
                // finishParsed keeps these bytes as labelPdf and parses them under the name
                // "etiket.pdf".
                finishParsed(gen, pdf, "etiket.pdf")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A stale run reports nothing.
                if (gen == splitGen) _ui.update { it.copy(busy = false, status = "", errorText = failText(e)) }
            }
        }
    }

    /**
     * Keeps the first occurrence of each trimmed, non-empty code in input order. Example: [" A1",
     * "A1", "", "B2 "] gives ["A1", "B2"].
     */
    private fun normalizeShownCodes(codes: List<String>): List<String> {
        val pushed = mutableListOf<String>()
        val seen = hashSetOf<String>()
        for (raw in codes) {
            val c = raw.trim()
            if (c.isNotEmpty() && seen.add(c)) pushed.add(c)
        }
        return pushed
    }

    // Paylaş için son PDF’i cache’e yazar; önce geçici dosyaya yazıp sonra hedef ada taşır.
    internal fun writeSharePdf(bytes: ByteArray, fileName: String): File {
        val dir = File(getApplication<Application>().cacheDir, "share").apply { mkdirs() }
        val target = File(dir, fileName)
        // The ".part" name means a half-written file never sits under the target name.
        val temp = File(dir, "$fileName.part")
        temp.writeBytes(bytes)
        // The old target is deleted first because File.renameTo can fail when the destination
        // already exists.
        if (target.exists()) {
            target.delete()
        }
        // When the rename fails, the bytes are written straight to the target and the temp file is
        // removed.
        if (!temp.renameTo(target)) {
            // Taşıma başarısız olursa hedef dosyaya doğrudan yaz.
            target.writeBytes(bytes)
            temp.delete()
        }
        // The path is set in labelPdfFile as well as returned.
        labelPdfFile = target
        return target
    }

    /**
     * Returns a one-line summary and throws IllegalStateException when no product was found. Order
     * matters: temizle empties the portal list before ekle adds kodlar, and onStatus receives each
     * step name.
     */
    internal fun loadOntoPortal(
        client: PortalClient,
        werks: String,
        localItems: LabelList,
        kodlar: List<String>,
        onStatus: (String) -> Unit,
    ): String {
        // total is the requested count, used for the found/total suffix.
        val total = kodlar.size
        onStatus("Temizleniyor")
        client.temizle()
        onStatus("Ekleniyor")
        var result = client.ekle(kodlar)
        var viaTerminal = false

        // Ekle hiçbir ürünü bulamazsa yerel liste portala gönderilir ve terminalden okutulanlar getirilir.
        if (result.found == 0) {
            // The terminal path needs a store code. Without one, ekle's hint or a default message
            // is thrown.
            if (werks.isBlank()) {
                throw IllegalStateException(
                    result.hint.ifBlank { "Ekle ürün kodlarını görmedi. Mağaza kodu yok." }
                )
            }
            // The local items are written to the ETIKET table before okutulan looks the same codes
            // up.
            pushPortal(werks, localItems)
            result = client.okutulan(kodlar)
            viaTerminal = true
        }
        // Reached after either path. A found count that is still zero fails with the hint of the
        // last call.
        if (result.found == 0) {
            throw IllegalStateException(
                result.hint.ifBlank { "Ürün kodları Etiket Basım listesinde yok" }
            )
        }
        // Example: total 10 and found 7 through ekle give "Etiket Basım listesine 7 ürün eklendi
        // (7/10)", followed by " · " and the hint when the hint is not blank. When all 10 are
        // found, the hint is left out.
        val summary = buildString {
            if (viaTerminal) {
                append("Terminalden okutulan ürünler getirildi · ${result.found} ürün")
            } else {
                append("Etiket Basım listesine ${result.found} ürün eklendi")
            }
            if (result.found < total) append(" (${result.found}/$total)")
        }
        return listOf(
            summary,
            if (result.found < total) result.hint else "",
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /**
     * Sorts by scanNo, with scannedAt breaking ties. It strips leading zeros, drops blank codes,
     * and distinct keeps the first occurrence in scan order.
     */
    private fun productCodes(list: LabelList): List<String> =
        list.items.sortedWith(compareBy(LabelItem::scanNo, LabelItem::scannedAt)).map {
            stripLeadingZeros(it.code).ifBlank { it.code.trim() }
        }.filter { it.isNotBlank() }.distinct()

    /**
     * Looks the open id up in the Ui lists, not in storage. Returns null when nothing is open or
     * the id is gone.
     */
    private fun currentList(): LabelList? = _ui.value.lists.find { it.id == _ui.value.openId }

    /** Seçilen listeyi portala gönderir. */
    fun send(listId: String) {
        // Unlike sendShown, busy is set only after the list and store-code checks pass.
        if (_ui.value.busy) return
        viewModelScope.launch {
            val list = files.loadLabels().find { it.id == listId }
            if (list == null) { flash("bad", "Liste yok"); return@launch }
            if (list.items.isEmpty()) { flash("bad", "Gönderilecek ürün yok"); return@launch }
            val magaza = storeCode()
            if (magaza.isBlank()) {
                flash("bad", "Mağaza kodu yok. Ayarlardan mağaza kodunu kaydedin.")
                return@launch
            }
            _ui.update { it.copy(note = Note("info", "Portala gönderiliyor…"), busy = true) }
            // pushPortalResult runs on IO and yields a Result, so exceptions arrive in onFailure
            // instead of being thrown here.
            val result = withContext(Dispatchers.IO) { pushPortalResult(magaza, list) }
            result
                .onSuccess { outcome ->
                    _ui.update { it.copy(busy = false) }
                    // outcome.sent picks the ok or bad note, and flash plays the matching sound.
                    if (outcome.sent) flash("ok", outcome.message) else flash("bad", outcome.message)
                }
                .onFailure { error ->
                    _ui.update { it.copy(busy = false) }
                    flash("bad", portalError(error))
                }
        }
    }

    /**
     * Listedeki ürünleri okutma sırasına göre barkodlara çevirip portala iter.
     * Baştaki sıfırlar atılır; geriye bir şey kalmazsa barkod olduğu gibi gönderilir.
     */
    internal fun pushPortal(werks: String, list: LabelList): PortalOutcome {
        // Unlike productCodes, blanks and repeats are not removed here, and a code that strips to
        // nothing is sent untrimmed.
        val barkodlar = list.items
            .sortedWith(compareBy<LabelItem>({ it.scanNo }, { it.scannedAt }))
            .map { scanned -> stripLeadingZeros(scanned.code).ifBlank { scanned.code } }
        return pushPortalCodes(werks, barkodlar)
    }

    /**
     * Barkodları ETIKET tablosuna yazar: WERKS = mağaza kodu, EAN11 = barkod.
     * Önce aynı mağazanın eski kayıtları silinir, sonra yeni kayıtlar topluca eklenir;
     * hiçbir kayıt eklenemezse işlem geri alınır.
     */
    fun pushPortalCodes(werks: String, codes: List<String>): PortalOutcome {
        // An empty list returns a failed outcome before any connection is opened.
        if (codes.isEmpty()) return PortalOutcome(false, "Gönderilecek ürün yok")
        // Loads the jTDS driver class so that DriverManager can resolve the jdbc:jtds URL.
        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        val url = "jdbc:jtds:sqlserver://203.0.113.10:1433/PIRI_REIS;" +
            "user=PORTAL_USER;password=PORTAL_PASSWORD;loginTimeout=30;socketTimeout=60"

        // use closes the connection on every path, including the early returns.
        DriverManager.getConnection(url).use { conn ->
            try {
                // With manual commit, the delete and the insert form one unit, and neither takes
                // effect until commit.
                conn.autoCommit = false
                conn.prepareStatement("DELETE FROM ETIKET WHERE WERKS = ?")
                    .use { eski ->
                        eski.setString(1, werks)
                        eski.executeUpdate()
                    }
                // Builds one multi-row INSERT with a placeholder pair per code. Example: 3 codes
                // give "VALUES (?, ?),(?, ?),(?, ?)", with parameters 1 to 6 set to werks and code
                // in turn.
                val values = codes.joinToString(",") { "(?, ?)" }
                val aktarilan = conn.prepareStatement("INSERT INTO ETIKET (WERKS, EAN11) VALUES $values")
                    .use { writing ->
                        var idx = 1
                        codes.forEach { barkod ->
                            writing.setString(idx++, werks)
                            writing.setString(idx++, barkod)
                        }
                        writing.executeUpdate()
                    }
                // An update count of zero or less also undoes the delete, so the store's previous
                // rows remain.
                if (aktarilan <= 0) {
                    runCatching { conn.rollback() }
                    return PortalOutcome(false, "Hiçbir kayıt aktarılamadı")
                }
                conn.commit()
                return PortalOutcome(true, "Kayıtlar başarılı şekilde aktarıldı")
            } catch (error: Exception) {
                // Any failure rolls back, ignoring errors from the rollback itself, and then
                // rethrows the original exception.
                runCatching { conn.rollback() }
                throw error
            }
        }
    }

    /** Portala gönderim hatasını açıklayıcı tek satıra indirir. */
    private fun portalError(error: Throwable): String {
        // Example: a wrapper with a null message whose cause says "timeout" gives "Hata oluştu :
        // timeout". With no message anywhere the result is "Hata oluştu : bilinmeyen hata".
        val detay = generateSequence(error) { it.cause }
            .mapNotNull { it.message?.trim()?.takeIf { m -> m.isNotEmpty() } }
            .firstOrNull() ?: "bilinmeyen hata"
        // A message that already starts with "Hata oluştu" is kept as it is, so the prefix is not
        // doubled.
        return if (detay.startsWith("Hata oluştu")) detay else "Hata oluştu : $detay"
    }

    /**
     * Portala gönderilen mağaza kodu (WERKS): önce Portal mağaza kodu, boşsa aktif mağazanın
     * kodu, o da boşsa Encore mağaza kodu.
     */
    private suspend fun storeCode(): String {
        // Each candidate is trimmed, and the result is blank when all three are blank.
        val settings = settings.current()
        val wmsKod = settings.portal.magazaKodu.trim()
        if (wmsKod.isNotBlank()) return wmsKod
        val aktifMagaza = settings.activeStore()?.storeCode?.trim().orEmpty()
        return if (aktifMagaza.isNotBlank()) aktifMagaza else settings.encore.storeCode.trim()
    }

    /** Portal hatasını kullanıcıya gösterilecek metne çevirir. */
    private fun failText(error: Throwable): String = friendlyPortalError(error)

    /**
     * Example: flash("warn", t, ScanCue.ALREADY) plays ALREADY, flash("ok", t, ScanCue.NONE) plays
     * nothing, and flash("bad", t) plays ERROR. "info" and "skip" without a sound play nothing,
     * and quiet silences every case.
     */
    private fun flash(kind: String, text: String, sound: ScanCue? = null, quiet: Boolean = false) {
        clearJob?.cancel()
        _ui.update { it.copy(note = Note(kind, text)) }
        val cue: ScanCue? = when {
            quiet -> null
            sound == ScanCue.NONE -> null
            sound != null -> sound
            kind == "bad" || kind == "warn" -> ScanCue.ERROR
            kind == "ok" -> ScanCue.OK
            else -> null
        }
        cue?.let { ScanSounds.play(getApplication(), it) }
        // After 2500 ms the note is cleared only if its text is unchanged, so a newer note with
        // different text stays.
        clearJob = viewModelScope.launch {
            delay(2500)
            _ui.update { cur -> if (cur.note?.text == text) cur.copy(note = null) else cur }
        }
    }

    /* ───────────────────────────── yardımcılar ───────────────────────────── */

    private fun formatPrice(price: Double): String =
        String.format(Locale.US, "%.2f", price)

    /** Yakalanan istisnayı olduğu gibi yeniden fırlatır; [T]'ye dönüşüm denetlenmez. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
        throw thrown as T
    }

    /**
     * The kinds used here are "info", "ok", "warn", "bad" and "skip"; flash picks sounds from
     * them.
     */
    data class Note(val kind: String, val text: String)

    data class ConfirmAsk(
        val title: String,
        val message: String,
        val acceptLabel: String,
    )

    /**
     * sent = true shows message as a status or ok note; false shows it as an error.
     */
    data class PortalOutcome(val sent: Boolean, val message: String)

    /**
     * Each split, fetch, send and print action returns early while busy is true. status and
     * errorText feed the split panel, printError and printFault belong to printShown, and note
     * holds flash's short-lived message.
     */
    data class Ui(
        val lists: List<LabelList> = emptyList(),
        val openId: String? = null,
        val barcode: String = "",
        val note: Note? = null,
        val busy: Boolean = false,
        val searching: Boolean = false,
        val renaming: Boolean = false,
        val nameDraft: String = "",
        val splitVisible: Boolean = false,
        val status: String = "",
        val errorText: String = "",
        val splitResult: EtiketAyirResult? = null,
        val pdfReady: Boolean = false,
        val printError: String = "",
        val printFault: String = "",
        /** Ayırma, Ertesi Gün listesinden başlatıldıysa true. */
        val splitFromErtesiGun: Boolean = false,
        /** Açık onay penceresi; yoksa null. */
        val confirm: ConfirmAsk? = null,
        val showSearch: Boolean = false,
        val query: String = "",
    )
}
