package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.LabelItem
import com.fenbevio.terminal.model.LabelList
import com.fenbevio.terminal.net.friendlyPortalError
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EtiketViewModel(application: Application) : AndroidViewModel(application) {

    private val files = LocalData(application)
    private val settings = SettingsRepository(application)
    private val _ui = MutableStateFlow(Ui())

    private fun currentList(): LabelList? = _ui.value.lists.find { it.id == _ui.value.openId }

    /** Seçilen listeyi portala gönderir. */
    fun send(listId: String) {
        if (_ui.value.busy) return
        viewModelScope.launch {
            val list = files.loadLabels().find { it.id == listId }
            if (list == null) { flash("bad", "Liste yok"); return@launch }
            if (list.items.isEmpty()) { flash("bad", "Gönderilecek ürün yok"); return@launch }
            val magaza = storeCode()
            if (magaza.isBlank()) {
                flash("bad", "Mağaza kodu yok. Ayarlardan mağaza kodunu kaydedin.")
                return@launch
            }
            _ui.update { it.copy(note = Note("info", "Portala gönderiliyor…"), busy = true) }
            val result = withContext(Dispatchers.IO) { runCatching { pushPortal(magaza, list) } }
            result
                .onSuccess { outcome ->
                    _ui.update { it.copy(busy = false) }
                    if (outcome.sent) flash("ok", outcome.message) else flash("bad", outcome.message)
                }
                .onFailure { error ->
                    _ui.update { it.copy(busy = false) }
                    flash("bad", portalError(error))
                }
        }
    }

    /**
     * Listedeki ürünleri okutma sırasına göre barkodlara çevirip portala iter.
     * Baştaki sıfırlar atılır; geriye bir şey kalmazsa barkod olduğu gibi gönderilir.
     */
    private fun pushPortal(werks: String, list: LabelList): PortalOutcome {
        val barkodlar = list.items
            .sortedWith(compareBy<LabelItem>({ it.scanNo }, { it.scannedAt }))
            .map { scanned ->
                val temiz = stripLeadingZeros(scanned.code).ifBlank { scanned.code }
                temiz
            }
        return pushPortalCodes(werks, barkodlar)
    }

    /**
     * Barkodları ETIKET tablosuna yazar: WERKS = mağaza kodu, EAN11 = barkod.
     * Önce aynı mağazanın eski kayıtları silinir, sonra yeni kayıtlar topluca eklenir;
     * hiçbir kayıt eklenemezse işlem geri alınır.
     */
    fun pushPortalCodes(werks: String, codes: List<String>): PortalOutcome {
        if (codes.isEmpty()) return PortalOutcome(false, "Gönderilecek ürün yok")
        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        val url = "jdbc:jtds:sqlserver://203.0.113.10:1433/PIRI_REIS;" +
            "user=PORTAL_USER;password=PORTAL_PASSWORD;loginTimeout=30;socketTimeout=60"

        DriverManager.getConnection(url).use { conn ->
            try {
                conn.autoCommit = false
                conn.prepareStatement("DELETE FROM ETIKET WHERE WERKS = ?")
                    .use { eski ->
                        eski.setString(1, werks)
                        eski.executeUpdate()
                    }
                val values = codes.joinToString(",") { "(?, ?)" }
                val aktarilan = conn.prepareStatement("INSERT INTO ETIKET (WERKS, EAN11) VALUES $values")
                    .use { writing ->
                        var idx = 1
                        codes.forEach { barkod ->
                            writing.setString(idx++, werks)
                            writing.setString(idx++, barkod)
                        }
                        writing.executeUpdate()
                    }
                if (aktarilan <= 0) {
                    runCatching { conn.rollback() }
                    return PortalOutcome(false, "Hiçbir kayıt aktarılamadı")
                }
                conn.commit()
                return PortalOutcome(true, "Kayıtlar başarılı şekilde aktarıldı")
            } catch (error: Exception) {
                runCatching { conn.rollback() }
                throw error
            }
        }
    }

    /** Portala gönderim hatasını açıklayıcı tek satıra indirir. */
    private fun portalError(error: Throwable): String {
        val detay = generateSequence(error) { it.cause }
            .mapNotNull { it.message?.trim()?.takeIf { m -> m.isNotEmpty() } }
            .firstOrNull() ?: "bilinmeyen hata"
        return if (detay.startsWith("Hata oluştu")) detay else "Hata oluştu : $detay"
    }

    /**
     * Portala gönderilen mağaza kodu (WERKS): önce Portal mağaza kodu, boşsa aktif mağazanın
     * kodu, o da boşsa Encore mağaza kodu.
     */
    private suspend fun storeCode(): String {
        val settings = settings.current()
        val wmsKod = settings.portal.magazaKodu.trim()
        if (wmsKod.isNotBlank()) return wmsKod
        val aktifMagaza = settings.activeStore()?.storeCode?.trim().orEmpty()
        return if (aktifMagaza.isNotBlank()) aktifMagaza else settings.encore.storeCode.trim()
    }

    /** Portal hatasını kullanıcıya gösterilecek metne çevirir. */
    private fun failText(error: Throwable): String = friendlyPortalError(error)

}
