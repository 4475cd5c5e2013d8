package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.SktDatePart
import com.fenbevio.terminal.net.SktException
import com.fenbevio.terminal.net.sktGateText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SktFiyatViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(Ui())

    private var revision = 0L

    // Her yeni manuel arama veya seçimde artar; eski cevaplar bununla ayıklanır
    private var manualEpoch = 0

    private var token: String? = null

    private var storeCode: String? = null

    private var storeName: String? = null

    val ui: StateFlow<Ui> = _ui

    fun setYear(year: Int) = shiftDate(SktDatePart.YEAR, year)

    fun setMonth(month: Int) = shiftDate(SktDatePart.MONTH, month)

    fun setDay(day: Int) = shiftDate(SktDatePart.DAY, day)

    fun dismissDate() {
        _ui.update { it.copy(pending = null) }
    }

    fun pickManual(hit: ProductHit) {
        val current = _ui.value
        // Picks are ignored while a date is pending or a chooser is shown, so one product cannot
        // replace another mid-flow.
        if (!current.manualOpen || current.pending != null || current.chooser != null) return
        val pending = pendingFor(hit, current.scanGroup)
        if (pending == null) {
            _ui.update {
                it.copy(manual = it.manual.copy(message = "Geçersiz ürün kodu"))
            }
            return
        }
        // Bumping the epoch here makes any in-flight search drop its result instead of filling the
        // freshly reset ManualSearch.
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

    fun searchManual(page: Int) {
        val snapshot = _ui.value
        if (!snapshot.manualOpen) return
        val query = snapshot.manual.query.trim()
        // Bounds apply after trim: "  a  " counts as 1 character and is rejected without a
        // request.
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
        // The epoch is taken before launching, so every later call supersedes this one even if its
        // response arrives first.
        val epoch = ++manualEpoch
        viewModelScope.launch {
            _ui.update {
                // Checked inside update because the panel may have closed, or a newer search may
                // have started, since launch.
                if (!it.manualOpen || epoch != manualEpoch) it
                else it.copy(
                    manual = it.manual.copy(
                        loading = true,
                        message = "Ürünler aranıyor…"
                    )
                )
            }
            val outcome = withContext(Dispatchers.IO) {
                kotlin.runCatching { api.searchProducts(query = query, page = page) }
            }
            // A newer search or a product pick has bumped the epoch, so this response is stale and
            // must not overwrite the panel.
            if (epoch != manualEpoch) return@launch
            val result = outcome.getOrNull()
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

    fun login(code: String, password: String) {
        val trimmed = code.trim()
        // The code is trimmed but the password is not; only an empty password is rejected.
        if (trimmed.isBlank() || password.isEmpty()) {
            _ui.update { it.copy(gate = "Mağaza kodu ve şifre gerekli.", recaptchaNeeded = false) }
            return
        }
        viewModelScope.launch {
            try {
                _ui.update { it.copy(submitting = true, gate = null, recaptchaNeeded = false) }
                val resultOutcome = withContext(Dispatchers.IO) {
                    kotlin.runCatching { api.login(trimmed, password) }
                }
                val loginFailure = resultOutcome.exceptionOrNull()
                // runCatching also catches cancellation, so rethrow it here; otherwise a cancelled
                // login would show up as a failed login.
                if (loginFailure is CancellationException) throw loginFailure
                val result = resultOutcome.getOrNull()
                // A result with a blank token counts as a failed login, the same as an exception.
                if (result == null || result.token.isBlank()) {
                    val loginError = loginFailure as? SktException
                    _ui.update {
                        it.copy(
                            recaptchaNeeded = loginError?.unknown == true,
                            gate = sktGateText(
                                loginError?.message ?: loginFailure?.message ?: "Giriş yapılamadı.",
                                loginError?.unknown == true,
                                loginError?.whatsapp
                            ),
                            submitting = false
                        )
                    }
                    return@launch
                }
                // Session fields are stored and persisted before the UI shows logged-in and
                // polling starts.
                token = result.token
                storeCode = result.code
                storeName = result.name
                revision = result.revision
                persistSession()
                _ui.update {
                    it.copy(
                        rows = result.rows,
                        loggedIn = true,
                        storeName = result.name,
                        gate = null,
                        recaptchaNeeded = false,
                        submitting = false,
                        notice = null
                    )
                }
                startPoll()
            } catch (error: CancellationException) {
                // İptal: durumu olduğu gibi bırak, yeniden fırlat
                throw error
            } catch (error: Exception) {
                _ui.update {
                    it.copy(
                        gate = error.message?.take(180) ?: "Giriş yapılamadı.",
                        recaptchaNeeded = false,
                        submitting = false
                    )
                }
            }
        }
    }

    fun openSettings() {
        _ui.update {
            it.copy(
                settingsOpen = true,
                passwordMessage = null,
                passwordBusy = false,
                clearMessage = null,
                clearBusy = false,
                settingsMessage = null
            )
        }
    }

    fun closeSettings() {
        val busy = _ui.value
        // Closing is refused while a password change or clear is still running, so its result is
        // not lost.
        if (busy.passwordBusy || busy.clearBusy) return
        _ui.update { it.copy(settingsOpen = false, passwordMessage = null, clearMessage = null) }
    }
}
