/*
 * Holds one immutable screen state in a StateFlow and runs two flows over it: product search
 * (catalogue or competitor) and an AI research dialog. Setters copy the state. search starts a
 * single cancellable job that does the lookup on the IO dispatcher, then writes results, paging
 * and a status line in one update. The AI methods share aiJob: askAi polls the backend up to four
 * times while a child ticker advances progress labels, and every finished or stopped request
 * refreshes badge and quota. Starting a new search or AI request cancels the old job, so a
 * superseded job does not write its result.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.model.CompetitorHit
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.AiApi
import com.fenbevio.terminal.net.AiImage
import com.fenbevio.terminal.net.AiQuota
import com.fenbevio.terminal.net.AiReply
import com.fenbevio.terminal.net.AiStep
import com.fenbevio.terminal.net.LiveQuery
import com.fenbevio.terminal.net.ProductApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Ürün arama ve Fenbevio AI ekranının durumunu yöneten ViewModel. */
class ProductViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The running AI request. openAi, closeAi, resetAiResearch, cancelAi and askAi each cancel it
     * before changing AI fields.
     */
    private var aiJob: Job? = null
    /** The running search; a new search or a mode change cancels it, so its late result is dropped. */
    private var searchJob: Job? = null
    internal val api = ProductApi()
    internal val live = LiveQuery(app)
    internal val aiApi = AiApi()

    /**
     * Every change goes through update { copy }, which retries until it succeeds, so writes from
     * different coroutines do not overwrite each other's fields.
     */
    internal val _ui = MutableStateFlow(Ui())
    val ui = _ui.asStateFlow()

    fun setQuery(value: String) = _ui.update { it.copy(query = value) }
    fun setScanning(on: Boolean) = _ui.update { it.copy(scanning = on) }
    fun closeZoom() = _ui.update { it.copy(zoomUrl = null) }
    fun zoom(url: String, name: String) = _ui.update { it.copy(zoomUrl = url, zoomName = name) }

    /** Arama modu; değişince önceki sonuçlar temizlenir (Fenbevio listesi ↔ rakip listesi). */
    fun setMode(mode: QueryMode) {
        // Selecting the mode already in use does nothing, so the current results stay.
        if (_ui.value.mode == mode) return
        searchJob?.cancel()
        // Clears both lists and resets paging to 1 of 1, so neither mode shows the other mode's
        // rows.
        _ui.update { it.copy(mode = mode, loading = false, scanning = false, hits = emptyList(), rivals = emptyList(), page = 1, totalPages = 1, total = 0, status = "Arama yapmak için ürün adı veya barkod yazın.") }
    }

    /** Barkod okununca: alana yaz, gizle, hemen ara. */
    fun onScanned(code: String) {
        _ui.update { it.copy(query = code, scanning = false) }
        // scanned = true is passed through search to the lookup call.
        search(1, scanned = true)
    }

    /** Pasif ürün filtresi; Fenbevio modunda filtre değişince yeniden ara. */
    fun setPassive(on: Boolean) {
        _ui.update { it.copy(includePassive = on) }
        val s = _ui.value
        // Re-searches only in Fenbevio mode with a usable query, staying on the current page (at
        // least 1).
        if (s.mode == QueryMode.Local && s.query.trim().length >= 2) search(s.page.coerceAtLeast(1))
    }

    fun search(page: Int = 1, scanned: Boolean = false) {
        // Query, passive flag and mode are read once before launching, so edits made while the
        // search runs do not change it.
        val activeQuery = _ui.value.query.trim()
        val passive = _ui.value.includePassive
        val mode = _ui.value.mode
        // A 1-character or a 101-character query stops here: both lists are cleared and paging
        // totals are reset, with no new job started.
        if (activeQuery.length !in 2..100) {
            _ui.update { it.copy(status = "En az 2, en fazla 100 karakter yazın.", hits = emptyList(), rivals = emptyList(), totalPages = 1, total = 0) }
            return
        }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _ui.update { it.copy(loading = true, status = "Ürünler aranıyor…") }
            if (mode == QueryMode.Competitor) {
                val result = withContext(Dispatchers.IO) { searchCompetitors(activeQuery, page, scanned) }
                val found = result.getOrNull()
                // Example: sourceTotal 250 and total 100 append a note that 100 records are shown
                // out of a reported 250.
                val note = if (found != null && found.sourceTotal > found.total) " · Market servisinin ilettiği ${found.total} kayıt gösteriliyor (bildirilen toplam: ${found.sourceTotal})." else ""
                val status = result.fold(
                    onFailure = { it.message ?: "Arama başarısız" },
                    onSuccess = { if (it.total == 0) "Eşleşen ürün bulunamadı. Başka bir ad veya barkod deneyin." else "${it.total} ürün · Sayfa ${it.page} / ${it.totalPages}$note" },
                )
                // Competitor results replace the Fenbevio list; on failure, paging resets to 1 of 1.
                _ui.update { it.copy(loading = false, status = status, hits = emptyList(), rivals = found?.products ?: emptyList(), page = found?.page ?: 1, totalPages = found?.totalPages ?: 1, total = found?.total ?: 0) }
                return@launch
            }
            // A failed catalogue lookup leaves products empty, but searchBatch still runs and may
            // supply hits of its own.
            val result = withContext(Dispatchers.IO) { searchProducts(activeQuery, passive, page, scanned) }
            val pageResult = result.getOrNull()
            var products = pageResult?.products ?: emptyList()
            val batch = withContext(Dispatchers.IO) { searchBatch(products, activeQuery) }
            // The batch result replaces the list, and its note becomes liveNote for the status
            // line.
            products = batch.hits
            val liveNote = batch.note
            // result başarısız olsa bile canlı ürünler varsa onları göster.
            val status = when {
                // Example: the catalogue call failed but the batch returned 3 products, so the
                // status reads "3 ürün · " followed by the live note.
                products.isNotEmpty() && result.isFailure -> "${products.size} ürün · $liveNote"
                result.isFailure -> result.exceptionOrNull()?.message ?: "Arama başarısız"
                products.isEmpty() -> liveNote.ifBlank { "Eşleşen ürün bulunamadı. Başka bir ad veya barkod deneyin." }
                else -> "${pageResult?.total ?: products.size} ürün · Sayfa ${pageResult?.page ?: 1} / ${pageResult?.totalPages ?: 1}${if (liveNote.isNotBlank()) " · $liveNote" else ""}"
            }
            _ui.update {
                // The comparison is (pageResult?.total ?: 0) != 0. A zero or missing total falls
                // back to the product count, e.g. 5 live hits give total 5.
                it.copy(loading = false, status = status, hits = products, rivals = emptyList(), page = pageResult?.page ?: 1, totalPages = pageResult?.totalPages ?: 1, total = if (pageResult?.total ?: 0 != 0) pageResult?.total ?: 0 else products.size)
            }
        }
    }

    private fun applyQuota(quota: AiQuota?) {
        // A null quota keeps the previous usage text and remaining count.
        if (quota == null) return
        _ui.update { it.copy(aiUsageText = quota.label(), aiRemaining = quota.remaining) }
    }

    // ── Fenbevio AI ────────────────────────────────────────────────────────────
    fun openAi(prefill: String) {
        aiJob?.cancel()
        // The draft is trimmed and capped at 800 characters, the same cap setAiDraft uses. All
        // earlier results and errors are cleared.
        _ui.update { it.copy(aiOpen = true, aiDraft = prefill.trim().take(800), aiBusy = false, aiProgress = "", aiNote = "", aiError = "", aiReply = null) }
        // opened = true lets refreshAiMeta report a quota it could not fetch.
        refreshAiMeta(true)
    }
    fun closeAi() { aiJob?.cancel(); _ui.update { it.copy(aiOpen = false, aiBusy = false, aiProgress = "") } }
    fun setAiDraft(value: String) = _ui.update { it.copy(aiDraft = value.take(800)) }
    fun setAiNote(value: String) = _ui.update { it.copy(aiNote = value) }
    fun clearAiResults() {
        // Clearing is ignored while a request runs, so the request's result is not wiped in
        // mid-flight.
        if (_ui.value.aiBusy) return
        _ui.update { it.copy(aiNote = "", aiError = "", aiReply = null) }
    }
    /** "Yeni araştırma" — girdiyi ve çalışan istekleri bırak. */
    fun resetAiResearch() {
        aiJob?.cancel()
        _ui.update { it.copy(aiDraft = "", aiBusy = false, aiProgress = "", aiNote = "", aiError = "", aiReply = null) }
    }

    /** Rozet ve kota bilgisini yeniler; rozet boş dönerse önceki korunur.
     *  Pencere yeni açıldıysa ve kota alınamadıysa bunu kullanıcıya yazar. */
    fun refreshAiMeta(opened: Boolean = false) {
        viewModelScope.launch {
            // Badge and quota are fetched one after the other. A null badge becomes "", which
            // keeps the previous badge.
            val badge = withContext(Dispatchers.IO) { refreshAiBadge() }.orEmpty()
            val quota = withContext(Dispatchers.IO) { refreshAiQuota() }
            _ui.update {
                val replaced = if (badge.isNotEmpty()) it.copy(aiBadge = badge) else it
                when {
                    quota != null -> replaced.copy(aiUsageText = quota.label(), aiRemaining = quota.remaining)
                    // The failure text appears only when no remaining count has ever been stored.
                    // A known count from earlier is kept as shown.
                    opened && replaced.aiRemaining == null -> replaced.copy(aiUsageText = "Kullanım hakkı alınamadı.")
                    else -> replaced
                }
            }
        }
    }

    fun cancelAi() {
        aiJob?.cancel()
        _ui.update { it.copy(aiBusy = false, aiProgress = "", aiNote = "Araştırma durduruldu.", aiError = "", aiReply = null) }
        refreshAiMeta()
    }

    /** Gönder akışı: araştırmayı en çok 4 tur dener; arka uç beklemek isterse bekleyip yeniden sorar.
     *  Yalnız fotoğraf varsa ilk aşama "Görsele bakılıyor…", yoksa katalog aramasıyla başlar. */
    fun askAi(images: List<AiImage>) {
        val now = _ui.value
        // Ignores a second send while one is running.
        if (now.aiBusy) return
        val prompt = now.aiDraft.trim()
        if (images.isEmpty() && prompt.isEmpty()) { _ui.update { it.copy(aiNote = "Barkod, ürün kodu veya ürün tarifi yazın ya da fotoğraf ekleyin.") }; return }
        val remaining = now.aiRemaining
        // An unknown count (null) is let through. Only an exact 0 blocks the request.
        if (remaining == 0) { _ui.update { it.copy(aiNote = "Günlük araştırma hakkınız doldu.") }; return }
        val includePassive = now.includePassive
        val stages = listOf("Görsele bakılıyor…", "Katalogda aranıyor…", "Fenbevio Express taranıyor…", "Web’de bakılıyor…")
        // With images the labels start at stage 0, "Görsele bakılıyor…". Without images they start
        // at stage 1, the catalogue stage.
        val startIndex = if (images.isEmpty()) 1 else 0
        aiJob?.cancel()
        aiJob = viewModelScope.launch {
            _ui.update { it.copy(aiBusy = true, aiProgress = stages[startIndex], aiNote = "", aiError = "", aiReply = null) }
            // Yanıt beklenirken aşama etiketlerini sırayla ilerletir.
            val ticker = launch {
                var index = startIndex
                // Advances one label every 2 s and stops at the last one. From stage 1 it shows
                // stages 2 and 3 at about 2 s and 4 s, then ends. It writes only while aiBusy is
                // set.
                while (index < stages.lastIndex) {
                    delay(2_000)
                    index++
                    _ui.update { s -> if (s.aiBusy) s.copy(aiProgress = stages[index]) else s }
                }
            }
            try {
                var attempt = 0
                // Calls the backend with attempt 0 to 3. Success and Stop end the job. Again
                // applies the quota, waits waitMs, then retries, so four Again replies in a row
                // fall through to the timeout message.
                while (attempt < 4) {
                    if (attempt > 0) _ui.update { it.copy(aiProgress = "Fenbevio AI yanıtı bekleniyor…") }
                    when (val step = withContext(Dispatchers.IO) { askAiStep(prompt, images, includePassive, attempt) }) {
                        is AiStep.Success -> { applyQuota(step.quota); _ui.update { it.copy(aiProgress = "", aiError = "", aiReply = step.reply) }; return@launch }
                        is AiStep.Stop -> { applyQuota(step.quota); _ui.update { it.copy(aiProgress = "", aiError = step.message) }; return@launch }
                        is AiStep.Again -> { applyQuota(step.quota); delay(step.waitMs); attempt++ }
                    }
                }
                _ui.update { it.copy(aiProgress = "", aiError = "Fenbevio AI yanıtı gecikti.") }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job really ends and a user stop is not shown as
                // an error.
                throw e
            } catch (e: Exception) {
                // A blank or missing exception message falls back to the timeout text.
                _ui.update { it.copy(aiProgress = "", aiError = e.message?.takeIf { m -> m.isNotBlank() } ?: "Fenbevio AI yanıtı gecikti.") }
            } finally {
                // This runs on success, stop, error and cancellation alike. refreshAiMeta starts
                // its own coroutine in viewModelScope, so the refresh happens even when this job
                // was cancelled.
                ticker.cancel()
                _ui.update { it.copy(aiBusy = false, aiProgress = "") }
                refreshAiMeta()
            }
        }
    }

    /** Ekran durumu. */
    data class Ui(
        val query: String = "",
        val loading: Boolean = false,
        val status: String = "Kodları ve promosyon durumunu görmek için arama yapın.",
        val hits: List<ProductHit> = emptyList(),
        val rivals: List<CompetitorHit> = emptyList(),
        val page: Int = 1,
        val totalPages: Int = 1,
        val total: Int = 0,
        val includePassive: Boolean = false,
        val scanning: Boolean = false,
        val mode: QueryMode = QueryMode.Local,
        val zoomUrl: String? = null,
        val zoomName: String = "",
        val aiOpen: Boolean = false,
        val aiDraft: String = "",
        val aiBusy: Boolean = false,
        val aiProgress: String = "",
        val aiNote: String = "",
        val aiError: String = "",
        val aiReply: AiReply? = null,
        val aiUsageText: String = "Günlük 10 araştırma hakkı",
        val aiRemaining: Int? = null,
        val aiBadge: String = "",
    )
}
