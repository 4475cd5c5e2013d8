package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.data.SktPrintPrefs
import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.SktGroup
import com.fenbevio.terminal.net.sktDisplayDate
import com.fenbevio.terminal.net.sktPicks
import com.fenbevio.terminal.net.sktPortalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SktFiyatViewModel(application: Application) : AndroidViewModel(application) {
    private var imagesLoaded = false
    private val settings = SettingsRepository.get(application)
    private val printPrefs = SktPrintPrefs.get(application)
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    fun closeChooser() {
        _ui.update {
            val chooser = it.chooser
            // The chooser cannot be closed mid-send. Closing returns state unchanged then.
            if (chooser == null || chooser.sending) return@update it
            val note = when {
                chooser.error != null -> Note("bad", chooser.error)
                // A success note appears only after a completed run with at least one
                // confirmation. Otherwise the earlier note is kept.
                chooser.finished && chooser.confirmed.isNotEmpty() ->
                    Note("ok", "${chooser.confirmed.size} ürün portalda onaylandı.")
                else -> it.note
            }
            it.copy(chooser = null, note = note)
        }
    }

    fun confirmSend() {
        val chooser = _ui.value.chooser ?: return
        // Blocks a second run while one is in progress and any resend once a run has finished.
        if (chooser.sending || chooser.finished) return
        val gid = chooser.groupId
        val group = SktGroup.fromId(gid) ?: return
        val picks = sktPicks(_ui.value.rows.filter { it.group == group.id })
            .filter { chooser.selected.contains(it.key) }
        // Nothing selected in this group means nothing is sent and no message is shown.
        if (picks.isEmpty()) return

        viewModelScope.launch {
            val cfg = settings.current().portal
            if (cfg.magazaKodu.isBlank() || cfg.sifre.isBlank()) {
                stopSend(picks.size, 0, failedKey = null,
                    message = "Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                return@launch
            }

            _ui.update {
                // If the chooser was closed before this point, state stays unchanged, and every
                // later update in this run leaves the chooser null.
                val open = it.chooser ?: return@update it
                it.copy(
                    chooser = open.copy(
                        sending = true, progress = "", current = "Giriş yapılıyor",
                        error = null,
                    ),
                )
            }

            val client = try {
                withContext(Dispatchers.IO) {
                    PortalClient().also {
                        it.login(
                            ngHost = cfg.ngHost,
                            magazaKodu = cfg.magazaKodu.trim(),
                            sifre = cfg.sifre.toCharArray(),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine ends the run quietly instead of being
                // reported as a failed login.
                throw e
            } catch (e: Exception) {
                stopSend(picks.size, 0, failedKey = null,
                    message = e.message ?: "Portal girişi olmadı. Gönderilmedi.")
                return@launch
            }
            val confirmed = mutableListOf<SentLine>()

            // The first failing product stops the whole run; lines confirmed so far are kept.
            picks.forEachIndexed { i, pick ->
                val step = i + 1
                val n = picks.size
                val label = pick.name.ifBlank { pick.code }
                _ui.update {
                    it.copy(
                        chooser = it.chooser?.copy(
                            sending = true, progress = "$step/$n", current = label,
                            confirmed = confirmed.toList(),
                        ),
                    )
                }

                // Only the first date of a pick is sent. An empty list gives null and is reported
                // as an unreadable date.
                val nearest = pick.dates.firstOrNull()
                val et = nearest?.let { sktPortalDate(it) }
                if (et == null) {
                    stopSend(n, step, failedKey = pick.key,
                        message = "$step/$n ${pick.code}: Tarih okunamadı. Gönderilmedi.",
                        confirmed = confirmed)
                    return@launch
                }

                val result = try {
                    withContext(Dispatchers.IO) {
                        client.sendSkt(pick, et)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation is not reported as a failed send for this
                    // product.
                    throw e
                } catch (e: Exception) {
                    stopSend(n, step, failedKey = pick.key,
                        message = "$step/$n ${pick.code}: ${e.message ?: "Gönderilmedi."}",
                        confirmed = confirmed)
                    return@launch
                }
                if (!result.confirmed) {
                    stopSend(n, step, failedKey = pick.key,
                        message = "$step/$n ${pick.code}: ${result.message}",
                        confirmed = confirmed)
                    return@launch
                }
                confirmed.add(
                    SentLine(pick.key, "${pick.code} ${sktDisplayDate(nearest)}: ${result.message}"),
                )
                _ui.update {
                    it.copy(chooser = it.chooser?.copy(progress = "$step/$n", confirmed = confirmed.toList()))
                }
            }

            // Setting finished makes confirmSend ignore further taps until the chooser is closed.
            _ui.update {
                it.copy(
                    chooser = it.chooser?.copy(
                        sending = false, progress = "${picks.size}/${picks.size}", current = "",
                        confirmed = confirmed.toList(), error = null, finished = true,
                    ),
                )
            }
        }
    }

    fun setPrintImages(on: Boolean) {
        imagesLoaded = true
        _ui.update { it.copy(printImages = on) }
        // A failed save is ignored. The UI already shows the new value.
        viewModelScope.launch { runCatching { printPrefs.setImages(on) } }
    }
}
