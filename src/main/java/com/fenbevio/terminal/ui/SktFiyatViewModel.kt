/*
 * Drives the SKT screen. It restores a saved session or logs in through the store gate. It stages
 * a scanned or searched product with an editable date and keeps the server's row list in step. It
 * also sends picked rows to a portal and builds the list as a PDF to print or e-mail. All visible
 * state is one immutable Ui value in _ui, replaced by copy, and network calls run on
 * Dispatchers.IO inside viewModelScope. The session lives in token, storeCode and storeName.
 * persistSession writes it after login, token renewal or a password change, and dropSession clears
 * it. The revision and writeGen counters let applyRows and the 3-second poll drop snapshots that
 * are older than the rows shown or that a later write has overtaken.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.data.SktPrintPrefs
import com.fenbevio.terminal.data.SktSessionStore
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.ProductApi
import com.fenbevio.terminal.net.SktApi
import com.fenbevio.terminal.net.SktDatePart
import com.fenbevio.terminal.net.SktException
import com.fenbevio.terminal.net.SktGroup
import com.fenbevio.terminal.net.SktRow
import com.fenbevio.terminal.net.isPdfPayload
import com.fenbevio.terminal.net.sktDisplayDate
import com.fenbevio.terminal.net.sktGateText
import com.fenbevio.terminal.net.sktPicks
import com.fenbevio.terminal.net.sktPortalDate
import com.fenbevio.terminal.net.sktPreselected
import com.fenbevio.terminal.net.sktSameCode
import com.fenbevio.terminal.net.sktShiftDate
import com.fenbevio.terminal.net.sktStoreDate
import com.fenbevio.terminal.net.sktToday
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Takes the Application so the settings, print preference and session stores can be built from it,
 * and so lookup can pass getApplication() to the scan sounds.
 */
class SktFiyatViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Internal rather than private, so code in the same module outside the class can reach it.
     */
    internal val sktApi = SktApi()
    /**
     * Read only by confirmSend, for the portal store code and password.
     */
    private val settings = SettingsRepository(app)
    private val printPrefs = SktPrintPrefs(app)
    /**
     * Read once in init, saved by persistSession and cleared by dropSession.
     */
    private val sessionStore = SktSessionStore(app)

    // Store identity.
    private var storeCode: String = ""
    /**
     * Shown in the gate header; persistSession falls back to storeCode when this is blank.
     */
    private var storeName: String = ""
    /**
     * Null means logged out: confirmDate, delete, changePassword and clearList return early, and
     * the poll loop ends at its next turn.
     */
    private var token: String? = null
    /** Son uygulanan sunucu revizyonu; daha eski anlık görüntüler yok sayılır. */
    internal var revision: Long = 0
    /** Ağa ürün arayan tek çağrı aynı anda koşsun; ikinci basış sıraya girer. */
    private val scanMutex = Mutex()
    /**
     * Used by findProduct for exact-code and search lookups.
     */
    internal val api = ProductApi()
    /**
     * The only writable state holder; every action replaces its value with a copy, so collectors
     * of ui always see a whole snapshot.
     */
    internal val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /** Son üretilen PDF'in baytları. */
    private var builtPdf: ByteArray? = null

    /** Son üretilen PDF'in görselli olup olmadığı. */
    private var builtWithImages: Boolean? = null

    /** Son üretilen PDF'in dosya adı. */
    private var builtFileName: String? = null

    /** İndirilenler klasörüne kaydedilen PDF'in adı; yeni üretimde sıfırlanır. */
    private var builtSavedName: String? = null

    /**
     * Set by init after the preference read or by setPrintImages. If setPrintImages runs before
     * the read finishes, init returns at its check, so the stored value does not replace the
     * user's choice.
     */
    private var imagesLoaded = false
    /** Elle arama her açılış/kapanışta artar; eski aramaların sonuçları ayırt edilir. */
    private var manualEpoch = 0
    /**
     * At most one poll runs: startPoll cancels this job before launching a new one, and
     * dropSession and onCleared cancel it.
     */
    private var pollJob: Job? = null
    /** Yazma nesli: sonradan başlayan bir yazım, önceki yazımın sonucunu geçersiz kılar. */
    internal var writeGen = 0

    /**
     * Runs once per view model. It loads the image preference, then restores any saved session,
     * fetches a fresh snapshot for it and starts polling.
     */
    init {
        viewModelScope.launch {
            // Görsel tercihi okunamazsa görselsiz başlanır.
            val on = runCatching { printPrefs.images() }.getOrDefault(false)
            // Guards against setPrintImages having already set the preference while the read was
            // suspended.
            if (imagesLoaded) return@launch
            imagesLoaded = true
            // A failed read is treated the same as no saved session, so the gate is shown.
            val saved = runCatching { sessionStore.read() }.getOrNull()
            if (saved == null) {
                _ui.update { it.copy(printImages = on) }
                return@launch
            }
            storeCode = saved.code
            storeName = saved.name
            token = saved.token
            // The store appears logged in with the saved name before the network answers, so the
            // list screen opens at once.
            _ui.update { it.copy(printImages = on, loggedIn = true, storeName = saved.name) }
            try {
                // The snapshot carries a possibly renewed token, a revision and the rows; the
                // fetch runs off the main thread.
                val snap = withContext(Dispatchers.IO) { SktSnapFetch(this@SktFiyatViewModel, saved).run() }
                // Bu sırada oturum değiştiyse eski anlık görüntü uygulanmaz.
                if (token != saved.token) return@launch
                // Stores a renewed token before the rows are applied, so later calls use it.
                keepToken(snap.token)
                applyRows(snap.revision, snap.rows)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only a session error logs out. Any other failure is swallowed, so the saved
                // session stays, the list stays empty and polling still starts below.
                if (error is SktException && error.session) {
                    sessionEnded()
                    return@launch
                }
            }
            // token may already be null if logout or sessionEnded ran while the snapshot was
            // loading.
            if (token != null) startPoll()
        }
    }

    /**
     * Unknown group ids are ignored, so scanGroup always holds an id SktGroup.fromId recognizes.
     */
    fun selectScanGroup(id: String) {
        if (SktGroup.fromId(id) == null) return
        _ui.update { it.copy(scanGroup = id) }
    }

    /**
     * Accepts the literal "tumu", which is also the Ui default, or any id SktGroup.fromId
     * recognizes; anything else leaves the filter unchanged.
     */
    fun selectFilter(id: String) {
        if (id != "tumu" && SktGroup.fromId(id) == null) return
        _ui.update { it.copy(filter = id) }
    }

    /**
     * Scans are ignored while a date is pending, the chooser, manual search or settings is open,
     * or the trimmed code is shorter than 2 characters. For example, " 7 " trims to "7" and is
     * dropped.
     */
    fun onScanned(raw: String) {
        val state = _ui.value
        if (state.pending != null || state.chooser != null || state.manualOpen || state.settingsOpen) return
        val code = raw.trim()
        if (code.length < 2) return
        viewModelScope.launch {
            // Lookups queue on scanMutex, so two quick scans never search at the same time or
            // stage over each other.
            scanMutex.withLock {
                // Kilit beklenirken bir diyalog açılmış olabilir; durum yeniden denetlenir.
                val now = _ui.value
                if (now.pending == null && now.chooser == null && !now.manualOpen && !now.settingsOpen) {
                    lookup(code)
                }
            }
        }
    }

    /**
     * Refused while a date or chooser is open. The epoch bump makes any search still in flight
     * discard its result.
     */
    fun openManual() {
        val state = _ui.value
        if (state.pending != null || state.chooser != null || state.manualOpen) return
        manualEpoch++
        _ui.update { it.copy(manualOpen = true, manual = ManualSearch()) }
    }

    /**
     * The epoch bump drops late search results, and resetting manual clears the query for the next
     * opening.
     */
    fun closeManual() {
        manualEpoch++
        _ui.update { it.copy(manualOpen = false, manual = ManualSearch()) }
    }

    fun setManualQuery(value: String) {
        // Input is cut to 100 characters, the same upper bound searchManual checks.
        _ui.update { it.copy(manual = it.manual.copy(query = value.take(100))) }
    }

    /**
     * Year, month and day setters all go through shiftDate, which ignores them when no date is
     * pending.
     */
    fun setYear(year: Int) = shiftDate(SktDatePart.YEAR, year)

    fun setMonth(month: Int) = shiftDate(SktDatePart.MONTH, month)

    fun setDay(day: Int) = shiftDate(SktDatePart.DAY, day)

    /**
     * Discards the staged product without saving anything.
     */
    fun dismissDate() {
        _ui.update { it.copy(pending = null) }
    }

    /**
     * Turns a search result into the pending date using the current scanGroup. It only works while
     * the manual panel is open and no other dialog is up.
     */
    fun pickManual(hit: ProductHit) {
        val current = _ui.value
        if (!current.manualOpen || current.pending != null || current.chooser != null) return
        val pending = pendingFor(hit, current.scanGroup)
        // pendingFor returns null when the product code is blank even after trimming; the panel
        // stays open with a message.
        if (pending == null) {
            _ui.update {
                it.copy(manual = it.manual.copy(message = "Geçersiz ürün kodu"))
            }
            return
        }
        // Bumping the epoch makes a search still running for this panel drop its result after the
        // panel closes.
        manualEpoch += 1
        _ui.update {
            it.copy(
                manualOpen = false,
                pending = pending,
                chooser = null,
                manual = ManualSearch()
            )
        }
    }

    /**
     * The query is checked again after trimming. Each accepted call gets a new epoch, so only the
     * newest search, on a still-open panel, writes its results.
     */
    fun searchManual(page: Int) {
        val snapshot = _ui.value
        if (!snapshot.manualOpen) return
        val query = snapshot.manual.query.trim()
        // Checks the trimmed length, so "  a " (length 1) is rejected with page and results reset
        // rather than sent to the server.
        if (query.length < 2 || query.length > 100) {
            _ui.update {
                it.copy(
                    manual = it.manual.copy(
                        loading = false,
                        message = "En az 2, en fazla 100 karakter yazın.",
                        results = emptyList(),
                        page = 1,
                        totalPages = 1
                    )
                )
            }
            return
        }
        // Captures this search's epoch; any later open, close, pick or search bumps manualEpoch
        // and makes this result stale.
        val epoch = ++manualEpoch
        viewModelScope.launch {
            // Shows loading only if the panel is still open and no newer search has started.
            _ui.update {
                if (!it.manualOpen || epoch != manualEpoch) it
                else it.copy(
                    manual = it.manual.copy(
                        loading = true,
                        message = "Ürünler aranıyor…"
                    )
                )
            }
            // The helper returns a Result, so a failed search arrives as a value and is not thrown
            // here.
            val outcome = withContext(Dispatchers.IO) {
                sktFiyatSearchManualResult(this@SktFiyatViewModel, query, page)
            }
            // A stale search ends here without touching the state.
            if (epoch != manualEpoch) return@launch
            val result = outcome.getOrNull()
            // The message comes first from the exception text. Otherwise a null result gives a
            // failure text and zero matches give a not-found hint. Else it is a summary, e.g.
            // total 37 on page 2 of 4 gives "37 ürün · Sayfa 2 / 4". Missing page fields default
            // to 1.
            _ui.update {
                if (!it.manualOpen || epoch != manualEpoch) it
                else it.copy(
                    manual = it.manual.copy(
                        loading = false,
                        results = result?.products.orEmpty(),
                        page = result?.page ?: 1,
                        totalPages = result?.totalPages ?: 1,
                        message = outcome.exceptionOrNull()?.message ?: when {
                            result == null -> "Arama başarısız"
                            result.total == 0 -> "Eşleşen ürün bulunamadı. Başka bir ad veya barkod deneyin."
                            else -> "${result.total} ürün · Sayfa ${result.page} / ${result.totalPages}"
                        }
                    )
                )
            }
        }
    }

    /**
     * The store code is trimmed but the password is sent as typed. Only an empty password is
     * rejected locally, so "  " passes this check.
     */
    fun login(code: String, password: String) {
        val trimmed = code.trim()
        if (trimmed.isBlank() || password.isEmpty()) {
            _ui.update { it.copy(gateError = "Mağaza kodu ve şifre gerekli.", gateUnknown = false) }
            return
        }
        viewModelScope.launch {
            try {
                // Clears old gate errors and shows the spinner before the call.
                _ui.update { it.copy(gateLoading = true, gateError = null, gateUnknown = false) }
                // Returns a Result, so login failures come back as values; only cancellation is
                // rethrown below.
                val resultOutcome = withContext(Dispatchers.IO) {
                    sktFiyatLoginResult(this@SktFiyatViewModel, trimmed, password)
                }
                val loginFailure = resultOutcome.exceptionOrNull()
                if (loginFailure is CancellationException) throw loginFailure
                val result = resultOutcome.getOrNull()
                // A success with a blank token counts as a failed login.
                if (result == null || result.token.isBlank()) {
                    // Only SktException supplies the unknown flag and the whatsapp value that
                    // sktGateText combines into the gate text.
                    val loginError = loginFailure as? SktException
                    _ui.update {
                        it.copy(
                            gateUnknown = loginError?.unknown == true,
                            gateError = sktGateText(
                                loginError?.message ?: loginFailure?.message ?: "Giriş yapılamadı.",
                                loginError?.unknown == true,
                                loginError?.whatsapp
                            ),
                            gateLoading = false
                        )
                    }
                    return@launch
                }
                // The session fields must be set before persistSession, which reads them.
                token = result.token
                storeCode = result.code
                storeName = result.name
                // Set directly rather than through applyRows, so the login snapshot is taken even
                // when its revision is below the one held.
                revision = result.revision
                persistSession()
                _ui.update {
                    it.copy(
                        rows = result.rows,
                        loggedIn = true,
                        storeName = result.name,
                        gateError = null,
                        gateUnknown = false,
                        gateLoading = false,
                        note = null
                    )
                }
                // The poll starts only after token and revision hold the new session.
                startPoll()
            } catch (error: CancellationException) {
                // İptal: durumu olduğu gibi bırak, yeniden fırlat
                throw error
            } catch (error: Exception) {
                // Unexpected errors show their message cut to 180 characters, or a default text.
                _ui.update {
                    it.copy(
                        gateError = error.message?.take(180) ?: "Giriş yapılamadı.",
                        gateUnknown = false,
                        gateLoading = false
                    )
                }
            }
        }
    }

    /**
     * Opening always resets the password and clear-list busy flags and errors, even if an earlier
     * request is still running.
     */
    fun openSettings() {
        _ui.update {
            it.copy(
                settingsOpen = true,
                passwordError = null,
                passwordBusy = false,
                clearError = null,
                clearBusy = false
            )
        }
    }

    /**
     * Settings cannot close while a password change or list clear is running, so their results
     * still have a panel to land on.
     */
    fun closeSettings() {
        val state = _ui.value
        if (state.passwordBusy || state.clearBusy) return
        _ui.update { it.copy(settingsOpen = false, passwordError = null, clearError = null) }
    }

    /**
     * Şifre değiştir. Başarılı → API yeni oturum döner, bunu SAKLA, böylece
     * kaydetme/yenileme çalışmaya devam eder. API hataları kullanıcıya
     * GÖSTERİLİR; oturum düşmesi sessionEnded.
     */
    fun changePassword(current: String, next: String) {
        // Without a session nothing happens and no error is shown.
        val t = token ?: return
        val n = next.trim()
        // The lower bound applies to the trimmed value and the upper bound to the raw one, and the
        // raw value is sent. For example, "  abc  " trims to 3 characters and is rejected.
        if (n.length < 4 || next.length > 64) {
            _ui.update { it.copy(passwordError = "Yeni şifre 4–64 karakter olmalı.") }
            return
        }
        viewModelScope.launch {
            _ui.update {
                it.copy(passwordBusy = true, passwordError = null, passwordSaved = false)
            }
            try {
                // Runs off the main thread with the token captured at call time, so a later token
                // renewal does not affect this request.
                val result = withContext(Dispatchers.IO) {
                    SktChangePasswordResult(this@SktFiyatViewModel, t, current, next).run()
                }
                val exc = result.exceptionOrNull()
                if (exc is CancellationException) throw exc
                val session = result.getOrNull()
                // Success needs a non-blank returned token, which replaces the old one so later
                // saves and polls keep working.
                if (session != null && session.token.isNotBlank()) {
                    // Başarı: API yeni token döndü.
                    token = session.token
                    // Blank code or name in the reply keep the current values instead of wiping
                    // them.
                    if (session.code.isNotBlank()) storeCode = session.code
                    if (session.name.isNotBlank()) storeName = session.name
                    persistSession()
                    _ui.update { cur ->
                        cur.copy(
                            note = Note(
                                "ok",
                                "Şifre güncellendi"
                            ),
                            storeName = session.name.ifBlank { cur.storeName },
                            passwordBusy = false,
                            passwordError = null,
                            passwordSaved = true,
                        )
                    }
                    return@launch
                }
                // Başarısız: oturum düşmesi → sessionEnded; diğerleri GÖSTERİLİR.
                // Hata halindeki token AYNEN kalır.
                if (exc is SktException && exc.session) {
                    sessionEnded()
                } else {
                    _ui.update {
                        it.copy(
                            passwordBusy = false,
                            passwordError = exc?.message
                                ?: "Şifre güncellenemedi.",
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unexpected errors keep the session and only show the message on the password
                // form.
                _ui.update {
                    it.copy(
                        passwordBusy = false,
                        passwordError = e.message
                            ?: "Şifre güncellenemedi.",
                    )
                }
            }
        }
    }

    /** Onayla → sakla. */
    fun confirmDate() {
        // Needs both a pending date and a session; the staged product and token are handed to
        // SktConfirmDate.
        val p = _ui.value.pending ?: return
        val t = token ?: return
        viewModelScope.launch { SktConfirmDate(p, this@SktFiyatViewModel, t).run() }
    }

    /** Sil. */
    fun delete(id: String) {
        // No optimistic removal: the row list changes only when the server returns a new snapshot.
        val t = token ?: return
        viewModelScope.launch {
            try {
                // Every write bumps writeGen, so a delete that finishes after a newer write, or
                // after logout, leaves the state as that later action set it.
                writeGen += 1
                val g = writeGen
                val result = withContext(Dispatchers.IO) {
                    sktFiyatDeleteResult(this@SktFiyatViewModel, t, id)
                }
                val exc = result.exceptionOrNull()
                if (exc is CancellationException) throw exc
                // Bu silme beklerken başka bir yazım başladıysa sonucu uygulama.
                if (g != writeGen) return@launch
                val s = result.getOrNull()
                if (s != null) {
                    // A snapshot older than the rows already shown is ignored.
                    if (s.revision >= revision) applyRows(s.revision, s.rows)
                } else {
                    if (exc is SktException && exc.session) {
                        sessionEnded()
                    } else {
                        // Non-session failures keep the list and show a "bad" note.
                        _ui.update { it.copy(note = Note("bad", exc?.message ?: "Silinemedi")) }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(note = Note("bad", e.message ?: "Silinemedi")) }
            }
        }
    }

    // ---------------- dahili ----------------

    /**
     * Revizyon geride değilse satırları uygular. Silme iyimser DEĞİL: sunucu başarılı dönmeden
     * hiçbir satır çıkarılmaz.
     */
    internal fun applyRows(nextRevision: Long, rows: List<SktRow>) {
        // Equal revisions are applied, older ones are dropped. With revision 7, a snapshot at 7
        // replaces the rows and one at 6 is ignored.
        if (nextRevision < revision) return
        revision = nextRevision
        _ui.update { it.copy(rows = rows) }
    }

    /** Arka planda değişiklik hapı: her 3 sn bir revizyon sorar. */
    private fun startPoll() {
        // Cancelling first keeps a single loop even when login or init calls this again.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                // The first request goes out 3 seconds after start, then one every 3 seconds after
                // each answer.
                delay(3000L)
                // A logout ends the loop instead of polling without a session.
                val t = token ?: return@launch
                // Captures writeGen and revision before the request; revision is sent so the
                // server can answer unchanged.
                val gen = writeGen
                val after = revision
                try {
                    val result = withContext(Dispatchers.IO) {
                        sktFiyatStartPollResult(this@SktFiyatViewModel, t, after)
                    }
                    val error = result.exceptionOrNull()
                    if (error is CancellationException) throw error
                    // If a write started or the session changed meanwhile, the answer is stale and
                    // skipped; the loop goes on.
                    if (gen != writeGen || token != t) continue
                    result.fold(
                        onSuccess = { snap ->
                            keepToken(snap.token)
                            if (snap.unchanged) {
                                // An unchanged answer only moves the revision forward and clears a
                                // previous sync error.
                                if (snap.revision >= revision) revision = snap.revision
                                if (_ui.value.syncError != null) {
                                    _ui.update { it.copy(syncError = null) }
                                }
                            } else if (snap.revision >= revision) {
                                applyRows(snap.revision, snap.rows)
                            }
                        },
                        onFailure = { e ->
                            if (e is SktException && e.session) sessionEnded()
                            else _ui.update {
                                it.copy(syncError = e.message ?: "Sunucuya ulaşılamadı.")
                            }
                        },
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Yanıt işlenirken çıkan hata da yalnız güncel oturum için gösterilir.
                    if (gen == writeGen && token == t) {
                        _ui.update { it.copy(syncError = e.message ?: "Sunucuya ulaşılamadı.") }
                    }
                }
            }
        }
    }

    /** Sunucu kaymış oturum belgesini döndürür; kaydı yenile. */
    private fun keepToken(renewed: String) {
        // A blank or identical token is ignored, so storage is written only on a real renewal.
        if (renewed.isNotBlank() && renewed != token) {
            token = renewed
            persistSession()
        }
    }

    /**
     * Saves only with both a token and a store code. The name falls back to the code, and save
     * errors are swallowed.
     */
    private fun persistSession() {
        val t = token ?: return
        if (storeCode.isBlank()) return
        // Values are copied before launching, so the save writes the session as it was at this
        // call.
        val code = storeCode
        val name = storeName.ifBlank { code }
        viewModelScope.launch { runCatching { sessionStore.save(t, code, name) } }
    }

    /**
     * Resets the whole session. writeGen is bumped so delete, clear and poll results still in
     * flight are dropped when they return.
     */
    private fun dropSession(message: String?) {
        pollJob?.cancel()
        pollJob = null
        token = null
        storeCode = ""
        storeName = ""
        revision = 0L
        // In-flight writes compare against this and skip their results.
        writeGen++
        val images = _ui.value.printImages
        viewModelScope.launch { runCatching { sessionStore.clear() } }
        // Replaces Ui wholesale, so rows, dialogs and notes go away; only the image choice and the
        // gate message survive.
        _ui.value = Ui(printImages = images, gateError = message)
    }

    /** Dükkândan çıkış: terminal kaydı biter. */
    fun logout() = dropSession(null)

    /** Oturum sunucuda kapanmışsa kayıt silinir. */
    internal fun sessionEnded() = dropSession("Oturum kapandı. Tekrar girin.")

    /**
     * Stops the loop before the view model scope goes away.
     */
    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    /* ─── Açılış gönder seçimi ─── */

    fun openSend() {
        // Only a real group can be sent, so the "tumu" filter cannot open the chooser.
        val code = _ui.value.filter
        if (SktGroup.fromId(code) == null) return
        // A send already in progress cannot be replaced by a new chooser.
        if (_ui.value.chooser?.sending == true) return
        val gruptakiler = _ui.value.rows.filter { it.group == code }
        val bugun = sktToday()
        // A pick is preselected when its first date passes sktPreselected against today; picks
        // with no dates are never preselected.
        val preselected = sktPicks(gruptakiler).mapNotNull { p ->
            val nearest = p.dates.firstOrNull()
            if (nearest != null && sktPreselected(nearest, bugun)) p.key else null
        }.toSet()
        // Opening the chooser clears the current note; closeChooser sets a new one.
        _ui.update { it.copy(chooser = SendChooser(code, preselected), note = null) }
    }

    fun togglePick(key: String) {
        _ui.update { state ->
            val chooser = state.chooser
            // Selection is frozen while sending and after the run finishes.
            if (chooser != null && !chooser.sending && !chooser.finished) {
                // Toggles the key: a selected key is removed, any other key is added.
                val selected = if (key in chooser.selected) chooser.selected - key else chooser.selected + key
                state.copy(chooser = chooser.copy(selected = selected))
            } else {
                state
            }
        }
    }


    /**
     * Blocked while sending. The closing note is the chooser error if there is one, otherwise a
     * success count such as "3 ürün portalda onaylandı." when items were confirmed, otherwise the
     * existing note.
     */
    fun closeChooser() {
        _ui.update {
            val chooser = it.chooser
            if (chooser == null || chooser.sending) return@update it
            val note = when {
                chooser.error != null -> Note("bad", chooser.error)
                chooser.finished && chooser.confirmed.isNotEmpty() ->
                    Note("ok", "${chooser.confirmed.size} ürün portalda onaylandı.")
                else -> it.note
            }
            it.copy(chooser = null, note = note)
        }
    }

    /**
     * Sends the selected picks one at a time through one portal client; the first failure stops
     * the run.
     */
    fun confirmSend() {
        val chooser = _ui.value.chooser ?: return
        if (chooser.sending || chooser.finished) return
        val gid = chooser.groupId
        val group = SktGroup.fromId(gid) ?: return
        // Picks are rebuilt from the current rows, so a selected key whose rows are gone is not
        // sent.
        val picks = sktPicks(_ui.value.rows.filter { it.group == group.id })
            .filter { chooser.selected.contains(it.key) }
        if (picks.isEmpty()) return

        viewModelScope.launch {
            // Portal credentials come from settings; without both, nothing is sent.
            val cfg = settings.current().portal
            if (cfg.magazaKodu.isBlank() || cfg.sifre.isBlank()) {
                stopSend(picks.size, 0, failedKey = null,
                    message = "Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                return@launch
            }

            // Marks the chooser as sending before the portal login, which blocks toggling and
            // closing.
            _ui.update {
                val open = it.chooser ?: return@update it
                it.copy(
                    chooser = open.copy(
                        sending = true, progress = "", progressName = "Giriş yapılıyor",
                        error = null,
                    ),
                )
            }

            // One client is built per run and reused for every pick; a login failure stops before
            // any item.
            val client = try {
                withContext(Dispatchers.IO) {
                    SktConfirmSendClient(cfg).run()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                stopSend(picks.size, 0, failedKey = null,
                    message = e.message ?: "Portal girişi olmadı. Gönderilmedi.")
                return@launch
            }
            // Holds the lines confirmed so far; stopSend and the final update copy it into the
            // chooser.
            val confirmed = mutableListOf<SentLine>()

            // The first failing product stops the whole run; lines confirmed so far are kept.
            picks.forEachIndexed { i, pick ->
                val step = i + 1
                // step is 1-based, so progress reads like "2/5".
                val n = picks.size
                // Items with a blank name are labelled by their code.
                val label = pick.name.ifBlank { pick.code }
                _ui.update {
                    it.copy(
                        chooser = it.chooser?.copy(
                            sending = true, progress = "$step/$n", progressName = label,
                            confirmed = confirmed.toList(),
                        ),
                    )
                }

                // Only the first, nearest date of each pick is sent to the portal.
                val nearest = pick.dates.firstOrNull()
                val portalDate = nearest?.let { sktPortalDate(it) }
                // An unreadable date stops the run at this item, keeping earlier confirmations.
                if (portalDate == null) {
                    stopSend(n, step, failedKey = pick.key,
                        message = "$step/$n ${pick.code}: Tarih okunamadı. Gönderilmedi.",
                        confirmed = confirmed)
                    return@launch
                }

                val result = try {
                    withContext(Dispatchers.IO) {
                        SktConfirmSendResult(client, pick, portalDate).run()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // An exception stops the run; its step and code are put in the error text.
                    stopSend(n, step, failedKey = pick.key,
                        message = "$step/$n ${pick.code}: ${e.message ?: "Gönderilmedi."}",
                        confirmed = confirmed)
                    return@launch
                }
                // A reply that is not confirmed also stops the run, showing the portal's message.
                if (!result.confirmed) {
                    stopSend(n, step, failedKey = pick.key,
                        message = "$step/$n ${pick.code}: ${result.message}",
                        confirmed = confirmed)
                    return@launch
                }
                // Each confirmed line records the pick key and text made from the code, the date
                // and the portal message.
                confirmed.add(
                    SentLine(pick.key, "${pick.code} ${sktDisplayDate(nearest)}: ${result.message}"),
                )
                _ui.update {
                    it.copy(chooser = it.chooser?.copy(progress = "$step/$n", confirmed = confirmed.toList()))
                }
            }

            // Reached only if every pick was confirmed; finished keeps selection frozen until
            // close.
            _ui.update {
                it.copy(
                    chooser = it.chooser?.copy(
                        sending = false, progress = "${picks.size}/${picks.size}", progressName = "",
                        confirmed = confirmed.toList(), error = null, finished = true,
                    ),
                )
            }
        }
    }

    /**
     * Marks the preference as loaded, so init's pending read cannot override it. The UI updates at
     * once and the save runs in the background, ignoring errors.
     */
    fun setPrintImages(on: Boolean) {
        imagesLoaded = true
        _ui.update { it.copy(printImages = on) }
        viewModelScope.launch { runCatching { printPrefs.setImages(on) } }
    }

// Print and e-mail actions that build the SKT list as a PDF and report the result in the UI state.
    fun printPdf(context: Context) {
        // Print and e-mail share the printing flag, so only one PDF job runs at a time.
        if (_ui.value.printing) return
        // The image setting is taken at call time and used for both the build and the cache
        // record.
        val images = _ui.value.printImages
        viewModelScope.launch {
            _ui.update { it.copy(printing = true, printStatus = null) }
            val rows = _ui.value.rows
            // The header date is today's store date in display form.
            val date = sktDisplayDate(sktStoreDate(sktToday()))
            val note = try {
                val bytes = withContext(Dispatchers.IO) { sktFiyatPrintPdfBytes(context, rows, date, images) }
                // Bytes that are not a PDF give a "bad" note and are neither cached nor saved.
                if (!isPdfPayload(bytes)) {
                    Note("bad", "Yazdırılacak PDF yok")
                } else {
                    val fileName = sktPdfFileName()
                    // Caches the new build for emailPdf and resets the saved name until the save
                    // below succeeds.
                    rememberBuilt(bytes, images, fileName)
                    val saved = withContext(Dispatchers.IO) { sktFiyatPrintPdfSaved(context, bytes, fileName) }
                    if (saved) builtSavedName = fileName
                    // Opening the share/viewer returns an error text or null.
                    val openError = shareLabelPdf(context, bytes, fileName)
                    // Outcomes: saved and opened gives "ok"; saved but not opened gives "warn"
                    // with both texts; not saved but with an opening error gives "bad" with that
                    // error; neither gives a "bad" save note.
                    when {
                        saved && openError == null -> Note("ok", savedPdfText(fileName))
                        saved -> Note("warn", "${savedPdfText(fileName)} $openError")
                        openError != null -> Note("bad", openError)
                        else -> Note("bad", "PDF İndirilenler'e kaydedilemedi")
                    }
                }
            } catch (error: Throwable) {
                // Any Throwable here ends up as a note, so printing is always reset below.
                Note("bad", error.message?.take(160) ?: "PDF açılamadı")
            }
            // printStatus repeats the note text for the print controls.
            _ui.update { it.copy(printing = false, note = note, printStatus = note.text) }
        }
    }

    /**
     * Like printPdf, but it can reuse the last built PDF and opens a mail composer instead of a
     * viewer.
     */
    fun emailPdf(context: Context) {
        if (_ui.value.printing) return
        val images = _ui.value.printImages
        viewModelScope.launch {
            _ui.update { it.copy(printing = true, printStatus = null) }
            val rows = _ui.value.rows
            val date = sktDisplayDate(sktStoreDate(sktToday()))
            // Kept so a quiet success can leave the current note in place.
            val previous = _ui.value.note
            val note = try {
                // Reuse the last built PDF when it was made with the same image setting
                val cached = builtPdf?.takeIf { builtWithImages == images && it.isNotEmpty() && isPdfPayload(it) }
                val bytes = cached ?: withContext(Dispatchers.IO) { sktFiyatEmailPdfBytes(context, rows, date, images) }
                if (!isPdfPayload(bytes)) {
                    Note("bad", "Yazdırılacak PDF yok")
                } else {
                    val reusedBuild = cached != null
                    // A reused build keeps its old file name, so the save check below can match
                    // it.
                    val fileName = if (reusedBuild) builtFileName ?: sktPdfFileName() else sktPdfFileName()
                    // True only when this exact cached file was already saved, e.g. by printPdf.
                    val alreadySaved = reusedBuild && builtSavedName == fileName
                    if (!reusedBuild) rememberBuilt(bytes, images, fileName)
                    // An already-saved file is not saved again; saved stays false in that case.
                    val saved = if (alreadySaved) false else withContext(Dispatchers.IO) { sktFiyatEmailPdfSavedNow(context, bytes, fileName) }
                    if (saved) builtSavedName = fileName
                    val emailError = mailLabelPdf(context, bytes, fileName, "SKT Listesi")
                    // With the mail opened: a fresh save gives "ok"; a failed save gives "bad"; a
                    // file saved earlier keeps the previous note, which may be null. With a mail
                    // error: any saved file gives "warn", otherwise "bad".
                    when {
                        emailError == null && saved -> Note("ok", savedPdfText(fileName))
                        emailError == null && !alreadySaved -> Note("bad", "PDF İndirilenler'e kaydedilemedi")
                        emailError == null -> previous
                        saved || alreadySaved -> Note("warn", "${savedPdfText(fileName)} $emailError")
                        else -> Note("bad", emailError)
                    }
                }
            } catch (error: Throwable) {
                Note("bad", error.message?.take(160) ?: "E-posta açılamadı")
            }
            _ui.update { it.copy(printing = false, note = note, printStatus = note?.text) }
        }
    }

    /**
     * "tumu" or a valid group id is required. A clear already running is not started twice, and a
     * missing session does nothing.
     */
    fun clearList(grup: String) {
        val tok = token ?: return
        if (grup != "tumu" && SktGroup.fromId(grup) == null) {
            _ui.update { it.copy(clearError = "Liste seçilemedi.", listCleared = false) }
            return
        }
        if (_ui.value.clearBusy) return
        viewModelScope.launch {
            // Sets the busy flag before the call; the settings panel cannot close while it is set.
            _ui.update { it.copy(clearBusy = true, clearError = null, listCleared = false) }
            try {
                // Counts as a write, so polls and earlier deletes that finish later drop their
                // snapshots.
                writeGen += 1
                val generation = writeGen
                val result = withContext(Dispatchers.IO) {
                    SktClearListResult(this@SktFiyatViewModel, tok, grup).run()
                }
                val error = result.exceptionOrNull()
                if (error is CancellationException) throw error
                // Bu arada başka bir yazma başladıysa listeyi uygulama; yalnız
                // temizlik bekleme durumunu kaldır.
                if (generation != writeGen) {
                    _ui.update { it.copy(clearBusy = false) }
                    return@launch
                }
                val snap = result.getOrNull()
                // No snapshot means failure: a session error logs out, anything else shows both as
                // a note and on the settings form.
                if (snap == null) {
                    if (error is SktException && error.session) {
                        sessionEnded()
                    } else {
                        val msg = error?.message ?: "Liste temizlenemedi."
                        _ui.update {
                            it.copy(note = Note("bad", msg), clearBusy = false, clearError = msg, listCleared = false)
                        }
                    }
                    return@launch
                }
                // Eski bir anlık görüntü listeye dokunmaz.
                if (snap.revision >= revision) applyRows(snap.revision, snap.rows)
                // Success is reported even when the snapshot was older and left the rows
                // unchanged.
                _ui.update {
                    it.copy(
                            note = Note("ok", "Liste temizlendi"),
                            clearBusy = false,
                            clearError = null,
                            listCleared = true
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: "Liste temizlenemedi."
                _ui.update {
                    it.copy(note = Note("bad", msg), clearBusy = false, clearError = msg, listCleared = false)
                }
            }
        }
    }

    /** Üretilen PDF'i, görsel bilgisini ve dosya adını son üretim olarak saklar. */
    private fun rememberBuilt(bytes: ByteArray, images: Boolean, fileName: String) {
        // These three fields and builtSavedName describe the one cached build that emailPdf may
        // reuse.
        builtPdf = bytes
        builtWithImages = images
        builtFileName = fileName
        // Yeni üretim, henüz indirilmemiş yeni bir dosyadır.
        builtSavedName = null
    }

    // ----------------------------------------------------------- Yardımcılar

    /** Üretilen PDF'in dosya adı: `SKT-Listesi-<yyyyMMdd-HHmm>.pdf`. */
    private fun sktPdfFileName(): String {
        // Minute precision, so two builds in the same minute get the same name.
        val ts =
                java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")
                        .format(java.time.LocalDateTime.now())
        return "SKT-Listesi-$ts.pdf"
    }

    /** Kaydedilen PDF için gösterilecek metin. */
    private fun savedPdfText(name: String) = "PDF kaydedildi: İndirilenler/terminal/$name"

    /** Gönderimi durdurur: açık seçicide ilerlemeyi, onaylananları ve hatalı satırı
     *  gösterir; gönderilmemiş satır kaldıysa metne eklenir. */
    private fun stopSend(
            total: Int,
            step: Int,
            failedKey: String?,
            message: String,
            confirmed: List<SentLine> = emptyList()
    ) {
        // Counts unsent items; step 0 is used for failures before any item, so all of them count.
        // With total 5 and failure at step 2, left is 3 and the suffix is added.
        val left = (total - step).coerceAtLeast(0)
        val text = if (left > 0) "$message Sonrakiler gönderilmedi." else message
        // Does nothing if the chooser has been closed.
        _ui.update { s ->
            val ch = s.chooser ?: return@update s
            s.copy(
                    chooser =
                            ch.copy(
                                    sending = false,
                                    progress = if (step > 0) "$step/$total" else ch.progress,
                                    confirmed = confirmed,
                                    failedKey = failedKey,
                                    error = text,
                                    finished = true
                            )
            )
        }
    }

    /** Bekleyen satırın tarihinin bir parçasını [value] yapar; değer zaten aynıysa
     *  durum değişmez. */
    private fun shiftDate(part: SktDatePart, value: Int) {
        // Does nothing without a pending date. sktShiftDate gets today as well, and its result
        // replaces all three date parts.
        _ui.update { s ->
            val p = s.pending ?: return@update s
            val cur =
                    when (part) {
                        SktDatePart.YEAR -> p.year
                        SktDatePart.MONTH -> p.month
                        SktDatePart.DAY -> p.day
                    }
            // Setting a part to its current value keeps the state unchanged.
            if (value == cur) return@update s
            val moved = sktShiftDate(p.year, p.month, p.day, part, value, sktToday())
            s.copy(
                    pending =
                            p.copy(
                                    year = moved.year,
                                    month = moved.monthValue,
                                    day = moved.dayOfMonth
                            )
            )
        }
    }

    /**
     * The group is read before the network call, so changing it during the lookup does not move
     * this product.
     */
    private suspend fun lookup(bc: String) {
        val grp = _ui.value.scanGroup
        _ui.update { it.copy(note = Note("info", "Ürün aranıyor…")) }
        // runCatching keeps network and parsing errors as values, so they become notes instead of
        // crashing the coroutine.
        val result = withContext(Dispatchers.IO) { runCatching { findProduct(bc) } }
        val err = result.exceptionOrNull()
        if (err != null) {
            _ui.update { it.copy(note = Note("bad", err.message?.take(140) ?: "Ürün aranamadı")) }
            // Every failed outcome plays the error cue and leaves nothing pending.
            ScanSounds.play(getApplication(), ScanCue.ERROR)
            return
        }
        val found = result.getOrThrow()
        // More than one possible product is treated as a failure rather than guessing.
        if (found.many) {
            _ui.update { it.copy(note = Note("bad", "Birden fazla ürün bulundu")) }
            ScanSounds.play(getApplication(), ScanCue.ERROR)
            return
        }
        val hit = found.hit
        if (hit == null) {
            _ui.update { it.copy(note = Note("bad", "Ürün bulunamadı")) }
            ScanSounds.play(getApplication(), ScanCue.ERROR)
            return
        }
        // A single hit becomes the pending date for the captured group.
        stage(hit, grp)
    }

    /** Kuyruği erit + en güncel kategori planını çek → ilanları güncelle. Kilit + debounce. */
    private val syncing = AtomicBoolean(false)
    private val lastSync = AtomicLong(0L)

    /**
     * Uses Istanbul time and returns the whole minutes until the first of 10:00, 14:00, 18:00 and
     * 22:00 today that is still ahead, else 10:00 tomorrow. At 15:30 it returns 150; at 22:30 it
     * returns 690. Seconds are kept, so toMinutes truncates.
     */
    private fun minutesUntilNextSky(): Int {
        val now = ZonedDateTime.now(ZoneId.of("Europe/Istanbul"))
        for (hour in intArrayOf(10, 14, 18, 22)) {
            val sky = now.withHour(hour).withMinute(0)
            if (sky.isAfter(now)) return Duration.between(now, sky).toMinutes().toInt()
        }
        val next = now.plusDays(1).withHour(10).withMinute(0)
        return Duration.between(now, next).toMinutes().toInt()
    }

    /**
     * Shared by scanning; a valid hit replaces the note with the pending date.
     */
    private fun stage(hit: ProductHit, group: String) {
        val pending = pendingFor(hit, group)
        if (pending == null) {
            _ui.update { it.copy(note = Note("bad", "Geçersiz ürün kodu")) }
            return
        }
        _ui.update { it.copy(pending = pending, note = null) }
    }

    /**
     * Leading zeros are removed from the code; if that leaves nothing, the trimmed original is
     * used. The date starts at today.
     */
    private fun pendingFor(hit: ProductHit, group: String): Pending? {
        val code = stripLeadingZeros(hit.code).ifBlank { hit.code.trim() }
        if (code.isBlank()) return null
        val today = sktToday()
        return Pending(
            group, code, hit.name.trim(), hit.imageUrl,
            today.year, today.monthValue, today.dayOfMonth,
        )
    }

    /**
     * hit null with many false means not found; many true means too many matches.
     */
    private data class Lookup(val hit: ProductHit?, val many: Boolean)

    @Throws(JSONException::class)
    private fun findProduct(raw: String): Lookup {
        /**
         * When ScaleLabel.parse recognizes the scan, its inner code without leading zeros is
         * searched instead of the raw text.
         */
        val scale = ScaleLabel.parse(raw)
        val query = if (scale != null) {
            stripLeadingZeros(scale.innerCode).ifBlank { scale.innerCode }
        } else {
            raw.trim()
        }
        /**
         * Queries under 2 characters are reported as not found without any network call.
         */
        if (query.length < 2) return Lookup(null, false)

        /**
         * An exact code lookup wins before any search.
         */
        api.byCode(query)?.let { return Lookup(it, false) }

        /**
         * Search order: a single result wins, then a single result whose code or barcode matches
         * by sktSameCode. No results means not found; several unmatched results mean many.
         */
        val res = api.search(query, scanned = true)
        if (res.products.size == 1) return Lookup(res.products.first(), false)
        val exact = res.products.filter { p ->
            sktSameCode(p.code, query) || p.barcodes.any { sktSameCode(it, query) }
        }
        if (exact.size == 1) return Lookup(exact.first(), false)
        if (res.products.isEmpty()) return Lookup(null, false)
        return Lookup(null, true)
    }

    /**
     * One confirmed portal line; key ties it back to the pick.
     */
    data class SentLine(
        val key: String,
        val text: String,
    )

    /**
     * The product waiting for date confirmation; year, month and day are edited through shiftDate.
     */
    data class Pending(
        val group: String, val code: String, val name: String, val imageUrl: String?,
        val year: Int, val month: Int, val day: Int,
    )

    /**
     * kind is one of the literals used in this class: "ok", "bad", "warn" or "info".
     */
    data class Note(val kind: String, val text: String)

    /**
     * State of the manual search panel; page and totalPages default to 1 when unknown.
     */
    data class ManualSearch(
        val query: String = "", val loading: Boolean = false,
        val message: String = "Ürün adı veya barkod yazın.",
        val results: List<ProductHit> = emptyList(), val page: Int = 1, val totalPages: Int = 1,
    )

    /**
     * selected holds pick keys. sending and finished block toggles, and failedKey marks the item
     * that stopped the run.
     */
    data class SendChooser(
        val groupId: String,
        val selected: Set<String>,
        val sending: Boolean = false,
        val progress: String = "",
        val progressName: String = "",
        val confirmed: List<SentLine> = emptyList(),
        val failedKey: String? = null,
        val error: String? = null,
        val finished: Boolean = false,
    )

    /**
     * The whole screen state. It is replaced by copy only, and dropSession resets it to defaults
     * except printImages and gateError.
     */
    data class Ui(
        val rows: List<SktRow> = emptyList(),
        val scanGroup: String = SktGroup.HAKET.id,   // group filter used while scanning
        val filter: String = "tumu",
        val pending: Pending? = null,
        val chooser: SendChooser? = null,
        val note: Note? = null,
        val printing: Boolean = false,
        val printImages: Boolean = false,
        val manualOpen: Boolean = false,          // manual-search panel visible?
        val manual: ManualSearch = ManualSearch(),   // the manual search being edited
        // Store-gate
        val loggedIn: Boolean = false,
        val storeName: String = "",
        val gateError: String? = null,
        val gateUnknown: Boolean = false,
        val gateLoading: Boolean = false,
        // Settings
        val settingsOpen: Boolean = false,
        // Password change
        val passwordBusy: Boolean = false,
        val passwordError: String? = null,
        val passwordSaved: Boolean = false,
        val clearBusy: Boolean = false,
        val clearError: String? = null,
        val listCleared: Boolean = false,
        val printStatus: String? = null,
        val syncError: String? = null,
    )
}
