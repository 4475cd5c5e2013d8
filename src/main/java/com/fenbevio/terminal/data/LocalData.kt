/*
 * Manages the phone's own copies of three files under files/veri: the product XML, the promotion
 * CSV and the Encore catalog JSON. It also keeps the label lists in etiket.json and the watched
 * report codes in rapor-kodlar.json. download fetches the three files in a fixed order from
 * SapClient, PromoClient and EncoreClient. Each one is written through writeReal and then copied
 * to the public Downloads/terminal folder by PublicTerminalStore; upload later reads the same
 * three files and sends them under one batch id. The watch file is a single JSON object keyed by
 * store id, "_legacy", "_shared" and "_binds". Every writer re-reads the whole object, replaces
 * one key and rewrites the file, so the other keys survive. The top-level buildEncoreJson shapes
 * the catalog body, and trDouble parses Turkish-formatted prices for it.
 */
package com.fenbevio.terminal.data

import android.content.Context
import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.EncoreLogin
import com.fenbevio.terminal.model.FileStatus
import com.fenbevio.terminal.model.LabelItem
import com.fenbevio.terminal.model.LabelList
import com.fenbevio.terminal.model.WatchCode
import com.fenbevio.terminal.net.EncoreClient
import com.fenbevio.terminal.net.PromoClient
import com.fenbevio.terminal.net.SapClient
import com.fenbevio.terminal.net.UploadClient
import com.fenbevio.terminal.share.dropBind
import com.fenbevio.terminal.share.pruneBinds
import com.fenbevio.terminal.share.reorderWatch
import com.fenbevio.terminal.share.replaceBind
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reserved top-level keys of the watch file; storeKey maps a blank store id to _legacy, and
 * per-store arrays sit in the same object beside these keys.
 */
private const val SHARED_CODES = "_shared"
private const val LEGACY_CODES = "_legacy"
private const val SHARED_BINDS = "_binds"

/** Encore sync gövdesi. */
internal fun buildEncoreJson(
    login: EncoreLogin,
    catalog: JSONArray,
    day: String,
    ciroKdv: String?,
    ciroNet: String?,
    sales: List<JSONObject>,
): String {
    // Each catalog entry that is a JSON object becomes one update row; any other entry is skipped.
    val updates = JSONArray()
    for (i in 0 until catalog.length()) {
        val p = catalog.optJSONObject(i) ?: continue
        // A trailing dash plus six digits is cut from the name, e.g. "Süt 1L-123456" becomes "Süt
        // 1L", and the same trimmed name also fills maktx.
        val name = p.optString("name").replace(Regex("-\\d{6}$"), "").trim()
        val code = p.optString("code")
        // A blank barcode falls back to the product code, and the same value is written again as
        // ean11.
        val barcode = p.optString("barcode").ifBlank { code }
        // An explicit non-null price wins, read with trDouble too, so text such as "12,50" or a
        // blank stays a number or null; otherwise priceStr is parsed with trDouble.
        val price = if (p.has("price") && !p.isNull("price")) {
            trDouble(p.optString("price"))
        } else trDouble(p.optString("priceStr"))
        // A price that trDouble cannot read is written as JSON null, so the price key is present
        // on every row.
        updates.put(JSONObject()
            .put("code", code)
            .put("barcode", barcode)
            .put("name", name)
            .put("price", price ?: JSONObject.NULL)
            .put("maktx", name)
            .put("ean11", barcode)
            .put("unit", p.optString("unit"))
            .put("isActive", p.optBoolean("isActive", true)))
    }
    val salesArr = JSONArray()
    sales.forEach { salesArr.put(it) }
    // ciro always carries the day; the two totals are added only when given, so download, which
    // passes null for both, sends just the date.
    val ciro = JSONObject().put("date", day)
    if (ciroKdv != null) ciro.put("kdvHaric", ciroKdv)
    if (ciroNet != null) ciro.put("netSatis", ciroNet)
    // catalogUpdates and fullCatalog hold the same array, so both serialise to identical rows;
    // syncedAt is the current Istanbul time with its offset.
    return JSONObject()
        .put("storeCode", login.storeCode)
        .put("encoreStoreId", login.storeId)
        .put("syncedAt", OffsetDateTime.now(ZoneId.of("Europe/Istanbul")).toString())
        .put("catalogUpdates", updates)
        .put("fullCatalog", updates)
        .put("ciro", ciro)
        .put("salesRows", salesArr)
        .toString()
}

