package com.fenbevio.terminal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.net.isPdfPayload
import com.fenbevio.terminal.net.sktDisplayDate
import com.fenbevio.terminal.net.sktStoreDate
import com.fenbevio.terminal.net.sktToday
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Print and e-mail actions that build the SKT list as a PDF and report the result in the UI state.
class SktFiyatViewModel(app: Application) : AndroidViewModel(app) {
    private val _ui = MutableStateFlow(Ui())

    private var builtSavedName: String? = null
    private var builtPdf: ByteArray? = null
    private var builtFileName: String? = null
    private var builtWithImages: Boolean? = null

    fun printPdf(context: Context) {
        // Print and e-mail share the printing flag, so neither starts while a run is in progress.
        if (_ui.value.printing) return
        // The image setting is read at tap time. It is also the key that decides whether emailPdf
        // may reuse the cached build.
        val images = _ui.value.printImages
        viewModelScope.launch {
            _ui.update { it.copy(printing = true, noteText = null) }
            val rows = _ui.value.rows
            val date = sktDisplayDate(sktStoreDate(sktToday()))
            val note = try {
                val bytes = withContext(Dispatchers.IO) { buildSktPdf(context, rows, date, images) }
                if (!isPdfPayload(bytes)) {
                    Note("bad", "Yazdırılacak PDF yok")
                } else {
                    val fileName = sktPdfFileName()
                    // The build is remembered before saving, so a later e-mail can reuse these
                    // bytes even if the save fails.
                    rememberBuilt(bytes, images, fileName)
                    val saved = withContext(Dispatchers.IO) { saveSktPdf(context, bytes, fileName) }
                    // The saved name is recorded only on success. A later e-mail of the same build
                    // then skips the save.
                    if (saved) builtSavedName = fileName
                    val openError = shareLabelPdf(context, bytes, fileName)
                    when {
                        saved && openError == null -> Note("ok", savedPdfText(fileName))
                        saved -> Note("warn", "${savedPdfText(fileName)} $openError")
                        openError != null -> Note("bad", openError)
                        else -> Note("bad", "PDF İndirilenler'e kaydedilemedi")
                    }
                }
            } catch (error: Throwable) {
                // Long error messages are cut to 160 characters for the note.
                Note("bad", error.message?.take(160) ?: "PDF açılamadı")
            }
            _ui.update { it.copy(printing = false, note = note, noteText = note.text) }
        }
    }

    fun emailPdf(context: Context) {
        if (_ui.value.printing) return
        val images = _ui.value.printImages
        viewModelScope.launch {
            _ui.update { it.copy(printing = true, noteText = null) }
            val rows = _ui.value.rows
            val date = sktDisplayDate(sktStoreDate(sktToday()))
            val previous = _ui.value.note
            val note = try {
                // Reuse the last built PDF when it was made with the same image setting
                val cached = builtPdf?.takeIf { builtWithImages == images && it.isNotEmpty() && isPdfPayload(it) }
                val bytes = cached ?: withContext(Dispatchers.IO) { buildSktPdf(context, rows, date, images) }
                if (!isPdfPayload(bytes)) {
                    Note("bad", "Yazdırılacak PDF yok")
                } else {
                    val reusedBuild = cached != null
                    val fileName = if (reusedBuild) builtFileName ?: sktPdfFileName() else sktPdfFileName()
                    // A reused build counts as saved only if it was saved under this same file
                    // name. In that case it is not written to Downloads a second time.
                    val alreadySaved = reusedBuild && builtSavedName == fileName
                    if (!reusedBuild) rememberBuilt(bytes, images, fileName)
                    val saved = if (alreadySaved) false else withContext(Dispatchers.IO) { saveSktPdf(context, bytes, fileName) }
                    if (saved) builtSavedName = fileName
                    val emailError = mailLabelPdf(context, bytes, fileName, "SKT Listesi")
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
            _ui.update { it.copy(printing = false, note = note, noteText = note?.text) }
        }
    }
}
