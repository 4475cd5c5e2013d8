/*
 * Holds all state for the report screen: the watch list and its bound groups, store selection and
 * credentials, product search, promotions, sales and ciro reports, and the share image previews.
 * Everything lives in one immutable Ui snapshot inside a StateFlow. Public methods check that
 * snapshot first, then update it, and launch coroutines in viewModelScope that do blocking work on
 * Dispatchers.IO before writing results back. Store settings are saved through SettingsRepository
 * and come back into the Ui through the collector started in init, while the watch list and binds
 * are read from and written to LocalData. Private fields coordinate preview rendering. Cached
 * bundles, a content stamp and generation counters make sure only the newest sales run and render
 * can publish or store results, and startSales resets them before a new run begins.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.data.StoreReportService
import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.model.StoreRecord
import com.fenbevio.terminal.model.StoreReport
import com.fenbevio.terminal.model.WatchCode
import com.fenbevio.terminal.model.asWatchCode
import com.fenbevio.terminal.net.ProductApi
import com.fenbevio.terminal.net.RakipImages
import com.fenbevio.terminal.net.cellularClient
import com.fenbevio.terminal.share.CiroShareRow
import com.fenbevio.terminal.share.MatrixAxis
import com.fenbevio.terminal.share.MatrixPreviewPack
import com.fenbevio.terminal.share.buildMatrixPreview
import com.fenbevio.terminal.share.cachedShareFile
import com.fenbevio.terminal.share.matrixTableFromReports
import com.fenbevio.terminal.share.renderMatrixSharePair
import com.fenbevio.terminal.share.reportCaption
import com.fenbevio.terminal.share.sharePhotoUrl
import com.fenbevio.terminal.share.shareToWhatsApp
import okhttp3.OkHttpClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Product watch list plus sales / ciro reports for the selected stores.
 */
class ReportViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One store's ciro result. The values are nullable strings kept exactly as received.
     * toShareRow passes them on unchanged, except that a null date becomes an empty string.
     */
    data class StoreCiro(
        val storeId: String,
        val storeName: String,
        val kdv: String?,
        val kdvli: String?,
        val musteri: String?,
        val date: String?,
    )

    /**
     * Every change goes through _ui.update with copy, so any field a call does not name keeps its
     * value. settings starts from AppSettings.fromJson(null) until the settings collector delivers
     * real values. The photos fields describe the last photo fetch; startSales resets them, and so
     * does a change of the live stamp.
     */
    data class Ui(
        val settings: AppSettings = AppSettings.fromJson(null),
        val list: List<WatchCode> = emptyList(),   // "aktif ürünler"
        // Groups of codes bound together.
        val binds: List<List<String>> = emptyList(),
        val picked: Set<String> = emptySet(),      // codes picked for binding
        val query: String = "",
        val searchHits: List<ProductHit> = emptyList(),
        val searchPage: Int = 1,
        val searchPages: Int = 1,
        val searching: Boolean = false,
        val encoreEmail: String = "",
        val encorePassword: String = "",
        val loading: Boolean = false,
        val error: String? = null,
        val status: String = "",
        val reports: List<StoreReport> = emptyList(),
        val ciros: List<StoreCiro> = emptyList(),
        val sharingId: String? = null,             // what is being shared now
        val job: LiveJob? = null,                  // running request, shown as screen text
        val promos: List<ProductHit> = emptyList(),
        val promosLoading: Boolean = false,
        val promoLabel: String = "",
        val promoFilter: String = "",
        val sharePreview: SharePreviewState = SharePreviewState(),
        val photosBusy: Boolean = false,
        val photosDone: Int = 0,
        val photosTotal: Int = 0,
        val photosFailed: Int = 0,
        val photosAttempted: Boolean = false,
        val photosNote: String? = null,
    )

    /**
     * Local storage for the shared watch codes and binds. Each watch-list change stores the list
     * that its call returns instead of editing Ui.list in place.
     */
    private val files = LocalData(app)
    /**
     * These are internal rather than private, so code in the same module that is handed this view
     * model can use them.
     */
    internal val settingsRepo = SettingsRepository(app)
    internal val reports = StoreReportService()
    internal val api = ProductApi()

    /**
     * The first snapshot is built during construction from local storage, with binds already
     * synced to the loaded list, so the screen's first frame shows the stored watch list.
     */
    internal val _ui = MutableStateFlow(
        run {
            val list = files.loadSharedWatchCodes()
            Ui(
                list = list,
                binds = files.syncedBinds(list),
            )
        },
    )
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /**
     * renderJob is the last preview render that was launched, and renderKind is its kind, "sample"
     * or "live". showOrRender uses both to avoid starting a second render of a kind that is
     * already running.
     */
    private var renderJob: Job? = null
    private var renderKind: String = ""
    /**
     * These hold the last rendered bundle for each kind. Each bundle holds images for both
     * layouts, so switching axis needs no new render while the files exist.
     */
    private var sampleBundle: MatrixBundle? = null
    private var liveBundle: MatrixBundle? = null
    /**
     * A fingerprint of the binds and report quantities from the last prepareLiveMatrix call. When
     * it differs, liveBundle is dropped and a new render is made.
     */
    private var liveStamp: String = ""
    /**
     * This counter is bumped whenever the live content changes or a sales run starts. A render
     * captures its value and only stores or shows its bundle if the value is still the same when
     * it finishes.
     */
    private var liveGeneration = 0
    /**
     * The background photo URL lookup started by scheduleImageFill. startSales and each new
     * schedule cancel it, and startPhotoFetch waits for it to finish.
     */
    private var imageFill: Job? = null
    private var photoJob: Job? = null
    /**
     * This flag is true while startPhotoFetch runs. During that time prepareLiveMatrix shows the
     * existing liveBundle instead of rendering, because republishMatrix keeps redrawing it.
     */
    private var fetchingPhotos = false

    /** Sales results from an older run are ignored once a newer one has started. */
    internal var salesGeneration = 0
    /**
     * Records which preview kind the screen last asked for. The ownsState checks compare against
     * it, so a finished render of the other kind does not replace the preview on screen.
     */
    private var shownKind: String = ""
    /** The layout the operator last asked for. */
    internal var pendingAxis: MatrixAxis = MatrixAxis.STORES_ON_TOP

    /**
     * Settings are collected for the whole life of the view model. Settings changes made here
     * reach Ui.settings only through this collection.
     */
    init {
        viewModelScope.launch {
            settingsRepo.flow.collect(ReportSettingsCollector(this@ReportViewModel))
        }
    }

    /**
     * Each edit of an input clears the previous error, so a stale message does not stay beside new
     * input.
     */
    fun setQuery(value: String) = _ui.update { it.copy(query = value, error = null) }
    fun setEncoreEmail(value: String) = _ui.update { it.copy(encoreEmail = value, error = null) }
    fun setEncorePassword(value: String) = _ui.update { it.copy(encorePassword = value, error = null) }
    fun clearError() = _ui.update { it.copy(error = null) }

    fun setPromoFilter(value: String) = _ui.update { it.copy(promoFilter = value) }

    /**
     * Set.add returns false when the id is already present, and then the id is removed. This
     * toggles the store in one pass.
     */
    fun toggleStore(id: String) {
        viewModelScope.launch {
            settingsRepo.update { s ->
                val cur = s.selectedStoreIds.toMutableSet()
                if (!cur.add(id)) cur.remove(id)
                s.copy(selectedStoreIds = cur.toList())
            }
        }
    }

    /** Selects every store, or clears the selection when all are already selected. */
    fun toggleAll() {
        viewModelScope.launch {
            settingsRepo.update { s ->
                val all = s.stores.map { it.id }
                val cur = s.selectedStoreIds.toSet()
                // With stores [a, b], a selection of {a, b} becomes empty and a selection of {a}
                // becomes [a, b]. When there are no stores, all is empty, so the selection becomes
                // empty as well.
                val next = if (all.isNotEmpty() && all.all { it in cur }) emptyList() else all
                s.copy(selectedStoreIds = next)
            }
        }
    }

    /** Updates a store's name and Encore credentials. */
    fun updateStore(id: String, email: String, password: String, name: String) {
        // Email and name are trimmed but the password is kept exactly as typed; the blank check
        // applies to all three.
        val cleanLogin = email.trim()
        val cleanName = name.trim()
        if (cleanLogin.isBlank() || password.isBlank() || cleanName.isBlank()) {
            _ui.update { it.copy(error = "E-posta, şifre ve mağaza adı gerekli") }
            return
        }
        viewModelScope.launch {
            // Only the store whose id matches is rewritten. An id that is not in the list leaves
            // the stores unchanged.
            settingsRepo.update { s ->
                s.copy(
                    stores = s.stores.map { store ->
                        if (store.id == id) {
                            store.copy(name = cleanName, email = cleanLogin, encorePassword = password)
                        } else {
                            store
                        }
                    },
                )
            }
            _ui.update { it.copy(error = null, status = "Mağaza güncellendi") }
        }
    }

    /** Removes a store and drops it from the selection and the active slot. */
    fun deleteStore(id: String) {
        viewModelScope.launch {
            settingsRepo.update { s ->
                val stores = s.stores.filterNot { it.id == id }
                val ids = s.selectedStoreIds.filter { sid -> stores.any { it.id == sid } }
                val active = if (s.activeStoreId == id) stores.firstOrNull()?.id.orEmpty() else s.activeStoreId
                s.copy(stores = stores, selectedStoreIds = ids, activeStoreId = active)
            }
        }
    }

    /** Tries an Encore login with the entered e-mail and password and saves the store. */
    fun saveStore(onSaved: () -> Unit) {
        // This returns while any save or report is running, because they share the loading flag.
        if (_ui.value.loading) return
        val email = _ui.value.encoreEmail.trim()
        val password = _ui.value.encorePassword
        if (email.isBlank() || password.isBlank()) {
            _ui.update { it.copy(error = "E-posta ve şifre gerekli") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null, status = "Encore girişi deneniyor…") }
            val result = withContext(Dispatchers.IO) {
                // The login attempt runs on the IO dispatcher and returns a Result. Its success
                // value carries the saved store's name.
                SaveStoreResult(this@ReportViewModel, email, password)()
            }
            result.onSuccess { saved ->
                _ui.update { it.copy(loading = false, error = null, encoreEmail = "", encorePassword = "", status = "Kaydedildi · ${saved.name}") }
                onSaved()
            }.onFailure { e ->
                _ui.update { it.copy(loading = false, error = e.message, status = e.message ?: "Giriş olmadı") }
            }
        }
    }

    /** Searches products for the current query. */
    fun search(page: Int = 1) {
        val q = _ui.value.query.trim()
        // The query is trimmed before its length is checked, so "  a " counts as one character and
        // is refused.
        if (q.length < 2) {
            _ui.update { it.copy(error = "En az 2 karakter yazın") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(searching = true, error = null) }
            // The success value carries the hits, the current page and the total page count. These
            // replace the previous search results completely.
            val result = withContext(Dispatchers.IO) { SearchResult(this@ReportViewModel, q, page)() }
            result.onSuccess { p ->
                _ui.update {
                    it.copy(searching = false, searchHits = p.products, searchPage = p.page, searchPages = p.totalPages, error = null)
                }
            }.onFailure { e ->
                _ui.update { it.copy(searching = false, searchPage = page, searchPages = 1, error = e.message) }
            }
        }
    }

    fun addHit(hit: ProductHit) {
        // saveSharedWatch returns the whole updated list. Binds are not re-synced here, because
        // adding a code cannot orphan a group.
        _ui.update { it.copy(list = files.saveSharedWatch(hit.asWatchCode()), error = null) }
    }

    fun removeCode(code: String) {
        // Binds are re-synced against the new list so no group keeps the removed code. The code is
        // also dropped from picked, ignoring case.
        val list = files.removeSharedWatchCode(code)
        _ui.update {
            val cleanedBinds = files.syncedBinds(list)
            it.copy(
                list = list,
                binds = cleanedBinds,
                picked = it.picked.filterNot { c -> c.equals(code, true) }.toSet(),
            )
        }
    }

    /** Toggle a code in the set used by the bind button. */
    fun togglePicked(code: String) {
        _ui.update { s ->
            val cur = s.picked.toMutableSet()
            // The match ignores case, so "AB12" removes a picked "ab12" instead of adding a second
            // entry that differs only in case.
            val existing = cur.find { it.equals(code, true) }
            if (existing != null) cur.remove(existing)
            else cur.add(code)
            s.copy(picked = cur, error = null)
        }
    }

    /** Binds the picked codes into one group. Picked must hold >= 2. */
    fun bindPicked() {
        val sel = _ui.value.picked.toList()
        if (sel.size < 2) {
            _ui.update { it.copy(error = "Bağlamak için en az iki ürün seçin") }
            return
        }
        // The storage call returns the new list together with the new binds. picked is cleared so
        // the next group starts from an empty selection.
        val r = files.bindSharedProducts(sel)
        _ui.update { it.copy(list = r.first, binds = r.second, picked = emptySet(), error = null) }
    }

    /** Splits one group out of the bind set back to its members. */
    fun unbindGroup(codes: List<String>) {
        // Only binds change; the watch list itself keeps every member of the split group.
        val next = files.unbindSharedProducts(codes)
        _ui.update { it.copy(binds = next, error = null) }
    }

    fun ensurePromos() {
        // Loads only when nothing is held and no load is running. An empty result therefore
        // triggers another load on the next call.
        if (_ui.value.promos.isEmpty() && !_ui.value.promosLoading) loadPromos()
    }

    /** Loads the promoted products. */
    fun loadPromos() {
        // This guard keeps one promotion load at a time, even when called directly instead of
        // through ensurePromos.
        if (_ui.value.promosLoading) return
        viewModelScope.launch {
            _ui.update { it.copy(promosLoading = true, error = null, promoLabel = "Promosyonlar alınıyor…") }
            val result = withContext(Dispatchers.IO) { LoadPromosResult(this@ReportViewModel)() }
            result.onSuccess { list ->
                _ui.update {
                    it.copy(
                        promosLoading = false,
                        error = null,
                        promos = list,
                        promoLabel = "${list.size} promosyonlu ürün",
                    )
                }
            }.onFailure { e ->
                _ui.update { it.copy(promosLoading = false, error = e.message) }
            }
        }
    }

    /**
     * Reloads the shared watch list and its binds, and drops picked codes
     * that are no longer in the list.
     */
    fun refreshWatch() {
        val fresh = files.loadSharedWatchCodes()
        val binds = files.syncedBinds(fresh)
        _ui.update { s ->
            val keys = fresh.map { it.code.lowercase() }.toSet()
            val pickedFresh = s.picked.filter { keys.contains(it.lowercase()) }
            s.copy(list = fresh, binds = binds, picked = pickedFresh.toSet())
        }
    }

    /** Starts a sales report for the selected stores and the whole watch list. */
    fun startSales() {
        if (_ui.value.loading) return
        // The watch list is re-read from storage, not taken from Ui.list, and it is shown even
        // when the run is refused below.
        val codes = files.loadSharedWatchCodes()
        val stores = selectedStores()
        _ui.update { it.copy(list = codes) }
        // The combined case is checked first so it gets its own message. Only after that is each
        // missing part reported alone.
        if (stores.isEmpty() && codes.isEmpty()) {
            _ui.update { it.copy(loading = false, error = "Mağaza seçilmedi ve ürün listesi boş.", job = null) }
            return
        }
        if (stores.isEmpty()) {
            _ui.update { it.copy(loading = false, error = "Mağaza seçilmedi. Mağazalar ekranından işaretleyin.", job = null) }
            return
        }
        if (codes.isEmpty()) {
            _ui.update { it.copy(loading = false, error = "Ürün listesi boş. Önce ürün ekleyin.", job = null) }
            return
        }
        val settings = _ui.value.settings
        // Photo work from an earlier run is cancelled before the reports are cleared, so it cannot
        // write into the new run's state.
        photoJob?.cancel()
        imageFill?.cancel()
        // Each sales run takes a new generation. The final result from an older run compares
        // against it and is dropped, so it cannot overwrite the newer run's state.
        val generation = ++salesGeneration
        // The live cache and stamp are cleared and liveGeneration is bumped, so a render still
        // running from the old reports cannot store or show its bundle.
        fetchingPhotos = false
        liveBundle = null
        liveStamp = ""
        ++liveGeneration
        // The progress total is stores × codes; for example, 3 stores and 10 codes give 30 steps.
        // The photo counters go back to their defaults.
        _ui.update { it.copy(list = codes, loading = true, error = null, reports = emptyList(),
            job = LiveJob("Satış raporu", "Hazırlanıyor", "Başlıyor…", "", 0, stores.size * codes.size),
            photosBusy = false, photosDone = 0, photosTotal = 0, photosFailed = 0,
            photosAttempted = false, photosNote = null) }
        viewModelScope.launch {
            // The generation captured above goes with the run, so the run's results can be checked
            // against salesGeneration later.
            runSalesReport(stores, codes, generation, settings)
        }
    }

    /** Starts the ciro report for the selected stores. */
    fun startCiro() {
        if (_ui.value.loading) return
        val stores = selectedStores()
        if (stores.isEmpty()) {
            _ui.update { it.copy(loading = false, error = "Mağaza seçilmedi. Mağazalar ekranından işaretleyin.", job = null) }
            return
        }
        val settings = _ui.value.settings
        // The ciro progress counts one step per selected store, and earlier ciro results are
        // cleared before the run starts.
        _ui.update { it.copy(loading = true, error = null, ciros = emptyList(),
            job = LiveJob("Ciro", "Hazırlanıyor", "Başlıyor…", "", 0, stores.size)) }
        viewModelScope.launch {
            startCiroStores(stores, settings)
        }
    }

    /** Renders the demo-data preview for the current layout, cached per layout. */
    fun prepareMatrixPreview(axis: MatrixAxis) {
        // Remember the choice so later renders use the same layout.
        pendingAxis = axis
        // Claiming the sample kind here makes any live render finishing later leave the preview
        // alone.
        shownKind = "sample"
        showOrRender(
            kind = "sample",
            axis = axis,
            cached = sampleBundle,
            ownsState = { shownKind == "sample" },
            render = {
                val pack = samplePack ?: buildMatrixPreview(api).also { samplePack = it }
                val pair = renderMatrixSharePair(
                    getApplication<Application>(), pack.table,
                    "onizleme-magaza-ust.png", "onizleme-urun-ust.png", true,
                )
                MatrixBundle(
                    PreparedImage(pair.storesOnTop, pack.caption, pack.note),
                    PreparedImage(pair.productsOnTop, pack.caption, pack.note),
                )
            },
            store = { sampleBundle = it },
        )
    }

    private var samplePack: MatrixPreviewPack? = null

    /** Rebuilds the preview only when the underlying report set actually changed. */
    fun prepareLiveMatrix(axis: MatrixAxis, quiet: Boolean = false) {
        // republishMatrix reads the layout from here.
        pendingAxis = axis
        // Empty reports mean there is nothing to draw, so the call returns without touching the
        // preview.
        val filled = ensureImageUrls(_ui.value.reports)
        if (filled.isEmpty()) return
        // The list is written back only when ensureImageUrls changed it, which avoids a needless
        // state emission.
        if (filled != _ui.value.reports) _ui.update { it.copy(reports = filled) }
        shownKind = "live"
        val snapshot = _ui.value
        // For binds [[a,b]] and one report S1 with a qty 2 and c qty 1, the stamp is
        // "a,b#S1:a=2,c=1". Image URLs are not part of the stamp, so a change to photos alone does
        // not drop the cache.
        val stamp = snapshot.binds.joinToString(";") { it.joinToString(",") } + "#" +
            filled.joinToString("|") {
                it.storeCode + ":" +
                    it.products.joinToString(",") { p -> "${p.code}=${p.qty}" }
            }
        if (stamp != liveStamp) {
            liveBundle = null
            liveStamp = stamp
            liveGeneration++
            _ui.update {
                it.copy(
                    photosBusy = false, photosDone = 0, photosTotal = 0, photosFailed = 0,
                    photosAttempted = false, photosNote = null,
                )
            }
        }
        // While a photo fetch runs, the existing bundle is shown for the requested axis, and
        // republishMatrix replaces it as photos arrive.
        if (fetchingPhotos && liveBundle != null) {
            _ui.update { it.copy(sharePreview = liveBundle!!.image(axis).state("live-${axis.name}")) }
            return
        }
        // The render and store closures compare against this captured value. A stamp change or a
        // new sales run during rendering makes both of them do nothing.
        val ownGeneration = liveGeneration
        showOrRender(
            kind = "live",
            axis = axis,
            cached = liveBundle,
            ownsState = { shownKind == "live" && ownGeneration == liveGeneration },
            render = {
                val pair = renderMatrixSharePair(
                    getApplication<Application>(), matrixTableFromReports(filled, snapshot.list, snapshot.binds),
                    "satis-magaza-ust.png", "satis-urun-ust.png", false,
                )
                val caption = reportCaption("Satış raporu", filled.map { it.storeCode })
                MatrixBundle(
                    PreparedImage(pair.storesOnTop, caption, ""),
                    PreparedImage(pair.productsOnTop, caption, ""),
                )
            },
            store = { if (ownGeneration == liveGeneration) liveBundle = it },
            quiet = quiet,
        )
    }

    /**
     * Replaces each product's image URL with its share photo URL. Returns the
     * same list when nothing changed.
     */
    private fun ensureImageUrls(reports: List<StoreReport>): List<StoreReport> {
        // A product keeps its URL when sharePhotoUrl returns null or the same value. Reports with
        // no change keep their identity, and the whole list is returned as is when nothing
        // changed.
        var changed = false
        val next = reports.map { report ->
            var rowChanged = false
            val products = report.products.map { product ->
                val fixed = sharePhotoUrl(product.imageUrl)
                if (fixed == null || fixed == product.imageUrl) product
                else { rowChanged = true; changed = true; product.copy(imageUrl = fixed) }
            }
            if (rowChanged) report.copy(products = products) else report
        }
        return if (changed) next else reports
    }

    /**
     * Looks up photo URLs for products that have none, in the background,
     * and merges them into the reports on screen.
     */
    internal fun scheduleImageFill(snapshot: List<StoreReport>, generation: Int) {
        // This returns at once when every product already has a usable share URL, so there is
        // nothing to look up.
        if (snapshot.none { report -> report.products.any { sharePhotoUrl(it.imageUrl) == null } }) return
        imageFill?.cancel()
        imageFill = viewModelScope.launch {
            val filled = withContext(Dispatchers.IO) { withRakipImages(snapshot, null) }
            // The result is dropped if a newer sales run started or the lookup found nothing. The
            // identity check works because withRakipImages returns the same list when nothing
            // changed.
            if (generation != salesGeneration || filled === snapshot) return@launch
            // The result is merged into the current reports rather than replacing them, because
            // they may have changed while the lookup ran.
            _ui.update { it.copy(reports = mergeRakipImages(it.reports, filled)) }
        }
    }

    /** Fills missing photo URLs from RakipImages. Returns the same list when nothing changed. */
    internal fun withRakipImages(reports: List<StoreReport>, client: OkHttpClient?): List<StoreReport> {
        // Each product without a usable share URL triggers one RakipImages lookup by barcode and
        // code, so this blocks; callers run it on Dispatchers.IO. client is null or a mobile-data
        // client, and a blank or null answer leaves the product unchanged.
        var changed = false
        val next = reports.map { report ->
            var rowChanged = false
            val products = report.products.map { product ->
                var result = product
                if (sharePhotoUrl(product.imageUrl) == null) {
                    val url = RakipImages.lookup(listOf(product.barcode), product.code, client)
                    if (!url.isNullOrBlank()) {
                        rowChanged = true
                        changed = true
                        result = product.copy(imageUrl = url)
                    }
                }
                result
            }
            if (rowChanged) report.copy(products = products) else report
        }
        return if (changed) next else reports
    }

    /** Copies photo URLs found in [filled] onto products in [current] that still lack one. */
    internal fun mergeRakipImages(current: List<StoreReport>, filled: List<StoreReport>): List<StoreReport> {
        // URLs are keyed by lower-case code. If two products share a code, the later one in filled
        // wins.
        val urls = filled.flatMap { it.products }
            .mapNotNull { product -> sharePhotoUrl(product.imageUrl)?.let { product.code.lowercase() to it } }
            .toMap()
        var changed = false
        val next = current.map { report ->
            var rowChanged = false
            val products = report.products.map { product ->
                val nextUrl = urls[product.code.lowercase()]
                // A URL is copied only onto products still lacking a usable one, so URLs set since
                // the snapshot was taken are kept.
                if (sharePhotoUrl(product.imageUrl) == null && !nextUrl.isNullOrBlank() && nextUrl != product.imageUrl) {
                    rowChanged = true
                    changed = true
                    product.copy(imageUrl = nextUrl)
                } else {
                    product
                }
            }
            if (rowChanged) report.copy(products = products) else report
        }
        return if (changed) next else current
    }

    /** Sets the image URL of every product with [code] in the reports on screen. */
    internal fun applyRakipUrl(code: String, url: String) {
        // The code match ignores case and applies across every report. Unlike the helpers above,
        // this always copies the lists, even when nothing matches.
        _ui.update { state ->
            state.copy(
                reports = state.reports.map { report ->
                    report.copy(
                        products = report.products.map { product ->
                            if (product.code.equals(code, true)) product.copy(imageUrl = url) else product
                        },
                    )
                },
            )
        }
    }

    /**
     * There are three paths. A cached image whose file exists is shown at once. A running render
     * of the same kind is left to finish. Otherwise a new render is launched, and the stored
     * bundle later serves both axes.
     */
    private fun showOrRender(
        kind: String,
        axis: MatrixAxis,
        cached: MatrixBundle?,
        ownsState: () -> Boolean,
        render: suspend () -> MatrixBundle,
        store: (MatrixBundle) -> Unit,
        quiet: Boolean = false,
    ) {
        pendingAxis = axis
        val bundleKey = "$kind-${axis.name}"
        // A bundle carries both layouts; reuse it only while its file still exists.
        val image = cached?.image(axis)?.takeIf { it.file.exists() }
        if (cached != null && image != null) {
            _ui.update { it.copy(sharePreview = image.state(bundleKey)) }
            return
        }
        // A running render of the other kind does not block this one. renderJob is simply replaced
        // by the new launch.
        if (renderKind == kind && renderJob?.isActive == true) {
            // Only surface the spinner if nothing is on screen yet.
            if (!quiet && _ui.value.sharePreview.filePath == null) {
                _ui.update { it.copy(sharePreview = SharePreviewState(busy = true, key = bundleKey)) }
            }
            return
        }
        renderKind = kind
        renderJob = viewModelScope.launch {
            if (!quiet) {
                // The spinner key uses pendingAxis, which may already differ from this call's axis
                // if a newer request came in.
                _ui.update { it.copy(sharePreview = SharePreviewState(busy = true, key = "$kind-${pendingAxis.name}")) }
            }
            val result = withContext(Dispatchers.IO) { runCatching { render() } }
            result.onSuccess { bundle ->
                store(bundle)
                if (ownsState()) {
                    // The axis is read after rendering, so an axis change made during the render
                    // shows the matching half of the same bundle.
                    val shown = pendingAxis
                    _ui.update { it.copy(sharePreview = bundle.image(shown).state("$kind-${shown.name}")) }
                }
            }.onFailure { e ->
                if (ownsState()) _ui.update { it.copy(sharePreview = SharePreviewState(), error = e.message) }
            }
        }
    }

    fun shareCiro(context: Context, rows: List<CiroShareRow>? = null) {
        // Rows default to the current ciro results.
        val shareRows = rows ?: _ui.value.ciros.map { it.toShareRow() }
        // Nothing to share, or a share already in progress, ends the call. sharingId allows one
        // share at a time across ciro and preview shares.
        if (shareRows.isEmpty() || _ui.value.sharingId != null) return
        viewModelScope.launch {
            _ui.update { it.copy(sharingId = "ciro") }
            // The ciro image is built on the IO dispatcher before the share intent is started on
            // the main context.
            val file = withContext(Dispatchers.IO) { shareCiroImage(context, shareRows) }
            // A share that can't start shows as the error, and the slot is freed all the same.
            runCatching {
                shareToWhatsApp(
                    context,
                    reportCaption("Mağaza ciro raporu", shareRows.map { it.storeName }),
                    file,
                )
            }.onFailure { e -> _ui.update { it.copy(error = e.message) } }
            _ui.update { it.copy(sharingId = null) }
        }
    }

    private fun StoreCiro.toShareRow(): CiroShareRow =
        CiroShareRow(storeName, kdv, kdvli, date ?: "", musteri)

    // ---- Report image preparation + send ---------------------------------- //

    /** Fetches the missing sales photos. */
    fun bringSalesImages() = startPhotoFetch()

    /** Shares the prepared preview image. */
    fun sharePreparedPreview(context: Context) = deliverShare(context)

    private fun deliverShare(context: Context) {
        val preview = _ui.value.sharePreview
        // A preview with no file path cannot be shared. The caption and path are read once, before
        // launch, so later preview changes do not affect this share.
        val path = preview.filePath ?: return
        if (_ui.value.sharingId != null) return
        viewModelScope.launch {
            _ui.update { it.copy(sharingId = "preview") }
            runCatching { shareToWhatsApp(context, preview.caption, File(path)) }
                .onFailure { e -> _ui.update { it.copy(error = e.message) } }
            _ui.update { it.copy(sharingId = null) }
        }
    }

    /** URLs are the distinct set the image shows, not the distinct set the sales rows carry. */
    private fun salesPhotoUrls(): List<String> {
        // Normalised URLs are written back first. The table is then built with the current list
        // and binds, so the URL count matches what the rendered image shows.
        val filled = ensureImageUrls(_ui.value.reports)
        if (filled != _ui.value.reports) _ui.update { it.copy(reports = filled) }
        return matrixTableFromReports(filled, _ui.value.list, _ui.value.binds)
            .products.mapNotNull { sharePhotoUrl(it.imageUrl) }.distinct()
    }

    /**
     * Fills missing photo URLs, downloads the photos over mobile data and
     * republishes the matrix. Without mobile data it only counts the photos
     * that are not cached yet.
     */
    private fun startPhotoFetch() {
        // This refuses to start while photos are being fetched or a report is loading.
        if (_ui.value.photosBusy || _ui.value.loading) return
        photoJob?.cancel()
        photoJob = viewModelScope.launch {
            // The flag is set inside the job, and the finally block clears it even when the job is
            // cancelled.
            fetchingPhotos = true
            try {
                _ui.update {
                    it.copy(
                        photosBusy = true, photosDone = 0, photosTotal = 0, photosFailed = 0,
                        photosAttempted = false, photosNote = "Eksik görseller aranıyor…",
                    )
                }
                // Waiting for the background fill first lets its URLs land in the reports before
                // this fill reads them.
                imageFill?.join()
                // Awaited in this job itself, which holds the mobile-data request until it ends.
                val cellular = cellularNetwork()
                // capClient is null when there is no mobile network. That null client is still
                // passed to withRakipImages for the URL lookup.
                val capClient = cellular?.let { cellularClient(it) }
                val filled = withContext(Dispatchers.IO) { withRakipImages(ensureImageUrls(_ui.value.reports), capClient) }
                if (filled != _ui.value.reports) _ui.update { it.copy(reports = filled) }
                val urls = salesPhotoUrls()
                if (urls.isEmpty()) {
                    _ui.update { it.copy(photosBusy = false, photosDone = 0, photosTotal = 0, photosFailed = 0,
                        photosAttempted = true, photosNote = "Tabloda kayıtlı görsel adresi yok.") }
                    return@launch
                }
                // photosTotal first counts distinct table URLs. The mobile branch replaces it with
                // the number of distinct products that have a usable URL, and the two counts can
                // differ.
                _ui.update { it.copy(photosTotal = urls.size, photosNote = "Mobil veri aranıyor…") }
                if (capClient != null) {
                    var failed = 0
                    val products = _ui.value.reports.flatMap { it.products }
                        .distinctBy { it.code.lowercase() }
                        .filter { sharePhotoUrl(it.imageUrl) != null }
                    _ui.update { it.copy(photosTotal = products.size) }
                    products.forEachIndexed { i, product ->
                        _ui.update { it.copy(photosDone = i, photosNote = "Görseller ${i + 1}/${products.size}") }
                        val saved = withContext(Dispatchers.IO) {
                            savedPhotoExists(product, capClient)
                        }
                        if (!saved) failed++
                        // Redraw after every photo that landed.
                        if (saved) republishMatrix(failed)
                        _ui.update { it.copy(photosDone = i + 1, photosFailed = failed) }
                    }
                    // A final redraw always runs, so the note in the image reflects the final
                    // failure count.
                    republishMatrix(failed)
                    val note = if (failed == 0) "Görseller hazır (${products.size})."
                        else "$failed görsel inmedi. Tablo eksik."
                    _ui.update { it.copy(photosBusy = false, photosFailed = failed,
                        photosAttempted = true, photosNote = note) }
                } else {
                    // No mobile data: count the photos that are not cached yet.
                    val failed = urls.count { cachedShareFile(getApplication<Application>(), it) == null }
                    republishMatrix(failed)
                    _ui.update {
                        it.copy(
                            photosBusy = false, photosDone = urls.size,
                            photosFailed = failed, photosAttempted = true,
                            photosNote = if (failed == 0) "Görseller hazır (${urls.size})."
                                else "Mobil veri yok. $failed görsel indirilemedi. Tablo eksik.",
                        )
                    }
                }
            } finally {
                fetchingPhotos = false
            }
        }
    }

    /** Redraws the live matrix from the current reports and shows it. */
    private suspend fun republishMatrix(failed: Int) {
        // Empty reports leave the preview as it is. The axis, list and binds are read before
        // rendering, so later edits wait for the next redraw.
        val reports = _ui.value.reports
        if (reports.isEmpty()) return
        val axis = pendingAxis
        val list = _ui.value.list
        val binds = _ui.value.binds
        val bundle = withContext(Dispatchers.IO) {
            val pair = renderMatrixSharePair(
                getApplication<Application>(), matrixTableFromReports(reports, list, binds),
                "satis-magaza-ust.png", "satis-urun-ust.png", false,
            )
            val caption = reportCaption("Satış raporu", reports.map { it.storeCode })
            // The note is empty when every photo arrived. Otherwise both images carry the failure
            // count.
            val note = if (failed == 0) "" else "$failed görsel inmedi. Tablo eksik."
            MatrixBundle(
                PreparedImage(pair.storesOnTop, caption, note),
                PreparedImage(pair.productsOnTop, caption, note),
            )
        }
        // The bundle is stored and shown without checking liveGeneration or shownKind.
        liveBundle = bundle
        val key = "live-${axis.name}"
        _ui.update { it.copy(sharePreview = bundle.image(axis).state(key)) }
    }

    /** Shows what the running request is doing, as plain text on screen. */
    internal fun pushJob(title: String, step: String, headline: String, detail: String, done: Int, total: Int) {
        _ui.update { s ->
            val prev = s.job?.lines.orEmpty()
            // Headlines form a rolling log of the last 6. A repeat of the last headline is not
            // added again: [A, B] plus B stays [A, B], while [A, B] plus C becomes [A, B, C].
            val lines = if (prev.lastOrNull() == headline) prev else (prev + headline).takeLast(6)
            // Every progress call sets loading to true, so no new run starts while one reports.
            s.copy(
                loading = true,
                status = headline,
                job = LiveJob(title, step, headline, detail, done, total, lines),
            )
        }
    }

    private fun selectedStores(): List<StoreRecord> {
        // Stores come back in the order of settings.stores, not the order they were selected in.
        // Selected ids that match no store are ignored.
        val ids = _ui.value.settings.selectedStoreIds.toSet()
        return _ui.value.settings.stores.filter { it.id in ids }
    }

}