/**
 * Parses a price in Turkish or plain form: spaces and any "TL" (any case) are removed, and when
 * both separators appear the dots are thousands marks, e.g. "1.234,50 TL" → "1234.50" → 1234.5,
 * while a lone comma is the decimal mark, "12,5" → 12.5. Null, blank or unparsable text gives
 * null.
 */
fun trDouble(raw: String?): Double? {
    if (raw.isNullOrBlank()) return null
    val t = raw.trim().replace(" ", "").replace("TL", "", ignoreCase = true)
    // With only dots the text is left unchanged, so "1.234" reads as 1.234, not 1234.
    val n = when {
        t.contains(',') && t.contains('.') -> t.replace(".", "").replace(',', '.')
        t.contains(',') -> t.replace(',', '.')
        else -> t
    }
    return n.toDoubleOrNull()
}

/** Telefonun kendi indirdiği / oluşturduğu veriler: XML (ürün), CSV (promosyon), JSON (katalog), etiket listeleri. */
class LocalData(private val context: Context) {

    /**
     * The veri folder is created when LocalData is constructed; the label and watch files sit
     * directly in filesDir, outside it.
     */
    private val root = File(context.filesDir, "veri").apply { mkdirs() }
    private val etiketFile = File(context.filesDir, "etiket.json")
    private val watchFile = File(context.filesDir, "rapor-kodlar.json")

    /**
     * The XML is named after whatever code is passed; download names it after werks, so statuses
     * and upload find it only when given that same code.
     */
    fun xmlFile(code: String) = File(root, "$code.xml")
    fun csvFile() = File(root, "aktif.csv")
    fun jsonFile() = File(root, "encore-sync.json")

    /**
     * A file counts as present only when it exists and is non-empty; otherwise its size and time
     * are 0 and its state is "yok". A blank code drops the XML row, leaving two entries.
     */
    fun statuses(code: String): List<FileStatus> =
        buildList {
            if (code.isNotBlank()) add(xmlFile(code))
            add(csvFile())
            add(jsonFile())
        }.map {
            val ok = it.exists() && it.length() > 0
            FileStatus(it.name, ok, if (ok) it.length() else 0, if (ok) it.lastModified() else 0,
                if (ok) "telefonda" else "yok")
        }

