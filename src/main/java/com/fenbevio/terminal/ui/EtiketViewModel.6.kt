package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.net.isPdfPayload
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EtiketViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsRepository(application)

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui

    /** Bekleyen onay diyalogunun devam noktasi (tek slot; AtomicReference ile korumali). */
    private val confirmCont = java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.CancellableContinuation<Boolean>?>(null)
    private var labelPdf: ByteArray? = null

    private var labelPdfFile: java.io.File? = null

    /** Bolme/aktarma yarisi icin nesil: yeni bir akis baslatilinca eskisi gecersiz sayilir. */
    private var splitGen = 0

    private var splitJob: kotlinx.coroutines.Job? = null

    /**
     * Secilen fiyat degisikliklerinin PDF'ini portal bilgileriyle indirir ve etiket olarak isler.
     */
    fun fetchFiyatDegisiklik(selectedValue: String) {
        // Ignored while busy, so a second tap cannot start a parallel fetch.
        if (this._ui.value.busy) return
        this.splitGen++
        val gen = this.splitGen
        // The counter is bumped first, so the old job sees a mismatched gen even if it outlives
        // the cancel.
        this.splitJob?.cancel()
        this.labelPdf = null
        this.labelPdfFile = null
        this.splitJob = this.viewModelScope.launch {
            this@EtiketViewModel._ui.update {
                it.copy(
                    labelsBusy = true,
                    pleaseWait = true,
                    labelsInfo = "Fiyat değişiklikleri getiriliyor",
                    labelError = "",
                    labelLineNotFound = null,
                    labelSeciliGuncelle = false,
                    labelMarketSec = "",
                    labelSecim = "",
                    labelHepsiArama = false,
                )
            }
            var keptPdf = false
            try {
                val portal = this@EtiketViewModel.settings.current().portal
                if (portal.magazaKodu.isBlank() || portal.sifre.isBlank()) {
                    throw IllegalStateException("Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                }
                val bs =
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        fetchFiyatPdf(portal, gen, selectedValue)
                    }
                // A newer fetch may have started while this one ran on IO; a stale result is
                // dropped without touching the UI.
                if (gen != this@EtiketViewModel.splitGen) return@launch
                // An empty body or one that is not a PDF counts as a failure, not as zero labels.
                if (bs.isEmpty() || !isPdfPayload(bs)) throw IllegalStateException("PDF gelmedi")
                // Marks that a valid PDF arrived; if finishParsed then fails, the error path keeps
                // labelPdf and sets labelSeciliGuncelle.
                keptPdf = true
                this@EtiketViewModel.finishParsed(
                    gen,
                    bs,
                    "fiyat-degisikligi.pdf",
                )
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled job, such as one replaced by a newer fetch, ends
                // quietly instead of showing an error.
                throw e
            } catch (e: Exception) {
                if (gen != this@EtiketViewModel.splitGen) return@launch
                if (!keptPdf) this@EtiketViewModel.labelPdf = null
                this@EtiketViewModel._ui.update {
                    it.copy(
                        labelsBusy = false,
                        labelsInfo = "",
                        labelError = this@EtiketViewModel.failText(e),
                        labelSeciliGuncelle = keptPdf,
                    )
                }
            }
        }
    }

    /**
     * Onay diyalogunu ekranda gostermeyi ister ve kullanicinin cevabini bekler (Evet -> true).
     * Devam noktasi ana thread'de kaydedilir; cevapta atomik olarak tuketilir.
     */
    private suspend fun awaitConfirm(title: String, message: String, acceptLabel: String): Boolean =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { cont ->
                confirmCont.set(cont)
                _ui.update { it.copy(confirmAsk = ConfirmAsk(title, message, acceptLabel)) }
                // Iptal edilirse hala bekleyen onay temizlenir.
                cont.invokeOnCancellation {
                    // Clears the dialog only if this continuation still holds the slot; if
                    // answerConfirm already took it or a newer ask replaced it, nothing is
                    // touched.
                    if (confirmCont.compareAndSet(cont, null)) {
                        _ui.update { state -> state.copy(confirmAsk = null) }
                    }
                }
            }
        }

    /** Bekleyen onay diyalogunu cevaplar. */
    fun answerConfirm(accepted: Boolean) {
        // getAndSet hands the continuation to one caller only, so a double tap resumes it at most
        // once.
        val cont = confirmCont.getAndSet(null) ?: return
        _ui.update { it.copy(confirmAsk = null) }
        // A continuation cancelled in the meantime is not resumed.
        if (cont.isActive) cont.resume(accepted)
    }

    /**
     * Kasaya fiyat aktarir; donen mesaj durum satirinda gosterilir, kullanici reddederse durum temizlenir.
     */
    fun kasayaFiyatAktar() {
        if (_ui.value.busy) return
        splitGen++; val gen = splitGen
        splitJob?.cancel()
        labelPdf = null; labelPdfFile = null
        splitJob = viewModelScope.launch {
            _ui.update {
                it.copy(
                    labelsBusy = true, pleaseWait = true, labelsInfo = "Fiyat kodları alınıyor", labelError = "",
                    labelLineNotFound = null, labelSeciliGuncelle = false, labelMarketSec = "", labelSecim = "", labelHepsiArama = false,
                )
            }
            try {
                val portal = settings.current().portal
                if (portal.magazaKodu.isBlank() || portal.sifre.isBlank()) throw IllegalStateException("Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                // A one-element array lets the IO call report that the user declined; only the
                // text comes back as the return value.
                val declined = booleanArrayOf(false)
                val text = withContext(Dispatchers.IO) { fetchKasaMessage(portal, gen, declined) }
                // Same stale-result check as in fetchFiyatDegisiklik.
                if (gen != splitGen) return@launch
                // A decline clears the status line and shows no error.
                if (declined[0]) { _ui.update { it.copy(labelsBusy = false, labelsInfo = "", labelError = "") }; return@launch }
                _ui.update { it.copy(labelsBusy = false, labelsInfo = text, labelError = "") }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (gen != splitGen) return@launch
                _ui.update { it.copy(labelsBusy = false, labelsInfo = "", labelError = failText(e)) }
            }
        }
    }

}
