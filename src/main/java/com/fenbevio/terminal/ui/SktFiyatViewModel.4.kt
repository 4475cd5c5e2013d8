package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SktSessionStore
import com.fenbevio.terminal.net.SktApi
import com.fenbevio.terminal.net.SktException
import com.fenbevio.terminal.net.SktGroup
import com.fenbevio.terminal.net.sktPicks
import com.fenbevio.terminal.net.sktPreselected
import com.fenbevio.terminal.net.sktToday
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SktFiyatViewModel(
    application: Application,
    private val sessionStore: SktSessionStore = SktSessionStore(application),
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(Ui())

    private var token: String? = null
    private var storeCode: String = ""
    private var storeName: String = ""
    private var revision = 0L
    private var pollJob: Job? = null
    private var writeGen = 0

    /** Arka planda değişiklik hapı: her 3 sn bir revizyon sorar. */
    private fun startPoll() {
        // Keeps a single poll loop running.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(3000L)
                // With no token the loop ends for good; startPoll must be called again.
                val t = token ?: return@launch
                val gen = writeGen
                val after = revision
                try {
                    val result = withContext(Dispatchers.IO) {
                        runCatching { SktApi.snapshot(t, 0L, after) }
                    }
                    val error = result.exceptionOrNull()
                    // runCatching also catches cancellation, so it is rethrown here to let
                    // cancel() stop the loop instead of being shown as a sync error.
                    if (error is CancellationException) throw error
                    // Drops a reply if logout, session end or a token change happened while the
                    // request was in flight; dropSession bumps writeGen and clears the token.
                    if (gen != writeGen || token != t) continue
                    result.fold(
                        onSuccess = { snap ->
                            keepToken(snap.token)
                            if (snap.unchanged) {
                                // Revision only moves forward, so a late older reply cannot rewind
                                // it.
                                if (snap.revision >= revision) revision = snap.revision
                                if (_ui.value.syncError != null) {
                                    _ui.update { it.copy(syncError = null) }
                                }
                            } else if (snap.revision >= revision) {
                                // An older snapshot than the one already shown is ignored.
                                applyRows(snap.revision, snap.rows)
                            }
                        },
                        onFailure = { e ->
                            if (e is SktException && e.session) sessionEnded()
                            else _ui.update {
                                it.copy(syncError = e.message ?: "Sunucuya ulaşılamadı.")
                            }
                        },
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Yanıt işlenirken çıkan hata da yalnız güncel oturum için gösterilir.
                    if (gen == writeGen && token == t) {
                        _ui.update { it.copy(syncError = e.message ?: "Sunucuya ulaşılamadı.") }
                    }
                }
            }
        }
    }

    /** Sunucu kaymış oturum belgesini döndürür; kaydı yenile. */
    private fun keepToken(renewed: String) {
        // A blank or unchanged token is not saved again.
        if (renewed.isNotBlank() && renewed != token) {
            token = renewed
            persistSession()
        }
    }

    private fun persistSession() {
        val t = token ?: return
        // Without a store code nothing is saved.
        if (storeCode.isBlank()) return
        val code = storeCode
        val name = storeName.ifBlank { code }
        viewModelScope.launch { runCatching { sessionStore.save(t, code, name) } }
    }

    private fun dropSession(message: String?) {
        pollJob?.cancel()
        pollJob = null
        token = null
        storeCode = ""
        storeName = ""
        revision = 0L
        // Bumping the generation makes any poll still running discard its reply.
        writeGen++
        val images = _ui.value.printImages
        viewModelScope.launch { runCatching { sessionStore.clear() } }
        // Print images survive logout; everything else resets.
        _ui.value = Ui(printImages = images, loginError = message)
    }

    /** Dükkândan çıkış: terminal kaydı biter. */
    fun logout() = dropSession(null)

    /** Oturum sunucuda kapanmışsa kayıt silinir. */
    private fun sessionEnded() = dropSession("Oturum kapandı. Tekrar girin.")

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    /* ─── Açılış gönder seçimi ─── */

    fun openSend() {
        val code = _ui.value.filter
        // Only a real group filter can be sent.
        if (SktGroup.fromId(code) == null) return
        // A send in progress is not replaced by a fresh chooser.
        if (_ui.value.chooser?.sending == true) return
        val gruptakiler = _ui.value.rows.filter { it.group == code }
        val bugun = sktToday()
        val hapli = sktPicks(gruptakiler).mapNotNull { p ->
            val oldu = p.dates.firstOrNull()
            if (oldu != null && sktPreselected(oldu, bugun)) p.key else null
        }.toSet()
        _ui.update { it.copy(chooser = SendChooser(code, hapli), notice = null) }
    }

    fun togglePick(key: String) {
        _ui.update { state ->
            val chooser = state.chooser
            // The selection is frozen while sending or after the send has finished.
            if (chooser != null && !chooser.sending && !chooser.finished) {
                val selected = if (key in chooser.selected) chooser.selected - key else chooser.selected + key
                state.copy(chooser = chooser.copy(selected = selected))
            } else {
                state
            }
        }
    }

}