    /** Ayarlardaki konumun numarası portal tarafında kullanıcı adıdır; şifresiyle SAP ürün XML’i,
     *  ardından promosyon CSV’si ve katalog JSON’u oluşturulur. */
    suspend fun download(settings: AppSettings, settingsRepo: SettingsRepository,
                         onProgress: (String) -> Unit) {
        val code = settings.portal.magazaKodu.trim()
        val password = settings.portal.sifre
        // Portal and Encore credentials are both checked before any network call, so a missing one
        // throws without touching the stored files.
        if (code.isBlank() || password.isBlank())
            error("Ayarlardan portal kullanıcı ve şifresini kaydedin.")
        if (settings.encore.email.isBlank() || settings.encore.password.isBlank())
            error("Ayarlardan Encore e-posta ve şifresini kaydedin.")

        val istanbul = ZoneId.of("Europe/Istanbul")
        // One Istanbul date string is used both for the SAP request and as the ciro date in the
        // JSON.
        val today = LocalDate.now(istanbul).format(DateTimeFormatter.ISO_LOCAL_DATE)

        onProgress("Ürün listesi (XML) indiriliyor…")
        val sap = SapClient()
        val login = sap.loginStore(code, password)
        // The plant code returned by SAP names the XML file and is the fallback Encore store code;
        // if it is blank, the portal code is used instead.
        val werks = login.werks.ifBlank { code }
        val xml = sap.downloadProductsXml(werks, password, login.bzirk, today)
        // A response without any EAN11 text is rejected before writing, so the previous XML stays
        // in place.
        if (xml.isBlank() || !xml.contains("EAN11", ignoreCase = true))
            error("Ürün XML boş veya geçersiz")
        val xmlFile = xmlFile(werks)
        writeReal(xmlFile, xml)
        // The private copy is written first and the public copy is made from its bytes, so both
        // hold the same content.
        val xmlUri = publish(xmlFile.name, xmlFile.readBytes())
        onProgress("XML kaydedildi: $xmlUri (${kb(xmlFile)} KB)")

        onProgress("Promosyonlar (CSV) indiriliyor…")
        val csv = PromoClient().downloadCsv()
        if (csv.isBlank()) error("Promosyon CSV boş")
        val csvFile = csvFile()
        writeReal(csvFile, csv)
        val csvUri = publish(csvFile.name, csvFile.readBytes())
        onProgress("CSV kaydedildi: $csvUri (${kb(csvFile)} KB)")

        onProgress("Encore girişi…")
        val encore = EncoreClient()
        val profile = encore.loginAndEnrich(settings.encore)
        // The Encore profile and credentials are saved to settings right away, before the catalog
        // fetch, so they stay saved even if a later step throws.
        settingsRepo.rememberEncoreProfile(profile, settings.encore.email, settings.encore.password)
        // Blank profile fields keep the saved values; storeCode falls back to werks rather than to
        // the saved store code.
        val enriched = settings.encore.copy(
            storeId = profile.encoreStoreId.ifBlank { settings.encore.storeId },
            storeCode = profile.storeCode.ifBlank { werks },
            storeName = profile.name.ifBlank { settings.encore.storeName }
        )
        onProgress("Encore katalog (JSON) indiriliyor…")
        val catalog = encore.fetchCatalog(enriched) { count, total ->
            onProgress("Encore katalog: $count / $total")
        }
        if (catalog.length() == 0) error("Encore katalog boş")
        // Builds a catalog-only body: no ciro totals and no sales rows.
        val json = buildEncoreJson(enriched, catalog, today, null, null, emptyList())
        if (json.isBlank() || !json.contains("catalogUpdates")) error("Encore JSON üretilemedi")
        val jsonFile = jsonFile()
        writeReal(jsonFile, json)
        val jsonUri = publish(jsonFile.name, jsonFile.readBytes())
        onProgress("JSON kaydedildi: $jsonUri (${kb(jsonFile)} KB)")

        // Final check that every private file is non-empty and every public path has the
        // Downloads/terminal/ prefix. publish either throws or returns that prefix, so in practice
        // only the private files can fail here.
        val missing = listOf(xmlFile to xmlUri, csvFile to csvUri, jsonFile to jsonUri).filter { (file, path) ->
            !(file.exists() && file.length() != 0L && path.startsWith("Downloads/terminal/"))
        }.map { it.first.name }
        if (missing.isNotEmpty()) error("Dosya yazılamadı: ${missing.joinToString(", ")}")
        onProgress("İndirildi. Dosyalar Downloads/terminal klasöründe.")
    }

    /**
     * A new PublicTerminalStore is built on each call; it keeps nothing but the context.
     */
    private fun publish(name: String, bytes: ByteArray): String =
        PublicTerminalStore(context).put(name, bytes)

    /** Her dosya ayrı istekle, ortak batch kimliğiyle gönderilir; büyük dosyalar gzip ile sıkıştırılır. */
    @Throws(IOException::class)
    fun upload(code: String, token: String, onProgress: (String) -> Unit): String {
        // All checks run before any network work: a blank token, a blank code, or any of the three
        // files missing or empty throws, and the message lists the missing names.
        val trimmedToken = token.trim()
        if (trimmedToken.isBlank()) error("Güncelleme anahtarı boş. Ayarlar’dan girip kaydedin. Gönderilmedi.")
        if (code.isBlank()) error("Ayarlardan Encore kaydını girin.")
        val files = listOf(xmlFile(code), csvFile(), jsonFile())
        val missing = files.filter { !it.exists() || it.length() == 0L }.map { it.name }
        if (missing.isNotEmpty()) error("Yüklenecek dosya yok: ${missing.joinToString(", ")}. Önce İndir.")

        // The id is "b", the epoch milliseconds, "k" and a five-digit random number, e.g.
        // b<millis>k48213; the filter and the 40-character cap keep only letters, digits, _ and -,
        // which this format already meets.
        val batchId = "b${System.currentTimeMillis()}k${(10000..99999).random()}".filter {
            it.isLetterOrDigit() || it == '_' || it == '-'
        }.take(40)

        val client = UploadClient()
        // Files are sent one at a time in XML, CSV, JSON order; the first error throws and stops
        // the loop, so later files are not sent.
        for (file in files) {
            onProgress("${file.name} gönderiliyor…")
            val raw = file.readBytes()
            if (raw.isEmpty()) error("${file.name} boş; yüklenmedi")
            // Only files over 512 KiB are gzipped, e.g. a 600 KiB XML is compressed while a 100
            // KiB CSV goes raw. The 40 MiB limit applies to the body as sent, after compression.
            val useGzip = raw.size > 512 * 1024
            val body = if (useGzip) UploadClient.gzip(raw) else raw
            if (body.size > 40 * 1024 * 1024) error("${file.name} 40 MB sınırını aşıyor")
            client.send(file.name, body, batchId, useGzip, trimmedToken)
            onProgress("${file.name} sunucu yanıtı alındı")
        }
        // The count is always three, since the file list is fixed.
        return "Sunucuya alındı (${files.size} dosya)."
    }

