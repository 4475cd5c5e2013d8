package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenbevio.terminal.BuildConfig
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.ProductApi
import com.fenbevio.terminal.net.sktSameCode
import com.fenbevio.terminal.net.sktToday
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException

class SktFiyatViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)
    private val repo = DataRepository(app)
    private val api = ProductApi { prefs.appToken.ifBlank { BuildConfig.APP_TOKEN } }
    private val _ui = MutableStateFlow(Ui(
        serverUrl = prefs.serverUrl.ifBlank { Defaults.SERVER_URL },
        deviceName = prefs.deviceName.ifBlank { Defaults.DEVICE_NAME },
    ))
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /** Kuyruği erit + en güncel kategori planını çek → ilanları güncelle. Kilit + debounce. */
    private val syncing = AtomicBoolean(false)
    private val lastSync = AtomicLong(0L)

    private fun minutesUntilNextSky(): Int {
        val now = ZonedDateTime.now(ZoneId.of("Europe/Istanbul"))
        // Each slot gets the current time's seconds, so only hour and minute decide whether it is
        // still ahead. For example, at 15:20 this returns 160 (until 18:00).
        for (hour in intArrayOf(10, 14, 18, 22)) {
            val sky = now.withHour(hour).withMinute(0)
            if (sky.isAfter(now)) return Duration.between(now, sky).toMinutes().toInt()
        }
        // After the 22:00 slot, the count rolls over to 10:00 the next day. For example, at 23:00
        // this returns 660.
        val next = now.plusDays(1).withHour(10).withMinute(0)
        return Duration.between(now, next).toMinutes().toInt()
    }

    private fun stage(hit: ProductHit, group: String) {
        val pending = pendingFor(hit, group)
        // On an invalid code the previous pending entry stays untouched and only the note changes.
        if (pending == null) {
            _ui.update { it.copy(note = Note("bad", "Geçersiz ürün kodu")) }
            return
        }
        _ui.update { it.copy(pending = pending, note = null) }
    }

    private fun pendingFor(hit: ProductHit, group: String): Pending? {
        // If stripping zeros leaves nothing, the trimmed raw code is kept.
        val code = stripLeadingZeros(hit.code).ifBlank { hit.code.trim() }
        if (code.isBlank()) return null
        val today = sktToday()
        return Pending(
            group, code, hit.name.trim(), catalogImage(hit.imageUrl),
            today.year, today.monthValue, today.dayOfMonth,
        )
    }

    /**
     * hit null with many false means not found. many true means several candidates and no single
     * match.
     */
    private data class Lookup(val hit: ProductHit?, val many: Boolean)

    @Throws(JSONException::class)
    private fun findProduct(raw: String): Lookup {
        val scale = ScaleLabel.parse(raw)
        val query = if (scale != null) {
            // If stripping leaves nothing, the unstripped inner code is used.
            stripLeadingZeros(scale.innerCode).ifBlank { scale.innerCode }
        } else {
            raw.trim()
        }
        /**
         * Queries shorter than two characters are reported as not found, never as ambiguous.
         */
        if (query.length < 2) return Lookup(null, false)

        /**
         * A direct code hit wins. Text search runs only when it finds nothing.
         */
        api.byCode(query)?.let { return Lookup(it, false) }

        val res = api.search(query, barcodes = true)
        /**
         * A lone search result is taken even if its code and barcodes differ from the query.
         */
        if (res.products.size == 1) return Lookup(res.products.first(), false)
        val exact = res.products.filter { p ->
            sktSameCode(p.code, query) || p.barcodes.any { sktSameCode(it, query) }
        }
        if (exact.size == 1) return Lookup(exact.first(), false)
        /**
         * Several results with no single exact match count as ambiguous, but no results count as
         * not found.
         */
        if (res.products.isEmpty()) return Lookup(null, false)
        return Lookup(null, true)
    }

    data class SentLine(val key: String, val code: String, val name: String)

    data class Pending(
        val group: String, val code: String, val name: String, val imageUrl: String?,
        val year: Int, val month: Int, val day: Int,
    )

    data class Note(val kind: String, val text: String)

    data class ManualSearch(
        val query: String = "", val loading: Boolean = false,
        val status: String = "Ürün adı veya barkod yazın.",
        val hits: List<ProductHit> = emptyList(), val page: Int = 1, val totalPages: Int = 1,
    )

    data class SendChooser(
        val groupId: String,
        val selected: Set<String>,
        val sending: Boolean = false,
        val progress: String = "",
        val progressName: String = "",
        val confirmed: List<SentLine> = emptyList(),
        val failedKey: String? = null,
        val error: String? = null,
        val finished: Boolean = false,
    )

    data class Ui(
        val locked: Boolean = true,
        val activeGroup: String = Payload.DEFAULT_GROUP,
        val pending: Pending? = null,
        val failed: List<FailureEntry> = emptyList(),
        val online: Boolean = false,
        val busy: Boolean = false,
        val realtime: Boolean = false,
        val manualGroup: String? = null,
        val listEditGroup: String? = null,
        val sendChooserGroup: String? = null,
        val scanStatus: String = "Barkod / DataMatrix hazır",
        val scannerBuffer: String = "",
        val scannerFocused: Boolean = false,
        val serverUrl: String = "",
        val deviceName: String = "",
        val lockPin: String = Defaults.UNLOCK_PIN,
        val sentLines: Map<String, List<SentLine>> = emptyMap(),
        val manualSearch: ManualSearch = ManualSearch(),
        val note: Note? = null,
    )
}
