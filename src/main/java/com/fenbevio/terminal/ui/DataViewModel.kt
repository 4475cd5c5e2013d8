/*
 * Holds the state for one screen that downloads data files, uploads them and shows their status,
 * all through one Ui value in a StateFlow. Every action replaces that value with copy(). The
 * download and upload progress callbacks write into status while the work runs on Dispatchers.IO.
 * The busy flag stops a second download or upload from starting while one is running. After a
 * download, refresh() reloads the file list.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.FileStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataViewModel(app: Application) : AndroidViewModel(app) {
    private val settingsRepo = SettingsRepository(app)
    private val files = LocalData(app)

    /**
     * @param savedFolder Yalnızca bu çalıştırmada dosyalar başarıyla Downloads/terminal'de doğrulandığında dolu.
     * @param downloadedThisRun [savedFolder] ile aynı koşulda true.
     */
    data class Ui(
        val busy: Boolean = false,
        val status: String = "Hazır.",
        /** Durum: işlem başarılı. */
        val statusOk: Boolean = false,
        /** Durum: izin / indirme / yükleme hatası. */
        val statusBad: Boolean = false,
        val files: List<FileStatus> = emptyList(),
        val downloadedThisRun: Boolean = false,
        val savedFolder: String? = null,
    )

    /**
     * The only writable copy of the state; the screen sees it read-only through ui.
     */
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    init {
        // Fills the file list as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val settings = settingsRepo.current()
            val statuses = files.statuses(dataCode(settings))
            // Only the file list changes, so a refresh does not overwrite a status message that is
            // already showing.
            _ui.update { it.copy(files = statuses) }
        }
    }

    /** Depolama izni reddedildiğinde çağır. */
    fun storageDenied() {
        _ui.update {
            it.copy(
                status = "Depolama izni yok. Dosyalar Downloads/terminal klasörüne yazılamadı.",
                statusOk = false,
                statusBad = true,
                savedFolder = null,
            )
        }
    }

    fun download() {
        // This check runs before the coroutine starts, and busy becomes true only inside the
        // coroutine.
        if (_ui.value.busy) return
        viewModelScope.launch {
            _ui.update {
                // Clears the results of the previous run so a failed run cannot show an old
                // success.
                it.copy(busy = true, status = "İndirme başlıyor…", statusOk = false, statusBad = false, downloadedThisRun = false, savedFolder = null)
            }
            val runResult = runCatching {
                val settings = settingsRepo.current()
                withContext(Dispatchers.IO) {
                    // Each progress message becomes the status text, and the check below reads the
                    // last one.
                    files.download(settings, settingsRepo) { msg ->
                        _ui.update { it.copy(status = msg, statusOk = false) }
                    }
                }
            }
            val ok = runResult.isSuccess
            val err = runResult.exceptionOrNull()
            // Success is judged from the last status text. A run that returns normally but ends
            // with a message such as "Hata" gives verified false, so savedFolder stays null.
            val verified = ok && _ui.value.status.startsWith("İndirildi.")
            val dest = if (verified) {
                "Downloads/terminal"
            } else {
                null
            }
            _ui.update {
                val msg = when {
                    // A blank or missing exception message falls back to a fixed Turkish failure
                    // text.
                    err != null -> err.message?.takeIf { b -> b.isNotBlank() }
                        ?: "İndirme başarısız. Klasöre yazılmadı."
                    else -> it.status
                }
                it.copy(
                    busy = false,
                    status = msg,
                    statusOk = verified,
                    statusBad = err != null,
                    downloadedThisRun = verified,
                    savedFolder = dest,
                )
            }
            // Reloads the file statuses after every download, whether it succeeded or failed.
            refresh()
        }
    }

    fun upload() {
        if (_ui.value.busy) return
        viewModelScope.launch {
            val settings = settingsRepo.current()
            val key = settings.uploadKey.trim()
            // A blank key, spaces included, ends the action early without ever setting busy.
            if (key.isBlank()) {
                _ui.update {
                    it.copy(
                        status = "Güncelleme anahtarı boş. Ayarlar’dan girip kaydedin. Gönderilmedi.",
                        statusOk = false,
                        statusBad = true,
                    )
                }
                return@launch
            }
            _ui.update { it.copy(busy = true, status = "Yükleniyor…", statusOk = false, statusBad = false) }
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    files.upload(dataCode(settings), key) { msg ->
                        _ui.update { it.copy(status = msg, statusOk = false, statusBad = false) }
                    }
                }
            }
            _ui.update {
                // A call that returns normally but gives a null or blank result counts as a
                // failure, just like an exception.
                if (res.isFailure || res.getOrNull().isNullOrBlank()) {
                    it.copy(
                        busy = false,
                        status = res.exceptionOrNull()?.message?.takeIf { s -> s.isNotBlank() }
                            ?: "Yükleme başarısız. Gönderilmedi.",
                        statusOk = false,
                        statusBad = true,
                    )
                } else {
                    // On success, the status shows the text returned by the upload.
                    it.copy(busy = false, status = res.getOrThrow(), statusOk = true, statusBad = false)
                }
            }
        }
    }
}