    // ---- Paylaşımlı rapor kodları ----
    // Üst düzey anahtar "_shared": tüm mağazalar aynı listeyi kullanır.
    fun loadSharedWatchCodes(): List<WatchCode> {
        val root = readWatchRoot()
        // When the _shared key exists, it is the whole answer, even if its array is empty.
        if (root.has(SHARED_CODES)) return parseCodes(root.optJSONArray(SHARED_CODES) ?: JSONArray())
        // Geçiş: eski mağaza-başı kayıtlardan birleştir, somutlaştır.
        val merged = mutableListOf<WatchCode>()
        // Migration merges the arrays under every other key, keeps the first entry per exact code
        // (case-sensitive) and writes the result under _shared, so later calls take the branch
        // above.
        val keys = root.keys()
        while (keys.hasNext()) merged += parseCodes(root.optJSONArray(keys.next()) ?: JSONArray())
        val distinct = merged.distinctBy { it.code }
        writeSharedWatchCodes(distinct)
        return distinct
    }
    /**
     * Upserts by code, compared ignoring case. An existing entry is replaced by the new item but
     * keeps its original addedAt, and takes the new casing; a blank code changes nothing. The
     * returned list is re-read from disk, so it reflects parseCodes' trimming and null handling.
     */
    fun saveSharedWatch(item: WatchCode): List<WatchCode> {
        val code = item.code.trim()
        if (code.isBlank()) return loadSharedWatchCodes()
        val list = loadSharedWatchCodes().toMutableList()
        val i = list.indexOfFirst { it.code.equals(code, true) }
        // E.g. saving "abc" over a stored "ABC" that has addedAt 100 stores code "abc" with
        // addedAt 100.
        val updated = item.copy(code = code, addedAt = if (i >= 0) list[i].addedAt else item.addedAt)
        if (i >= 0) list[i] = updated else list += updated
        writeSharedWatchCodes(list)
        return loadSharedWatchCodes()
    }
    /**
     * Adding a code that already exists replaces that entry with this new WatchCode, keeping only
     * the old addedAt.
     */
    fun addSharedWatchCode(raw: String): List<WatchCode> = saveSharedWatch(WatchCode(raw.trim()))
    /**
     * Removal ignores case. The remaining codes are then handed to pruneBinds, and its result is
     * saved as the bind groups.
     */
    fun removeSharedWatchCode(code: String): List<WatchCode> {
        val list = loadSharedWatchCodes().filterNot { it.code.equals(code, true) }
        writeSharedWatchCodes(list)
        writeProductBinds(pruneBinds(readProductBinds(), list.map { it.code }))
        return list
    }
    /** Listede olmayan kodları bind gruplarından ayıklar; değiştiyse kaydeder. */
    fun syncedBinds(list: List<WatchCode>): List<List<String>> {
        val saved = readProductBinds()
        val pruned = pruneBinds(saved, list.map { it.code })
        // Writes only when the pruned groups differ from the saved ones, so a refresh that changes
        // nothing leaves the file untouched.
        if (!sameBinds(saved, pruned)) writeProductBinds(pruned)
        return pruned
    }

