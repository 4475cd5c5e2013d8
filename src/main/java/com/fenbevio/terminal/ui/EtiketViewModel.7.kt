package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.PortalClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EtiketViewModel(application: Application) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(Ui())

    private var labelPdf: ByteArray? = null

    // Portal oturumu: erisilebilir oldugu surece tekrar login'e gerek yok.
    private val portalSlot = AtomicReference<PortalClient?>(null)

    // Arka plan isini iptal etmek icin: her degisiklikte artar, eski sonuclar atilir.
    private var splitGen = 0
    private var splitJob: Job? = null

    private fun portalClient(portal: PortalLogin, gen: Int, resumeStatus: String): PortalClient {
        // A cached session is reused only while it can still reach the label page. Otherwise a
        // fresh login replaces it.
        portalSlot.get()?.let { if (it.etiketReachable()) return it }
        // Only the current request may change the status text. An outdated one still logs in but
        // stays silent.
        if (gen == splitGen) _ui.update { it.copy(status = "Giriş yapılıyor") }
        val client = PortalClient().also { it.login(portal) }
        portalSlot.set(client)
        if (gen == splitGen) _ui.update { it.copy(status = resumeStatus) }
        return client
    }

    private suspend fun finishParsed(gen: Int, bs: ByteArray, fileName: String) {
        if (gen != splitGen) return
        // The PDF is kept and flagged even when parsing yields no labels.
        labelPdf = bs
        _ui.update { it.copy(status = "Ayrılıyor", errorText = "", hasLabelPdf = true) }

        val r = withContext(Dispatchers.IO) {
            parsePdf(bs, fileName, getApplication<Application>().applicationContext)
        }
        // Parsing runs off the main thread, so a newer request may have started meanwhile. Its
        // result wins and this one is dropped.
        if (gen != splitGen) return

        val empty = r.labels.isEmpty() && r.yellow.codes.isEmpty() &&
            r.orange.codes.isEmpty() && r.manavCount == 0 && r.zeroCount == 0
        if (empty) {
            _ui.update {
                it.copy(
                    busy = false, status = "", errorText = "PDF alındı ama etiket çıkmadı",
                    splitResult = null, hasLabelPdf = true
                )
            }
            return
        }
        _ui.update { it.copy(busy = false, status = "", errorText = "", splitResult = r, hasLabelPdf = true) }
    }

    /** Sari (true) veya turuncu (false) kodlari portala gonderir. */
    fun sendColor(yellow: Boolean) {
        val r = _ui.value.splitResult ?: run {
            _ui.update { it.copy(status = "", errorText = "Önce etiketleri ayırın") }
            return
        }
        val codes = if (yellow) r.yellow.codes else r.orange.codes
        sendShown(codes, if (yellow) "Sarı kod yok" else "Turuncu kod yok")
    }

    /** Ekranda gorulen kodlari portala gonderir. */
    fun sendShown(codes: List<String>, emptyMessage: String) {
        // Repeated taps while a send is running are ignored.
        if (_ui.value.busy) return
        // Bastaki sifirlar atilir (tamami sifirsa kirpilmis hali kalir); bos kalanlar elenir, tekrarlar cikarilir.
        val clean = normalizeShownCodes(codes)
            .map { stripLeadingZeros(it).ifBlank { it.trim() } }
            .filter { it.isNotBlank() }
            .distinct()
        if (clean.isEmpty()) {
            _ui.update { it.copy(status = "", errorText = emptyMessage) }
            return
        }

        _ui.update {
            it.copy(busy = true, errorText = "", doneText = "", status = "Portala gönderiliyor", pollHint = "")
        }
        // Bumping the generation before cancelling means a result from the old job is ignored even
        // if its blocking IO finishes after the cancel.
        splitGen++
        val gen = splitGen
        splitJob?.cancel()
        splitJob = viewModelScope.launch {
            try {
                val werks = storeCode()
                if (werks.isBlank()) {
                    // Thrown inside the try so it reaches the same error display as portal
                    // failures.
                    throw IllegalStateException("Mağaza kodu yok. Ayarlardan mağaza kodunu kaydedin.")
                }
                val outcome = withContext(Dispatchers.IO) { portalOutcome(werks, clean) }
                if (gen != splitGen) return@launch
                if (outcome.sent) {
                    _ui.update { it.copy(busy = false, status = outcome.message, errorText = "") }
                } else {
                    _ui.update { it.copy(busy = false, status = "", errorText = outcome.message) }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled job ends quietly instead of being shown as a portal
                // error.
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                _ui.update { it.copy(busy = false, status = "", errorText = portalError(e)) }
            }
        }
    }

}
