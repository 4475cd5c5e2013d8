package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.net.SktApi
import com.fenbevio.terminal.net.SktDatePart
import com.fenbevio.terminal.net.SktException
import com.fenbevio.terminal.net.SktGroup
import com.fenbevio.terminal.net.sktShiftDate
import com.fenbevio.terminal.net.sktToday
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SktFiyatViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private var token: String? = null

    private var revision: Long = 0

    /** Her yazma başlarken artar; yanıt döndüğünde değer değişmişse o yanıt
     *  eski sayılır ve yoksayılır. */
    private var writeGen = 0

    fun clearList(grup: String) {
        // Without a token nothing is sent and the state is left unchanged.
        val tok = token ?: return
        // "tumu" passes without a group lookup; any other id must resolve to a known group.
        if (grup != "tumu" && SktGroup.fromId(grup) == null) {
            _ui.update { it.copy(status = "Liste seçilemedi.", clearDone = false) }
            return
        }
        // Only one clear runs at a time; a second tap while busy is ignored.
        if (_ui.value.clearBusy) return
        viewModelScope.launch {
            _ui.update { it.copy(clearBusy = true, status = null, clearDone = false) }
            try {
                // The generation is bumped before the request, so any write that starts while this
                // one is in flight makes this result stale and it is dropped at the check below.
                writeGen += 1
                val generation = writeGen
                val result = withContext(Dispatchers.IO) {
                    runCatching { SktApi.clearList(tok, grup) }
                }
                val error = result.exceptionOrNull()
                // runCatching also catches cancellation; rethrowing it lets a cancelled scope stop
                // here instead of reporting a failure.
                if (error is CancellationException) throw error
                // Bu arada başka bir yazma başladıysa listeyi uygulama; yalnız
                // temizlik bekleme durumunu kaldır.
                if (generation != writeGen) {
                    // A stale result still clears the busy flag, or the guard above would block
                    // every later clear.
                    _ui.update { it.copy(clearBusy = false) }
                    return@launch
                }
                val snap = result.getOrNull()
                if (snap == null) {
                    if (error is SktException && error.session) {
                        sessionEnded()
                    } else {
                        // Falls back to a fixed text when the error is null or has no message.
                        val msg = error?.message ?: "Liste temizlenemedi."
                        _ui.update {
                            it.copy(note = Note("bad", msg), clearBusy = false, status = msg, clearDone = false)
                        }
                    }
                    return@launch
                }
                // Eski bir anlık görüntü listeye dokunmaz.
                if (snap.revision >= revision) applyRows(snap.revision, snap.rows)
                _ui.update {
                    it.copy(
                            note = Note("ok", "Liste temizlendi"),
                            clearBusy = false,
                            status = null,
                            clearDone = true
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: "Liste temizlenemedi."
                _ui.update {
                    it.copy(note = Note("bad", msg), clearBusy = false, status = msg, clearDone = false)
                }
            }
        }
    }

    /** Son üretilen PDF'in baytları. */
    private var builtPdf: ByteArray? = null

    /** Son üretilen PDF'in görselli olup olmadığı. */
    private var builtWithImages: Boolean? = null

    /** Son üretilen PDF'in dosya adı. */
    private var builtFileName: String? = null

    /** İndirilenler klasörüne kaydedilen PDF'in adı; yeni üretimde sıfırlanır. */
    private var builtSavedName: String? = null

    /** Üretilen PDF'i, görsel bilgisini ve dosya adını son üretim olarak saklar. */
    private fun rememberBuilt(bytes: ByteArray, images: Boolean, fileName: String) {
        builtPdf = bytes
        builtWithImages = images
        builtFileName = fileName
        // Yeni üretim, henüz indirilmemiş yeni bir dosyadır.
        builtSavedName = null
    }

    // ----------------------------------------------------------- Yardımcılar

    /** Üretilen PDF'in dosya adı: `SKT-Listesi-<yyyyMMdd-HHmm>.pdf`. */
    private fun sktPdfFileName(): String {
        // The name has minute precision, so two builds in the same minute get the same name.
        val ts =
                java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")
                        .format(java.time.LocalDateTime.now())
        return "SKT-Listesi-$ts.pdf"
    }

    /** Kaydedilen PDF için gösterilecek metin. */
    private fun savedPdfText(name: String) = "PDF kaydedildi: İndirilenler/terminal/$name"

    /** Gönderimi durdurur: açık seçicide ilerlemeyi, onaylananları ve hatalı satırı
     *  gösterir; gönderilmemiş satır kaldıysa metne eklenir. */
    private fun stopSend(
            total: Int,
            step: Int,
            failedKey: String,
            message: String,
            confirmed: List<SentLine> = emptyList()
    ) {
        // Clamped so a step past the total never gives a negative count. For example, total 5 and
        // step 2 leave 3 unsent, and the progress shows "2/5".
        val left = (total - step).coerceAtLeast(0)
        val text = if (left > 0) "$message Sonrakiler gönderilmedi." else message
        _ui.update { s ->
            val ch = s.chooser ?: return@update s
            s.copy(
                    chooser =
                            ch.copy(
                                    busy = false,
                                    progress = if (step > 0) "$step/$total" else ch.progress,
                                    confirmed = confirmed,
                                    failedKey = failedKey,
                                    failedText = text,
                                    done = true
                            )
            )
        }
    }

    /** Bekleyen satırın tarihinin bir parçasını [value] yapar; değer zaten aynıysa
     *  durum değişmez. */
    private fun shiftDate(part: SktDatePart, value: Int) {
        _ui.update { s ->
            val p = s.pending ?: return@update s
            val cur =
                    when (part) {
                        SktDatePart.YEAR -> p.year
                        SktDatePart.MONTH -> p.month
                        SktDatePart.DAY -> p.day
                    }
            // Setting the same value skips the shift, so the state object stays the same.
            if (value == cur) return@update s
            val moved = sktShiftDate(p.year, p.month, p.day, part, value, sktToday())
            s.copy(
                    pending =
                            p.copy(
                                    year = moved.year,
                                    month = moved.monthValue,
                                    day = moved.dayOfMonth
                            )
            )
        }
    }

    private suspend fun lookup(bc: String) {
        // The group is read before the network call, so a group change during the search does not
        // affect where the hit is staged.
        val grp = _ui.value.scanGroup
        _ui.update { it.copy(note = Note("info", "Ürün aranıyor…")) }
        val result = withContext(Dispatchers.IO) { runCatching { findProduct(bc) } }
        val err = result.exceptionOrNull()
        if (err != null) {
            // Long error messages are cut to 140 characters for the note.
            _ui.update { it.copy(note = Note("bad", err.message?.take(140) ?: "Ürün aranamadı")) }
            ScanSounds.play(getApplication(), ScanCue.ERROR)
            return
        }
        val lk = result.getOrThrow()
        // An ambiguous result is rejected before the single hit is checked.
        if (lk.many) {
            _ui.update { it.copy(note = Note("bad", "Birden fazla ürün bulundu")) }
            ScanSounds.play(getApplication(), ScanCue.ERROR)
            return
        }
        val hit = lk.hit
        if (hit == null) {
            _ui.update { it.copy(note = Note("bad", "Ürün bulunamadı")) }
            ScanSounds.play(getApplication(), ScanCue.ERROR)
            return
        }
        stage(hit, grp)
    }
}