    /**
     * Keeps selected codes that are non-blank and present in the shared list (ignoring case), and
     * drops case-insensitive repeats. The kept codes retain the caller's casing, not the list's.
     */
    fun bindSharedProducts(selected: List<String>): Pair<List<WatchCode>, List<List<String>>> {
        val list = loadSharedWatchCodes()
        val alive = list.map { it.code }
        val valid = selected.map { it.trim() }
            .filter { it.isNotEmpty() && alive.any { x -> x.equals(it, true) } }
            .distinctBy { it.lowercase(Locale.ROOT) }
        // E.g. selecting ["a", " A ", "x"] against codes A and B leaves only ["a"]; with fewer
        // than two codes no group is made, and the stored binds are only pruned.
        if (valid.size < 2) return list to syncedBinds(list)
        // The reordered list is saved before the group is built, and replaceBind receives the
        // reordered codes.
        val reordered = reorderWatch(list, valid)
        writeSharedWatchCodes(reordered)
        val binds = replaceBind(readProductBinds(), valid, reordered.map { it.code })
        writeProductBinds(binds)
        return reordered to binds
    }

    /**
     * The shared list is loaded only to pass its codes to dropBind; the list itself is not
     * changed.
     */
    fun unbindSharedProducts(codes: List<String>): List<List<String>> {
        val shared = loadSharedWatchCodes()
        val binds = dropBind(readProductBinds(), codes, shared.map { it.code })
        writeProductBinds(binds)
        return binds
    }

