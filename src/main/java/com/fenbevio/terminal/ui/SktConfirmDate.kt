/*
 * Confirms a pending date entry: builds the date, adds the item through the API on the IO
 * dispatcher, then updates the model's rows, note and sound. A write counter on the model discards
 * results overtaken by a newer write, and a revision check keeps older snapshots from replacing
 * rows.
 */
package com.fenbevio.terminal.ui

import android.content.Context
import com.fenbevio.terminal.net.SktApi
import com.fenbevio.terminal.net.SktException
import com.fenbevio.terminal.net.sktHttpsImage
import com.fenbevio.terminal.net.sktStoreDate
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class SktConfirmDate(private val pending: SktFiyatViewModel.Pending, private val model: SktFiyatViewModel, private val auth: String) {
    suspend fun run() {
        try {
            // LocalDate.of throws on an impossible date such as 31 February, which falls to the
            // outer catch and shows a bad note.
            val date = LocalDate.of(pending.year, pending.month, pending.day)
            val stored = sktStoreDate(date)
            val image = sktHttpsImage(pending.imageUrl)
            // The counter is bumped before the request, so any confirm started later holds a
            // higher value and this one's result is dropped.
            model.writeGen += 1
            val gen = model.writeGen
            val result = withContext(Dispatchers.IO) { SktConfirmDateAddResult(model, auth, pending, image, stored).run() }
            val error = result.exceptionOrNull()
            // runCatching also captures cancellation, so it is rethrown here to let the coroutine
            // cancel instead of showing an error.
            if (error is CancellationException) throw error
            // A newer write has started since this one; its result wins.
            if (gen != model.writeGen) return
            result.onSuccess { snap ->
                if (snap.revision >= model.revision) model.applyRows(snap.revision, snap.rows)
                model._ui.update { it.copy(pending = null, note = SktFiyatViewModel.Note("ok", "Eklendi")) }
                ScanSounds.play(model.getApplication(), ScanCue.OK)
            }.onFailure { e ->
                if (e is SktException && e.session) { model.sessionEnded(); return }
                val info = e.message ?: "Eklenemedi"
                // An item already on the list closes the pending entry and only warns.
                val dupe = info.contains("zaten var")
                model._ui.update {
                    it.copy(pending = if (dupe) null else it.pending, note = SktFiyatViewModel.Note(if (dupe) "warn" else "bad", info))
                }
                ScanSounds.play(model.getApplication(), if (dupe) ScanCue.ALREADY else ScanCue.ERROR)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model._ui.update { it.copy(note = SktFiyatViewModel.Note("bad", e.message ?: "Eklenemedi")) }
        }
    }
}
