/*
 * Turns a picked document URI into a checked PDF upload and publishes progress as an immutable Ui
 * state flow. pick clears earlier state, reads the bytes on the IO dispatcher through readPdf,
 * then passes them to EtiketAyiriciApi.parse and stores the result. If either stage fails, the
 * flow stops and shows the exception message or a fallback text. The last file read successfully
 * is kept so that currentPdf can hand out its bytes.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.net.EtiketAyirResult
import com.fenbevio.terminal.net.EtiketAyiriciApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class EtiketAyiriciViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * This is the single snapshot the screen renders. fileSize is the number of bytes actually
     * read, and result stays null until parsing succeeds.
     */
    data class Ui(
        val busy: Boolean = false,
        val status: String = "",
        val error: String = "",
        val fileName: String = "",
        val fileSize: Int = 0,
        val result: EtiketAyirResult? = null,
        val showLabels: Boolean = false
    )

    private val api = EtiketAyiriciApi()
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /**
     * This is set only after readPdf succeeds, so currentPdf returns null while a file is being
     * read or after a read failure.
     */
    private var pdf: PickedPdf? = null

    fun pick(uri: Uri) {
        // Calls made while a load is running are dropped, not queued.
        if (_ui.value.busy) return
        viewModelScope.launch {
            pdf = null
            _ui.update { it.copy(busy = true, status = "Dosya okunuyor", error = "", fileName = "", fileSize = 0, result = null, showLabels = false) }
            // readPdf rejects input by throwing through error(), so runCatching turns each
            // rejection into a failed Result whose message becomes the shown error.
            val loaded = withContext(Dispatchers.IO) { runCatching { readPdf(uri) } }
            val file = loaded.getOrNull()
            if (file == null) {
                val message = loaded.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "Yükleme okunamadı."
                _ui.update { it.copy(busy = false, status = "", error = message) }
                return@launch
            }
            pdf = file
            _ui.update { it.copy(busy = true, status = "Ayrılıyor", error = "", fileName = file.name, fileSize = file.bytes.size, result = null, showLabels = false) }
            val parsed = withContext(Dispatchers.IO) { runCatching { api.parse(file.bytes, file.name, getApplication()) } }
            val parsedResult = parsed.getOrNull()
            if (parsedResult == null) {
                val message = parsed.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "PDF analiz edilemedi."
                // The name and size stay visible when parsing fails, and pdf still holds the
                // bytes, so currentPdf keeps returning them.
                _ui.update { it.copy(busy = false, status = "", error = message, fileName = file.name, fileSize = file.bytes.size) }
                return@launch
            }
            _ui.update {
                it.copy(
                    busy = false,
                    status = "",
                    error = "",
                    fileName = file.name,
                    fileSize = file.bytes.size,
                    result = parsedResult
                )
            }
        }
    }

    fun toggleLabels() {
        _ui.update { it.copy(showLabels = !it.showLabels) }
    }

    fun currentPdf(): ByteArray? = pdf?.bytes

    fun reset() {
        pdf = null
        _ui.value = Ui()
    }

    private fun readPdf(uri: Uri): PickedPdf {
        val resolver = getApplication<Application>().contentResolver
        var name = "etiket.pdf"
        // The value -1 marks an unknown size, which lets the check before reading pass, so the
        // limit is then enforced only on the bytes read.
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    cursor.getString(nameIndex)?.trim()?.takeIf { it.isNotBlank() }?.let { name = it }
                }
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }
        if (size > EtiketAyiriciApi.MAX_BYTES) error("Dosya 10MB sınırını aşıyor.")
        // A null stream from the resolver is treated as an unreadable upload.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Yükleme okunamadı.")
        if (bytes.isEmpty()) error("Boş dosya yüklendi.")
        // Checked again after reading because the reported size may be missing or differ from the
        // actual bytes.
        if (bytes.size > EtiketAyiriciApi.MAX_BYTES) error("Dosya 10MB sınırını aşıyor.")
        // A PDF file starts with the "%PDF-" magic header
        val header = if (bytes.size >= 5) String(bytes, 0, 5, Charsets.US_ASCII) else ""
        if (header != "%PDF-") error("Geçerli bir PDF dosyası değil.")
        return PickedPdf(name, bytes)
    }
}