    /**
     * Reads _binds, skipping entries that aren't arrays. Codes are trimmed, blanks and
     * case-insensitive repeats within a group are dropped, and empty groups are dropped. A
     * one-code group survives this read, but writeProductBinds won't store it.
     */
    private fun readProductBinds(): List<List<String>> {
        val arr = readWatchRoot().optJSONArray(SHARED_BINDS) ?: return emptyList()
        val binds = mutableListOf<List<String>>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONArray(i) ?: continue
            val group = mutableListOf<String>()
            for (j in 0 until item.length()) {
                val c = item.optString(j).trim()
                if (c.isNotEmpty() && group.none { x -> x.equals(c, true) }) group += c
            }
            if (group.isNotEmpty()) binds += group
        }
        return binds
    }

    private fun writeProductBinds(binds: List<List<String>>) {
        val root = readWatchRoot()
        root.put(SHARED_BINDS, JSONArray().also { all ->
            binds.forEach { group ->
                val arr = JSONArray()
                group.forEach(arr::put)
                // Groups with fewer than two codes are dropped on write, so every stored bind
                // links at least two products.
                if (arr.length() >= 2) all.put(arr)
            }
        })
        watchFile.writeText(root.toString())
    }

    /**
     * The comparison is order-sensitive and ignores case, so the same groups in another order
     * count as different and cause a write.
     */
    private fun sameBinds(a: List<List<String>>, b: List<List<String>>): Boolean =
        a.size == b.size && a.indices.all { i ->
            a[i].size == b[i].size && a[i].indices.all { j -> b[i][j].equals(a[i][j], true) }
        }

    private fun writeSharedWatchCodes(codes: List<WatchCode>) {
        val root = readWatchRoot()
        val arr = JSONArray()
        // Duplicates by exact code are dropped, keeping the first. Null optional fields are left
        // out, and parseCodes reads an absent field back as null.
        codes.distinctBy { it.code }.forEach {
            arr.put(JSONObject()
                .put("code", it.code).put("addedAt", it.addedAt)
                .put("name", it.name).put("unit", it.unit).apply {
                    if (it.price != null) put("price", it.price)
                    if (it.imageUrl != null) put("imageUrl", it.imageUrl)
                    if (it.promoName != null) put("promoName", it.promoName)
                    if (it.promoPrice != null) put("promoPrice", it.promoPrice)
                    if (it.promoStart != null) put("promoStart", it.promoStart)
                    if (it.promoEnd != null) put("promoEnd", it.promoEnd)
                })
        }
        root.put(SHARED_CODES, arr)
        watchFile.writeText(root.toString())
    }

    /**
     * Reads the store's own list and falls back to _legacy when that store has no key; a blank
     * storeId reads _legacy directly through storeKey.
     */
    fun loadWatchCodes(storeId: String): List<WatchCode> {
        val root = readWatchRoot()
        return parseCodes(root.optJSONArray(storeKey(storeId))
            ?: root.optJSONArray(LEGACY_CODES) ?: JSONArray())
    }

    @Throws(JSONException::class)
    fun addWatchCode(storeId: String, raw: String): List<WatchCode> {
        val code = raw.trim()
        val list = loadWatchCodes(storeId).toMutableList()
        // Blank and case-insensitive duplicate codes are ignored, but the list is still written
        // under the store's key. A store that was reading the _legacy fallback thus gets its own
        // copy.
        if (code.isNotBlank() && list.none { it.code.equals(code, true) }) list += WatchCode(code)
        writeWatchCodes(storeId, list)
        return loadWatchCodes(storeId)
    }

    @Throws(JSONException::class)
    fun removeWatchCode(storeId: String, code: String): List<WatchCode> {
        // Writes under the store's key even when nothing matched, which also copies a _legacy
        // fallback into the store's key.
        val list = loadWatchCodes(storeId).filterNot { it.code.equals(code, true) }
        writeWatchCodes(storeId, list)
        return list
    }

    @Throws(JSONException::class)
    private fun writeWatchCodes(storeId: String, codes: List<WatchCode>) {
        val root = readWatchRoot()
        val arr = JSONArray()
        codes.distinctBy { it.code }.forEach {
            // Per-store lists keep only code and addedAt; any other WatchCode field is dropped
            // here.
            arr.put(JSONObject().put("code", it.code).put("addedAt", it.addedAt))
        }
        root.put(storeKey(storeId), arr)
        watchFile.writeText(root.toString())
    }

    /**
     * A file that is a bare JSON array is read as the _legacy list. Unparsable text gives an empty
     * object, and the next write then keeps only the key it sets.
     */
    private fun readWatchRoot(): JSONObject = if (watchFile.exists()) {
        val text = watchFile.readText().trim()
        if (text.startsWith("[")) JSONObject().put(LEGACY_CODES, runCatching { JSONArray(text) }.getOrDefault(JSONArray()))
        else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    } else JSONObject()

    /**
     * Entries may be objects or bare strings; a string becomes a code with addedAt 0 and no other
     * data. Blank codes are skipped, codes are trimmed, non-finite or missing prices become null,
     * blank optional strings become null, and the first entry per code wins.
     */
    private fun parseCodes(arr: JSONArray): List<WatchCode> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i)
            val code = o?.optString("code") ?: arr.optString(i)
            code.takeIf { it.isNotBlank() }?.let {
                WatchCode(
                    it.trim(), o?.optLong("addedAt") ?: 0L,
                    o?.optString("name").orEmpty(),
                    o?.takeIf { json -> json.has("price") && !json.isNull("price") }
                        ?.optDouble("price")?.takeIf(Double::isFinite),
                    o?.optString("unit").orEmpty(),
                    o?.optString("imageUrl")?.takeIf(String::isNotBlank),
                    o?.optString("promoName")?.takeIf(String::isNotBlank),
                    o?.takeIf { json -> json.has("promoPrice") && !json.isNull("promoPrice") }
                        ?.optDouble("promoPrice")?.takeIf(Double::isFinite),
                    o?.optString("promoStart")?.takeIf(String::isNotBlank),
                    o?.optString("promoEnd")?.takeIf(String::isNotBlank))
            }
        }.distinctBy { it.code }

    private fun storeKey(storeId: String) = storeId.ifBlank { LEGACY_CODES }

    /**
     * When any item lacks a time, the missing ones get 1, 2, 3… in list order, which places them
     * below every real timestamp. E.g. times [500, 0, 0] become [500, 1, 2] and sort to 500, 2, 1;
     * saveLabels then stores these filled-in times.
     */
    private fun newestFirst(items: List<LabelItem>): List<LabelItem> {
        if (items.isEmpty()) return items
        val hasTime = items.all { it.scannedAt > 0L }
        val stamped = if (hasTime) items else {
            var t = 0L
            items.map { if (it.scannedAt <= 0L) it.copy(scannedAt = ++t) else it }
        }
        return stamped.sortedByDescending { it.scannedAt }
    }

    /**
     * If every item has a scan number, the list is sorted by scanNo, highest first. Otherwise
     * numbering continues from the highest existing scanNo, in ascending time order. E.g. scanNos
     * [3, 0, 0], with the zeros scanned at times 10 and 20, become 4 and 5, and the list comes
     * back as 5, 4, 3.
     */
    private fun withScanNumbers(items: List<LabelItem>): List<LabelItem> {
        val ordered = newestFirst(items)
        if (ordered.isEmpty() || ordered.all { it.scanNo > 0 }) {
            return ordered.sortedByDescending { it.scanNo }
        }
        var n = ordered.maxOf { it.scanNo }
        return ordered.sortedBy { it.scannedAt }.map {
            if (it.scanNo > 0) it else it.copy(scanNo = ++n)
        }.sortedByDescending { it.scanNo }
    }

    /**
     * A missing or unreadable file gives no lists, and non-object entries are skipped. Items keep
     * the first entry per exact code, and a blank imageUrl becomes null.
     */
    fun loadLabels(): List<LabelList> {
        if (!etiketFile.exists()) return emptyList()
        val arr = runCatching { JSONArray(etiketFile.readText()) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val rawItems = mutableListOf<LabelItem>()
            val itemsJson = o.optJSONArray("items") ?: JSONArray()
            for (j in 0 until itemsJson.length()) {
                val itemJson = itemsJson.optJSONObject(j) ?: continue
                // qty is always 1, whatever is stored.
                rawItems += LabelItem(
                    itemJson.optString("code"), itemJson.optString("name"), itemJson.optString("barcode"), 1,
                    itemJson.optString("imageUrl").ifBlank { null },
                    itemJson.takeIf { it.has("systemPrice") && !it.isNull("systemPrice") }
                        ?.optDouble("systemPrice")?.takeIf(Double::isFinite),
                    itemJson.takeIf { it.has("labelPrice") && !it.isNull("labelPrice") }
                        ?.optDouble("labelPrice")?.takeIf(Double::isFinite),
                    itemJson.optLong("scannedAt"),
                    itemJson.optInt("scanNo"))
            }
            // A blank title becomes "Liste", and a missing sent flag reads as false.
            LabelList(o.optString("id"), o.optString("title").ifBlank { "Liste" },
                withScanNumbers(rawItems.distinctBy { it.code }),
                o.optBoolean("sent"))
        }
    }

    /**
     * Rewrites the whole etiket.json. qty is always 1, and a null imageUrl is stored as "", which
     * loadLabels reads back as null. Zero times and scan numbers are left out, so loadLabels fills
     * them in again.
     */
    fun saveLabels(lists: List<LabelList>) {
        val arr = JSONArray()
        lists.forEach { list ->
            val itemsJson = JSONArray()
            list.items.forEach {
                val item = JSONObject().put("code", it.code).put("name", it.name)
                    .put("barcode", it.barcode).put("qty", 1).put("imageUrl", it.imageUrl ?: "")
                if (it.systemPrice != null) item.put("systemPrice", it.systemPrice)
                if (it.labelPrice != null) item.put("labelPrice", it.labelPrice)
                if (it.scannedAt > 0) item.put("scannedAt", it.scannedAt)
                if (it.scanNo > 0) item.put("scanNo", it.scanNo)
                itemsJson.put(item)
            }
            arr.put(JSONObject().put("id", list.id).put("title", list.title).put("sent", list.sent).put("items", itemsJson))
        }
        etiketFile.writeText(arr.toString())
    }

    /**
     * The new list is put first and the whole set is saved at once. Its title carries the
     * device-local date and time in the dd.MM.yyyy HH:mm form.
     */
    fun newList(): LabelList {
        val lists = loadLabels().toMutableList()
        val ts = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.now())
        val created = LabelList(UUID.randomUUID().toString(), "Yeni liste $ts", emptyList())
        lists.add(0, created); saveLabels(lists); return created
    }

    /**
     * Text goes to a .partial file first, and an empty result is deleted and throws before the
     * target is touched. Then the old target is deleted and the temp file renamed. If the rename
     * fails, the text is written directly and the temp file removed; a final check throws if the
     * target is missing or empty.
     */
    private fun writeReal(file: File, text: String) {
        if (text.isBlank()) error("${file.name} boş; yazılmadı")
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.partial")
        tmp.writeText(text)
        if (tmp.length() == 0L) { tmp.delete(); error("${file.name} yazılamadı") }
        if (file.exists()) file.delete()
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
        if (!file.exists() || file.length() == 0L) error("${file.name} telefona alınamadı")
    }

    /**
     * Whole KiB rounded down, but never below 1, e.g. 1500 bytes and 300 bytes both show as 1.
     */
    private fun kb(file: File) = (file.length() / 1024).coerceAtLeast(1)
}
