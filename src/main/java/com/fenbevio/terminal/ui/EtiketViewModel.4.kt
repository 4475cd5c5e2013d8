package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.etiketAyir
import com.fenbevio.terminal.net.isPdfPayload
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class EtiketViewModel(application: Application) : AndroidViewModel(application) {
    private var labelPdf: ByteArray? = null
    private var labelPdfFile: File? = null
    private var splitGen = 0
    private var splitJob: Job? = null
    private val files = LocalData(application)
    private val settings = SettingsRepository(application)
    private val portalSlot = AtomicReference<PortalClient?>()
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    // Loads the label list, fetches its PDF from the portal and splits it in the background.
    // A newer call bumps splitGen, so results of an older run are dropped.
    fun separate(listId: String) {
        // busy is set only after the list and codes checks, so a repeat call made before that
        // point still starts a new run.
        if (_ui.value.busy) return
        splitGen++
        val gen = splitGen
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        portalSlot.set(null)
        splitJob = viewModelScope.launch {
            val list = files.loadLabels().firstOrNull { it.id == listId }
            if (list == null) {
                flash("bad", "Liste yok")
                return@launch
            }
            val codes = productCodes(list)
            if (codes.isEmpty()) {
                flash("bad", "Ayrılacak ürün kodu yok")
                return@launch
            }
            _ui.update {
                it.copy(
                    busy = true,
                    splitOpen = true,
                    splitStatus = "Giriş yapılıyor",
                    splitError = "",
                    split = null,
                    pdfReady = false,
                    printStatus = "",
                    printError = "",
                    printBusy = false,
                )
            }
            var keptPdf = false
            try {
                val portal = settings.current().portal
                // A missing user or password throws here and is reported through the catch below.
                check(portal.magazaKodu.isNotBlank() && portal.sifre.isNotBlank()) {
                    "Ayarlardan portal kullanıcı ve şifresini kaydedin."
                }
                val werks = storeCode()
                val pdf = withContext(Dispatchers.IO) {
                    val client = PortalClient(portal)
                    // The client is published only while this run is still the newest, so an older
                    // run cannot overwrite the slot of a newer one.
                    if (gen == splitGen) portalSlot.set(client)
                    client.etiketPdf(werks, list.name, codes)
                }
                // A newer separate() call has bumped splitGen while the download ran, so this run
                // quits without touching the UI or the stored PDF.
                if (gen != splitGen) return@launch
                if (pdf.isEmpty() || !isPdfPayload(pdf)) error("PDF boş")
                labelPdf = pdf
                if (labelPdfFile?.exists() != true) {
                    // A failed file write leaves labelPdfFile null but does not fail the split.
                    labelPdfFile = runCatching { writeSharePdf(pdf, "etiket-kucuk.pdf") }.getOrNull()
                }
                // From here on the PDF is kept: a later parse failure still leaves labelPdf set
                // and pdfReady true.
                keptPdf = true
                _ui.update { it.copy(splitStatus = "Ayrılıyor", splitError = "", pdfReady = true) }
                val parsed = withContext(Dispatchers.IO) { etiketAyir(getApplication(), pdf) }
                if (gen != splitGen) return@launch
                // Empty only when every category came back with nothing.
                val empty = parsed.labels.isEmpty() &&
                    parsed.yellow.codes.isEmpty() &&
                    parsed.orange.codes.isEmpty() &&
                    parsed.manavCount == 0 &&
                    parsed.zeroCount == 0
                if (empty) {
                    _ui.update {
                        it.copy(
                            busy = false,
                            splitStatus = "",
                            splitError = "PDF alındı ama etiket çıkmadı",
                            split = null,
                            pdfReady = true,
                        )
                    }
                    return@launch
                }
                _ui.update {
                    it.copy(busy = false, splitStatus = "", splitError = "", split = parsed, pdfReady = true)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling splitJob ends the coroutine instead of being shown
                // as a split error.
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                if (!keptPdf) labelPdf = null
                _ui.update {
                    it.copy(busy = false, splitStatus = "", splitError = failText(e), pdfReady = keptPdf)
                }
            }
        }
    }
}
