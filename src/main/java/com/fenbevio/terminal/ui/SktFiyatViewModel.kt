package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.data.SktPrintPrefs
import com.fenbevio.terminal.data.SktSessionStore
import com.fenbevio.terminal.net.ProductApi
import com.fenbevio.terminal.net.SktApi
import com.fenbevio.terminal.net.SktException
import com.fenbevio.terminal.net.SktGroup
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SktFiyatViewModel(app: Application) : AndroidViewModel(app) {

    private val sktApi = SktApi()
    private val settings = SettingsRepository(app)
    private val printPrefs = SktPrintPrefs(app)
    private val sessionStore = SktSessionStore(app)

    private var storeCode: String = ""
    private var storeName: String = ""
    private var token: String? = null
    private var revision: Long = 0
    /** Ağa ürün arayan tek çağrı aynı anda koşsun; ikinci basış sıraya girer. */
    private val scanMutex = Mutex()
    private val api = ProductApi()
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private var builtFileName: String? = null
    private var builtPdf: ByteArray? = null
    private var builtSavedName: String? = null
    private var builtWithImages: Boolean? = null
    private var imagesLoaded = false
    /** Elle arama her açılış/kapanışta artar; eski aramaların sonuçları ayırt edilir. */
    private var manualEpoch = 0
    private var pollJob: Job? = null
    private var writeGen = 0

    init {
        viewModelScope.launch {
            // Görsel tercihi okunamazsa görselsiz başlanır.
            val on = runCatching { printPrefs.images() }.getOrDefault(false)
            // The flag is checked and set with no suspension point between them, so only the first
            // run past here restores the saved session.
            if (imagesLoaded) return@launch
            imagesLoaded = true
            val saved = runCatching { sessionStore.read() }.getOrNull()
            if (saved == null) {
                _ui.update { it.copy(images = on) }
                return@launch
            }
            storeCode = saved.code
            storeName = saved.name
            token = saved.token
            _ui.update { it.copy(images = on, loaded = true, storeName = saved.name) }
            try {
                val snap = withContext(Dispatchers.IO) { sktApi.snapshot(saved.token) }
                // Bu sırada oturum değiştiyse eski anlık görüntü uygulanmaz.
                if (token != saved.token) return@launch
                keepToken(snap.token)
                applyRows(snap.revision, snap.rows)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is SktException && error.session) {
                    sessionEnded()
                    return@launch
                }
            }
            // Polling starts only while a token is still held.
            if (token != null) startPoll()
        }
    }

    fun selectScanGroup(id: String) {
        if (SktGroup.fromId(id) == null) return
        _ui.update { it.copy(scanGroup = id) }
    }

    fun selectFilter(id: String) {
        // The filter also accepts "tumu" besides real group ids, while the scan group must always
        // be a real group.
        if (id != "tumu" && SktGroup.fromId(id) == null) return
        _ui.update { it.copy(filter = id) }
    }

    fun onScanned(raw: String) {
        val state = _ui.value
        // Scans are dropped, not queued, while any dialog or pending choice is open.
        if (state.pending != null || state.chooser != null || state.manualOpen || state.settingsOpen) return
        val code = raw.trim()
        // After trimming, inputs shorter than two characters are ignored. For example, "  7 "
        // becomes "7" and is dropped.
        if (code.length < 2) return
        viewModelScope.launch {
            scanMutex.withLock {
                // Kilit beklenirken bir diyalog açılmış olabilir; durum yeniden denetlenir.
                val now = _ui.value
                if (now.pending == null && now.chooser == null && !now.manualOpen && !now.settingsOpen) {
                    lookup(code)
                }
            }
        }
    }

    fun openManual() {
        val state = _ui.value
        if (state.pending != null || state.chooser != null || state.manualOpen) return
        manualEpoch++
        _ui.update { it.copy(manualOpen = true, manual = ManualSearch()) }
    }

    fun closeManual() {
        manualEpoch++
        _ui.update { it.copy(manualOpen = false, manual = ManualSearch()) }
    }

    fun setManualQuery(value: String) {
        // Longer input is cut to its first 100 characters rather than rejected.
        _ui.update { it.copy(manual = it.manual.copy(query = value.take(100))) }
    }
}
