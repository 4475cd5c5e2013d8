package com.fenbevio.terminal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.LabelItem
import com.fenbevio.terminal.model.LabelList
import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.isPdfPayload
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each print run takes a generation number from splitGen. A run whose number is no longer current
 * drops its result and leaves the UI state to the newer run.
 */
class EtiketViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = SettingsRepository(app)

    private val _ui = MutableStateFlow(Ui())

    // Share için son üretilen etiket PDF’i
    var labelPdfFile: File? = null

    private var splitGen = 0

    private var splitJob: Job? = null

    fun printShown(
        context: Context,
        codes: List<String>,
        size: String,
        fault: String,
        emptyMessage: String,
    ) {
        // Ignores taps while a print is running, so only one print flow updates the UI at a time.
        if (_ui.value.busy) return
        val manuel = _ui.value.splitFromErtesiGun
        // Codes are trimmed and deduplicated first, so a list holding only blanks counts as empty.
        val clean = normalizeShownCodes(codes)
        val selected = when {
            // The "manav" fault group always prints on paper "O", whatever size was chosen.
            fault == "manav" -> "O"
            size.trim().uppercase() == "O" -> "O"
            size.trim().uppercase() == "B" -> "B"
            else -> "K"
        }
        when {
            clean.isEmpty() -> _ui.update {
                it.copy(
                    status = "",
                    error = emptyMessage,
                    faultGroup = fault,
                )
            }
            else -> {
                _ui.update {
                    it.copy(
                        busy = true,
                        status = "Temizleniyor",
                        info = "",
                        error = "",
                        faultGroup = fault,
                    )
                }
                // The generation is bumped before the old job is cancelled, so a result from the
                // old job that is already in flight fails the gen check.
                splitGen++
                val gen = splitGen
                splitJob?.cancel()
                splitJob = viewModelScope.launch {
                    try {
                        val portal = settings.current().portal
                        if (portal.magazaKodu.isBlank() || portal.sifre.isBlank()) {
                            throw IllegalStateException("Ayarlardan portal kullanıcı ve şifresini kaydedin.")
                        }
                        // The IO work sets this flag when the user declines. That run then ends
                        // quietly, with no error.
                        val declined = Ref.BooleanRef()
                        val bytes = withContext(Dispatchers.IO) {
                            printBytes(gen, manuel, clean, declined, selected, portal)
                        }
                        // A newer run may have started during the IO work, so this result is
                        // discarded.
                        if (gen != splitGen) return@launch
                        if (declined.element) {
                            _ui.update {
                                it.copy(
                                    busy = false,
                                    status = "",
                                    error = "",
                                    faultGroup = "",
                                )
                            }
                            return@launch
                        }
                        // Stale or declined runs return an empty array. Reaching here empty, or
                        // without a PDF header, is a real failure.
                        if (bytes.isEmpty() || !isPdfPayload(bytes)) {
                            throw IllegalStateException("PDF gelmedi")
                        }
                        val shareName = "etiket-$selected.pdf"
                        val printError = shareLabelPdf(context, bytes, shareName)
                        // Sharing suspends, so the generation is checked again before writing
                        // state.
                        if (gen != splitGen) return@launch
                        if (printError != null) {
                            _ui.update {
                                it.copy(
                                    busy = false,
                                    status = "",
                                    error = printError,
                                    faultGroup = fault,
                                )
                            }
                            return@launch
                        }
                        _ui.update {
                            it.copy(
                                busy = false,
                                status = "",
                                error = "",
                                faultGroup = "",
                            )
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a superseded job is not reported as a
                        // print error.
                        throw e
                    } catch (e: Exception) {
                        // A failure from a superseded run must not overwrite the newer run's
                        // state.
                        if (gen != splitGen) return@launch
                        _ui.update {
                            it.copy(
                                busy = false,
                                status = "",
                                error = failText(e),
                                faultGroup = fault,
                            )
                        }
                    }
                }
            }
        }
    }

    private suspend fun printBytes(
        gen: Int,
        ertesiTeslimatEtiketlerini: Boolean,
        codes: List<String>,
        userDeclined: Ref.BooleanRef,
        paperCode: String,
        portal: PortalLogin,
    ): ByteArray {
        val client = PortalClient(portal)
        fun status(text: String) {
            _ui.update { it.copy(status = text) }
        }

        try {
            client.login()
            // Login can be slow, so the run stops here if it was superseded meanwhile.
            if (gen != splitGen) return ByteArray(0)
            // Branch order matters: getirmeAsistansi wins over the scanner settings. The scanner
            // list is used only when codes remain.
            return when {
                portal.getirmeAsistansi -> {
                    val list = findGetirme(client)
                        ?: throw IllegalStateException("İşlem kodu sayfasında etiket listesi bulunamadı.")
                    if (!isPdfPayload(list.etiketlerBytes)) {
                        throw IllegalStateException("PDF gelmedi")
                    }
                    if (portal.havuz) {
                        try {
                            client.disablePrintDialogOnce(list.paperOptions)
                        } catch (error: Exception) {
                            // A PortalException from the one-shot call is rethrown. Any other
                            // error falls back to the two-step dialog and paper setup.
                            if (error.hataAdi == "PortalException") throw error
                            try {
                                client.disablePrintDialog()
                                client.setPaper(paperCode)
                            } catch (fallbackError: Exception) {
                                // In the fallback only a PortalException is swallowed, so the
                                // already fetched PDF is still returned.
                                if (fallbackError.hataAdi != "PortalException") throw fallbackError
                            }
                        }
                    }
                    list.etiketlerBytes
                }
                !portal.scannerAsistansi -> {
                    val list = findGetirme(client)
                        ?: throw IllegalStateException("İşlem kodu sayfasında etiket listesi bulunamadı.")
                    if (!isPdfPayload(list.etiketlerBytes)) {
                        throw IllegalStateException("PDF gelmedi")
                    }
                    if (portal.havuz) {
                        try {
                            client.disablePrintDialogOnce(list.paperOptions)
                        } catch (error: Exception) {
                            if (error.hataAdi == "PortalException") throw error
                            try {
                                client.disablePrintDialog()
                                client.setPaper(paperCode)
                            } catch (fallbackError: Exception) {
                                if (fallbackError.hataAdi != "PortalException") throw fallbackError
                            }
                        }
                    }
                    list.etiketlerBytes
                }
                codes.isNotEmpty() -> {
                    val list = createShownScannerList(
                        client = client,
                        codes = codes,
                        include = ertesiTeslimatEtiketlerini,
                        userDeclined = userDeclined,
                        gen = gen,
                        printGroup = paperCode,
                        status = ::status,
                    )
                    if (gen != splitGen) return ByteArray(0)
                    // A null list yields empty bytes, which the caller treats as no output.
                    if (list == null) return ByteArray(0)
                    delayForRecentCreate()
                    printCreatedList(client, list, paperCode, ::status)
                }
                else -> {
                    status("Temizleniyor")
                    client.temizle()
                    status("Ekleniyor")
                    status("Yazdırılıyor")
                    val createdPrint = createShownSplitNative(
                        client = client,
                        codes = emptyList(),
                        include = ertesiTeslimatEtiketlerini,
                        userDeclined = userDeclined,
                        paperOption = paperCode,
                        gen = gen,
                    )
                    if (gen != splitGen) return ByteArray(0)
                    // The text result is passed on as UTF-8 bytes. The caller still checks that it
                    // is a PDF.
                    if (createdPrint.isNotBlank()) return createdPrint.toByteArray(Charsets.UTF_8)
                    status("Bando yazdır")
                    client.bandoYazdir()
                }
            }
        } finally {
            // Runs on every exit, including early returns and exceptions, so the portal session is
            // always closed.
            client.close()
        }
    }

    /**
     * Keeps the first occurrence and the input order. For example [" 12", "12", "", "7"] becomes
     * ["12", "7"].
     */
    private fun normalizeShownCodes(codes: List<String>): List<String> {
        val pushed = mutableListOf<String>()
        val seen = hashSetOf<String>()
        for (raw in codes) {
            val c = raw.trim()
            if (c.isNotEmpty() && seen.add(c)) pushed.add(c)
        }
        return pushed
    }

    // Paylaş için son PDF’i cache’e yazar; önce geçici dosyaya yazıp sonra hedef ada taşır.
    private fun writeSharePdf(bytes: ByteArray, fileName: String): File {
        val dir = File(getApplication<Application>().cacheDir, "share").apply { mkdirs() }
        val target = File(dir, fileName)
        val temp = File(dir, "$fileName.part")
        temp.writeBytes(bytes)
        // An existing target is removed first, because renameTo can fail when the destination
        // exists.
        if (target.exists()) {
            target.delete()
        }
        if (!temp.renameTo(target)) {
            // Taşıma başarısız olursa hedef dosyaya doğrudan yaz.
            target.writeBytes(bytes)
            temp.delete()
        }
        // Holds only the most recent file. Each print with the same paper code overwrites it.
        labelPdfFile = target
        return target
    }

    private fun loadOntoPortal(
        client: PortalClient,
        werks: String,
        localItems: LabelList,
        kodlar: List<String>,
        onStatus: (String) -> Unit,
    ): String {
        val total = kodlar.size
        onStatus("Temizleniyor")
        client.temizle()
        onStatus("Ekleniyor")
        var result = client.ekle(kodlar)
        var viaTerminal = false

        // Ekle hiçbir ürünü bulamazsa yerel liste portala gönderilir ve terminalden okutulanlar getirilir.
        if (result.found == 0) {
            if (werks.isBlank()) {
                throw IllegalStateException(
                    result.hint.ifBlank { "Ekle ürün kodlarını görmedi. Mağaza kodu yok." }
                )
            }
            pushPortal(werks, localItems)
            result = client.okutulan(kodlar)
            viaTerminal = true
        }
        // Zero found after the fallback too means nothing can be printed.
        if (result.found == 0) {
            throw IllegalStateException(
                result.hint.ifBlank { "Ürün kodları Etiket Basım listesinde yok" }
            )
        }
        val summary = buildString {
            if (viaTerminal) {
                append("Terminalden okutulan ürünler getirildi · ${result.found} ürün")
            } else {
                append("Etiket Basım listesine ${result.found} ürün eklendi")
            }
            // Partial matches show a ratio. For example 3 of 5 codes found gives "... 3 ürün
            // eklendi (3/5)", followed by the portal hint.
            if (result.found < total) append(" (${result.found}/$total)")
        }
        return listOf(
            summary,
            if (result.found < total) result.hint else "",
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }

    private fun productCodes(list: LabelList): List<String> =
        list.items.sortedWith(compareBy(LabelItem::scanNo, LabelItem::scannedAt)).map {
            // The trimmed raw code is used when the stripped form is blank.
            it.code.stripLeadingZeros().ifBlank { it.code.trim() }
        }.filter { it.isNotBlank() }.distinct()
}
