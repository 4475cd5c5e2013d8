package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.net.isPdfPayload
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class EtiketViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsRepository(application.applicationContext)
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()
    private var splitJob: Job? = null
    private var splitGen = 0
    private var labelPdf: ByteArray? = null
    private var labelPdfFile: File? = null

    fun fetchFromTerminal() {
        // Ignored while a fetch is running. busy is only set once the launched coroutine starts.
        if (_ui.value.busy) return
        // Bumping the generation before cancelling lets older coroutines see they are stale,
        // whether they finish or fail.
        val gen = ++splitGen
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        splitJob = viewModelScope.launch {
            _ui.update {
                it.copy(
                    busy = true,
                    progressIndeterminate = true,
                    statusText = "Temizleniyor",
                    error = "",
                    success = null,
                    pdfFetched = false,
                    progress = "",
                    fileName = "",
                    nextDayLabelSource = false
                )
            }
            // Becomes true only once a valid PDF arrives. A later failure in finishParsed then
            // keeps labelPdf and reports pdfFetched = true.
            var keepPdfFile = false
            try {
                val portal = settings.current().portal
                // check throws IllegalStateException with this message. The catch below shows it
                // through failText.
                check(portal.magazaKodu.isNotBlank() && portal.sifre.isNotBlank()) { "Ayarlardan portal kullanıcı ve şifresini kaydedin." }
                val pdf = withContext(Dispatchers.IO) {
                    FetchClient().fetchPdfFromTerminal(portal)
                }
                // A newer fetch has started meanwhile; its result wins.
                if (gen != splitGen) return@launch
                // An empty or non-PDF response is turned into an error instead of being parsed.
                check(pdf.isNotEmpty() && pdf.isPdfPayload()) { "PDF gelmedi" }
                keepPdfFile = true
                finishParsed(gen, pdf, "terminal-etiket.pdf")
            } catch (e: CancellationException) {
                // Rethrown so cancellation by a newer fetch ends quietly instead of showing as an
                // error.
                throw e
            } catch (e: Exception) {
                // A stale failure must not overwrite the UI of the newer fetch.
                if (gen != splitGen) return@launch
                if (!keepPdfFile) labelPdf = null
                _ui.update { it.copy(busy = false, statusText = "", error = failText(e), pdfFetched = keepPdfFile) }
            }
        }
    }

    /**
     * Same flow as fetchFromTerminal, but it uses the next-day source, sets nextDayLabelSource and
     * uses its own file name.
     */
    fun fetchErtesiGun() {
        if (_ui.value.busy) return
        val gen = ++splitGen
        splitJob?.cancel()
        labelPdf = null
        labelPdfFile = null
        splitJob = viewModelScope.launch {
            _ui.update {
                it.copy(
                    busy = true,
                    progressIndeterminate = true,
                    statusText = "Ertesi gün etiketleri alınıyor",
                    error = "",
                    success = null,
                    pdfFetched = false,
                    progress = "",
                    fileName = "",
                    nextDayLabelSource = true
                )
            }
            var keepPdfFile = false
            try {
                val portal = settings.current().portal
                check(portal.magazaKodu.isNotBlank() && portal.sifre.isNotBlank()) { "Ayarlardan portal kullanıcı ve şifresini kaydedin." }
                val pdf = withContext(Dispatchers.IO) {
                    FetchClient().fetchNextDayPdf(portal)
                }
                // A newer fetch has started meanwhile; its result wins.
                if (gen != splitGen) return@launch
                check(pdf.isNotEmpty() && pdf.isPdfPayload()) { "PDF gelmedi" }
                keepPdfFile = true
                finishParsed(gen, pdf, "ertesi-gun-etiket.pdf")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != splitGen) return@launch
                if (!keepPdfFile) labelPdf = null
                _ui.update { it.copy(busy = false, statusText = "", error = failText(e), pdfFetched = keepPdfFile) }
            }
        }
    }
}
