package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.net.SktApi
import com.fenbevio.terminal.net.SktException
import com.fenbevio.terminal.net.SktRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SktFiyatViewModel(app: Application) : AndroidViewModel(app) {

    /** Son uygulanan sunucu revizyonu; daha eski anlık görüntüler yok sayılır. */
    private var revision = 0L
    private var token: String? = null
    /** Yazma nesli: sonradan başlayan bir yazım, önceki yazımın sonucunu geçersiz kılar. */
    private var writeGen = 0
    private var storeCode: String? = null
    private var storeName: String? = null

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui

    /**
     * Şifre değiştir. Başarılı → API yeni oturum döner, bunu SAKLA, böylece
     * kaydetme/yenileme çalışmaya devam eder. API hataları kullanıcıya
     * GÖSTERİLİR; oturum düşmesi sessionEnded.
     */
    fun changePassword(current: String, next: String) {
        // Without a session nothing happens and no error is shown.
        val t = token ?: return
        val n = next.trim()
        // The minimum length counts the trimmed text, so "  ab  " is rejected.
        if (n.length < 4 || next.length > 64) {
            _ui.update { it.copy(pwError = "Yeni şifre 4–64 karakter olmalı.") }
            return
        }
        viewModelScope.launch {
            _ui.update {
                it.copy(pwBusy = true, pwError = null, pwDone = false)
            }
            try {
                val result = withContext(Dispatchers.IO) {
                    runCatching { SktApi.changePassword(getApplication(), t, current, next) }
                }
                val exc = result.exceptionOrNull()
                // runCatching also catches coroutine cancellation. Rethrowing it lets the job stop
                // instead of showing cancellation as a password error.
                if (exc is CancellationException) throw exc
                val session = result.getOrNull()
                if (session != null && session.token.isNotBlank()) {
                    // Başarı: API yeni token döndü.
                    token = session.token
                    // Blank fields in the new session keep the previously stored code and name.
                    if (session.code.isNotBlank()) storeCode = session.code
                    if (session.name.isNotBlank()) storeName = session.name
                    persistSession()
                    _ui.update { cur ->
                        cur.copy(
                            note = Note(
                                "ok",
                                "Şifre güncellendi"
                            ),
                            storeName = session.name.ifBlank { cur.storeName },
                            pwBusy = false,
                            pwError = null,
                            pwDone = true,
                        )
                    }
                    return@launch
                }
                // Başarısız: oturum düşmesi → sessionEnded; diğerleri GÖSTERİLİR.
                // Hata halindeki token AYNEN kalır.
                if (exc is SktException && exc.session) {
                    sessionEnded()
                } else {
                    _ui.update {
                        it.copy(
                            pwBusy = false,
                            pwError = exc?.message
                                ?: "Şifre güncellenemedi.",
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        pwBusy = false,
                        pwError = e.message
                            ?: "Şifre güncellenemedi.",
                    )
                }
            }
        }
    }

    /** Onayla → sakla. */
    fun confirmDate() {
        val p = _ui.value.pending ?: return
        val t = token ?: return
        viewModelScope.launch {
            // Pending is cleared before the request, so a second confirm returns early at the
            // check above and the same entry is not saved twice.
            _ui.update { it.copy(pending = null) }
            writeGen += 1
            val g = writeGen
            val result = withContext(Dispatchers.IO) {
                runCatching { SktApi.saveSkt(getApplication(), t, p) }
            }
            val exc = result.exceptionOrNull()
            if (exc is CancellationException) throw exc
            // A write that started later while this one waited on the network wins. Dropping this
            // result keeps the newer write's rows on screen. viewModelScope runs on the main
            // thread, so writeGen is only read and changed there.
            if (g != writeGen) return@launch
            val s = result.getOrNull()
            if (s != null) {
                // Success only replaces the rows. It sets no note and touches no error field.
                if (s.revision >= revision) applyRows(s.revision, s.rows)
            } else if (exc is SktException && exc.session) {
                sessionEnded()
            } else {
                _ui.update { it.copy(note = Note("bad", exc?.message ?: "Kaydedilemedi")) }
            }
        }
    }

    /** Sil. */
    fun delete(id: String) {
        val t = token ?: return
        viewModelScope.launch {
            try {
                // The generation is bumped before the request, so any save or delete that starts
                // afterwards makes this result stale.
                writeGen += 1
                val g = writeGen
                val result = withContext(Dispatchers.IO) {
                    runCatching { SktApi.deleteSkt(getApplication(), t, id) }
                }
                val exc = result.exceptionOrNull()
                if (exc is CancellationException) throw exc
                // Bu silme beklerken başka bir yazım başladıysa sonucu uygulama.
                if (g != writeGen) return@launch
                val s = result.getOrNull()
                if (s != null) {
                    if (s.revision >= revision) applyRows(s.revision, s.rows)
                } else {
                    if (exc is SktException && exc.session) {
                        sessionEnded()
                    } else {
                        _ui.update { it.copy(note = Note("bad", exc?.message ?: "Silinemedi")) }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(note = Note("bad", e.message ?: "Silinemedi")) }
            }
        }
    }

    // ---------------- dahili ----------------

    /**
     * Revizyon geride değilse satırları uygular ve eski satırlara bağlı
     * vurguyu temizler. Silme iyimser DEĞİL: sunucu başarılı dönmeden
     * hiçbir satır çıkarılmaz.
     */
    internal fun applyRows(nextRevision: Long, rows: List<SktRow>) {
        // An equal revision is still applied; only an older one is ignored. With revision at 7, a
        // snapshot of 6 is dropped and a snapshot of 7 replaces the rows.
        if (nextRevision < revision) return
        revision = nextRevision
        // The highlight refers to the old rows, so it is cleared with every applied snapshot.
        _ui.update { it.copy(rows = rows, highlight = null) }
    }
}
