package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.model.LabelList
import com.fenbevio.terminal.net.EtiketAyirResult
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EtiketViewModel(app: Application) : AndroidViewModel(app) {

    data class Note(val kind: String, val text: String)

    data class ConfirmAsk(
        val title: String,
        val message: String,
        val acceptLabel: String,
    )

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private var clearJob: Job? = null

    private fun flash(kind: String, text: String, sound: ScanCue?, quiet: Boolean) {
        // Cancel the previous timer so it cannot clear this note early.
        clearJob?.cancel()
        _ui.update { it.copy(note = Note(kind, text)) }
        // Priority: quiet silences everything, then ScanCue.NONE silences, then an explicit sound
        // wins; otherwise "bad" and "warn" play ERROR, "ok" plays OK, and any other kind stays
        // silent.
        val cue: ScanCue? = when {
            quiet -> null
            sound == ScanCue.NONE -> null
            sound != null -> sound
            kind == "bad" || kind == "warn" -> ScanCue.ERROR
            kind == "ok" -> ScanCue.OK
            else -> null
        }
        cue?.let { ScanSounds.play(getApplication(), it) }
        clearJob = viewModelScope.launch {
            delay(2500)
            // Clears only if the shown text is unchanged, so a newer note with different text
            // outlives this timer; a repeat of the same text already restarted it through the
            // cancel above.
            _ui.update { cur -> if (cur.note?.text == text) cur.copy(note = null) else cur }
        }
    }

    /* ───────────────────────────── yardımcılar ───────────────────────────── */

    private fun formatPrice(price: Double): String =
        String.format(Locale.US, "%.2f", price)

    /** Yakalanan istisnayı olduğu gibi yeniden fırlatır; [T]'ye dönüşüm denetlenmez. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
        // Never returns normally; the RuntimeException return type only lets callers use it in
        // expression position.
        throw thrown as T
    }

    private data class PortalOutcome(val sent: Boolean, val message: String)

    data class Ui(
        val lists: List<LabelList> = emptyList(),
        val openId: String? = null,
        val barcode: String = "",
        val note: Note? = null,
        val busy: Boolean = false,
        val searching: Boolean = false,
        val renaming: Boolean = false,
        val nameDraft: String = "",
        val splitVisible: Boolean = false,
        val splitStatus: String = "",
        val splitError: String = "",
        val splitResult: EtiketAyirResult? = null,
        val pdfReady: Boolean = false,
        val printError: String = "",
        val printFault: String = "",
        /** Ayırma, Ertesi Gün listesinden başlatıldıysa true. */
        val splitFromErtesiGun: Boolean = false,
        /** Açık onay penceresi; yoksa null. */
        val confirm: ConfirmAsk? = null,
    )
}
