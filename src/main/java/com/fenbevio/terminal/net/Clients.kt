/*
 * Helpers for a client of a web portal: they build a long-timeout OkHttp client, recognise fetched
 * HTML pages by marker strings, use regular expressions to pull tokens, row values and item codes
 * out of HTML, and turn error bodies into short user-facing messages. They also read fields from
 * XML replies. All functions are stateless and can be called in any order. Error text flows
 * through portalHint, then stripHtml, then publicPortalText, and both portalHttpError and
 * httpFailure build on that. etiketCodes and addedCodes are meant to compare code lists taken
 * before and after a form action.
 */
package com.fenbevio.terminal.net

import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient

private const val UA =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36 FenbevioTerminal/1.0"

/**
 * Timeouts are 60 s to connect, 15 min to read and 5 min to write. The cookie jar is installed
 * only when one is passed; otherwise the builder keeps OkHttp's default of no cookies.
 */
fun longClient(cookieJar: CookieJar? = null): OkHttpClient {
    val b = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.MINUTES)
        .writeTimeout(5, TimeUnit.MINUTES)
        .retryOnConnectionFailure(true)
    if (cookieJar != null) b.cookieJar(cookieJar)
    return b.build()
}

/**
 * The two patterns cover both attribute orders. The first non-empty trimmed value wins, and the
 * result is null when neither finds one.
 */
internal fun extractToken(html: String): String? {
    val patterns = listOf(
        Regex("""name="__RequestVerificationToken"[^>]*value="([^"]+)""""),
        Regex("""value="([^"]+)"[^>]*name="__RequestVerificationToken""""),
    )
    for (p in patterns) {
        val v = p.find(html)?.groupValues?.getOrNull(1)?.trim()
        if (!v.isNullOrEmpty()) return v
    }
    return null
}

/** Giriş sayfası — ama etiket arayüzü değil. */
internal fun isPortalLogin(html: String): Boolean {
    // Label-page markers take priority, so a page that has both login fields and a product-code
    // field does not count as a login page.
    val hasLoginFields = html.contains("name=\"MagazaKodu\"") && html.contains("name=\"Sifre\"")
    return hasLoginFields && !isEtiketPage(html)
}

internal fun isEtiketPage(html: String): Boolean =
    html.contains("name=\"UrunKod\"") ||
        html.contains("id=\"UrunKod\"") ||
        html.contains("/EtiketBasim/Ekle")

/** Ertesi gün etiket basım sayfası. */
internal fun isErtesiGunPage(html: String): Boolean =
    html.contains("/EtiketBasimErtesiGun/Yazdir")

/** Fiyat Değişikliği sayfası — SelectedValueSQL alanı var. */
fun isFiyatDegisiklikPage(html: String): Boolean =
    html.contains("/EtiketFiyatDegisiklikleri/Yazdir") &&
        html.contains("name=\"SelectedValueSQL\"")

/** Kasa ekran fiyatı — Encore fiyat talebi; Urunler alanı var. */
fun isKasaFiyatPage(html: String): Boolean =
    html.contains("/KasaFiyatTalepEncore/EncoreFiyatGonder") && (
        html.contains("name=\"Urunler\"") || html.contains("name='Urunler'")
    )

/** Manuel etiket — Ekle, Temilze ve YazdirGoruntule uçları ile UrunKod/SelectedValue alanları var. */
fun isManuelPage(html: String): Boolean =
    html.contains("/EtiketBasimErtesiGunManuel/Ekle") &&
        html.contains("/EtiketBasimErtesiGunManuel/Temilze") &&
        html.contains("/EtiketBasimErtesiGunManuel/YazdirGoruntule") &&
        html.contains("name=\"UrunKod\"") &&
        html.contains("name=\"SelectedValue\"")

/** `#tablo1` içindeki en az dört haneli, yalnız rakamlı kod hücreleri. */
fun manuelListedCodes(html: String): List<String> {
    // Only the first table with id tablo1 is read, and the lazy match ends at the first closing
    // table tag after it.
    val tableRe = Regex(
        """<table\b[^>]*\bid="tablo1"[^>]*>.*?</table>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    val table = tableRe.find(html)?.value ?: return emptyList()
    val seen = LinkedHashSet<String>()
    // A cell is captured only when its content holds no '<', so cells with nested markup are
    // skipped.
    Regex("""<td\b[^>]*>\s*([^<]*?)\s*</td>""", RegexOption.IGNORE_CASE)
        .findAll(table)
        .forEach { m ->
            val c = m.groupValues[1].trim()
            // For example, "0123" is kept, while "123" and "12a4" are dropped. The linked set
            // keeps first-seen order and drops repeats.
            if (c.length >= 4 && c.all { it.isDigit() }) seen.add(c)
        }
    return seen.toList()
}

/** Baştaki sıfırlar yok sayılarak kod `#tablo1` listesinde mi (029 ile 29 eşleşir). */
fun manuelCodeVisible(html: String, code: String): Boolean {
    val needle = code.trim()
    if (needle.isEmpty()) return false
    // Leading zeros are removed, but an all-zero code stays as it is: "029" becomes "29", while
    // "000" stays "000".
    fun canon(s: String) = s.trimStart('0').ifBlank { s }
    val n = canon(needle)
    // A needle of "29" matches a listed "0029", because both reduce to "29".
    return manuelListedCodes(html).any { canon(it) == n || it == needle }
}

/** `SelectedRows` alanlarının boş olmayan değerleri, sırayla ve tekrarsız. */
fun ertesiGunRows(html: String): List<String> {
    val patterns = listOf(
        Regex("""name="SelectedRows"[^>]*value="([^"]+)""""),
        Regex("""value="([^"]+)"[^>]*name="SelectedRows""""),
    )
    val seen = LinkedHashSet<String>()
    // All matches of the first pattern come before those of the second, so order is by pattern
    // first and then by position in the page.
    for (p in patterns) {
        p.findAll(html).forEach { m ->
            val v = m.groupValues.getOrNull(1)?.trim().orEmpty()
            if (v.isNotEmpty()) seen.add(v)
        }
    }
    return seen.toList()
}

/** EtiketBasim/Delete bağlantılarından okunan kodlar. */
internal fun listedCodes(html: String): List<String> {
    // The code is the text after Delete/ up to a quote, whitespace or '<'.
    val re = Regex("""/EtiketBasim/Delete/([^"'\s<]+)""")
    return re.findAll(html).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.distinct().toList()
}

/** Önce Delete bağlantılarındaki kodlar; yoksa manuel tablodakiler. */
fun etiketCodes(html: String): List<String> {
    val delete = listedCodes(html)
    // The manual table is consulted only when the page has no Delete links at all.
    return delete.ifEmpty { manuelListedCodes(html) }
}

/** Önceki listenin tamamı sonrakinde varsa yalnız yeni kodlar; yoksa sonraki liste. */
fun addedCodes(before: List<String>, after: List<String>): List<String> {
    // For example, before [1,2] and after [1,2,3] gives [3]. Before [1,4] and after [1,2,3] gives
    // all of after, since 4 is missing. An empty before also returns after.
    if (before.isEmpty() || before.any { it !in after }) return after
    val was = before.toHashSet()
    return after.filter { it !in was }
}

/** Etiket formu için `yyyy-MM-dd` biçiminde tarih. */
fun tarihEtiket(date: LocalDate = LocalDate.now()): String =
    String.format(Locale.US, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth)

/** Baştaki sıfırlar yok sayılarak kod listede ya da bir hücre metninde görünüyor mu. */
internal fun codeVisible(html: String, code: String): Boolean {
    val needle = code.trim()
    if (needle.isEmpty()) return false
    fun canon(s: String) = s.trimStart('0').ifBlank { s }
    val n = canon(needle)
    if (listedCodes(html).any { canon(it) == n || it == needle }) return true
    // As a fallback, any element text equal to the code with optional leading zeros counts: code
    // "029" matches ">0029<" or "> 29 <".
    return Regex(""">\s*0*${Regex.escape(n)}\s*<""").containsMatchIn(html)
}

/** İlk kırmızı ya da yeşil `<label>` içindeki düz metin. */
fun labelColor(html: String, color: String): String {
    // Only red or green is accepted, in any case and with surrounding spaces; any other value
    // returns "" without searching.
    val want = when (color.trim().lowercase(Locale.ROOT)) {
        "red", "green" -> color.trim().lowercase(Locale.ROOT)
        else -> return ""
    }
    val re = Regex(
        """<label[^>]*style\s*=\s*"[^"]*color\s*:\s*$want[^"]*"[^>]*>(.*?)</label>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    // Only the first matching label is used. Its inner markup is stripped, token fragments are
    // removed and the text is capped at 220 characters.
    val raw = re.find(html)?.groupValues?.getOrNull(1).orEmpty()
    return publicPortalText(stripHtml(raw)).take(220)
}

/**
 * Kırmızı label'ı ayıklayıp kullanıcıya anlamlı bir satır verir; yoksa HTML olmayan
 * gövdenin kendisini döner.
 */
internal fun portalHint(html: String): String {
    // This uses the same red-label pattern as labelColor.
    val red = Regex(
        """<label[^>]*style\s*=\s*"[^"]*color\s*:\s*red[^"]*"[^>]*>(.*?)</label>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    ).find(html)?.groupValues?.getOrNull(1).orEmpty()
    publicPortalText(stripHtml(red)).let { if (it.isNotBlank()) return it.take(220) }
    // Gövde HTML değilse düz metni göster.
    if (!html.contains("<html", ignoreCase = true) && html.isNotBlank() && !html.contains("<")) {
        // Raw body text is shown only when it contains no '<' at all, and it is capped at 180
        // characters.
        return publicPortalText(html).take(180)
    }
    return ""
}

internal fun portalHttpError(code: Int, body: String): String {
    // The login check runs first, so a login page always gets this fixed message whatever labels
    // it has.
    if (isPortalLogin(body)) return "Portal giriş sayfası döndü (HTTP $code)"
    val hint = portalHint(body)
    // For example, code 500 with a hint gives "HTTP 500 · hint text", and with no hint just "HTTP
    // 500".
    return if (hint.isNotBlank()) "HTTP $code · $hint" else "HTTP $code"
}

/**
 * Tags become spaces before whitespace is collapsed, so adjacent words stay apart. Only these four
 * entities are decoded.
 */
private fun stripHtml(raw: String): String =
    raw.replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&#39;", "'")
        .replace("&quot;", "\"")
        .replace(Regex("""\s+"""), " ")
        .trim()

// CSRF token kalıntılarını ekrana basılacak metinden çıkarır.
private fun publicPortalText(text: String): String =
    text.replace(Regex("""CfDJ8[A-Za-z0-9_\-+/=]{12,}"""), "")
        .replace("__RequestVerificationToken", "")
        .replace(Regex("""\s+"""), " ")
        .trim()

/**
 * Up to 32 leading tab, LF, CR or space bytes are skipped, and five more bytes must then follow.
 * For example, three newlines before the signature need at least 8 bytes.
 */
fun isPdfPayload(bytes: ByteArray): Boolean {
    var i = 0
    // Baştaki en fazla 32 boşluk karakterini atla.
    while (i < bytes.size && i < 32) {
        val b = bytes[i].toInt() and 0xff
        if (b != 9 && b != 10 && b != 13 && b != 32) break
        i++
    }
    if (i + 5 > bytes.size) return false
    // %PDF-
    return bytes[i].toInt() == 0x25 &&
        bytes[i + 1].toInt() == 0x50 &&
        bytes[i + 2].toInt() == 0x44 &&
        bytes[i + 3].toInt() == 0x46 &&
        bytes[i + 4].toInt() == 0x2D
}

/** EncorePOS merkez giriş sayfası mı. */
internal fun isLoginPage(html: String): Boolean =
    html.contains("Input.Password") || html.contains("EncorePOS Merkez Giriş")

/**
 * The ampersand is replaced first so that the entities added afterwards are not escaped a second
 * time.
 */
fun escapeXml(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

fun firstType(xml: String): String {
    // TYPE is searched inside the first ET_RETURN block when one exists, otherwise in the whole
    // text. The result is "" when TYPE is absent.
    val inner = Regex("""<ET_RETURN>[\s\S]*?</ET_RETURN>""", RegexOption.IGNORE_CASE).find(xml)?.value ?: xml
    return Regex("""<TYPE>([\s\S]*?)</TYPE>""", RegexOption.IGNORE_CASE).find(inner)
        ?.groupValues?.getOrNull(1)?.trim().orEmpty()
}

fun firstMessage(xml: String): String? {
    // Unlike firstType, this returns null when there is no ET_RETURN block, so a MESSAGE outside
    // such a block is ignored.
    val inner = Regex("""<ET_RETURN>[\s\S]*?</ET_RETURN>""", RegexOption.IGNORE_CASE).find(xml)?.value ?: return null
    return Regex("""<MESSAGE>([\s\S]*?)</MESSAGE>""", RegexOption.IGNORE_CASE).find(inner)
        ?.groupValues?.getOrNull(1)?.trim()
}

fun itemBlocks(xml: String, parent: String): List<String> {
    // The section runs from the first opening tag to the first closing tag after it, or to the end
    // of the text when no closing tag follows.
    val start = xml.indexOf("<$parent", ignoreCase = true)
    if (start < 0) return emptyList()
    val end = xml.indexOf("</$parent", start, ignoreCase = true)
    val section = if (end > start) xml.substring(start, end) else xml.substring(start)
    // Item bodies are returned without their item tags and untrimmed, in document order.
    return Regex("""<item>([\s\S]*?)</item>""", RegexOption.IGNORE_CASE).findAll(section)
        .map { it.groupValues[1] }
        .toList()
}

fun tag(block: String, name: String): String {
    // The name is placed into the regex unescaped, so it must be a plain tag name. A nested tag of
    // the same name ends the match at the first closing tag.
    return Regex("""<$name>([\s\S]*?)</$name>""", RegexOption.IGNORE_CASE).find(block)
        ?.groupValues?.getOrNull(1)?.trim().orEmpty()
}

/** HTTP hata kodunu, yanıttaki ipucuyla birlikte okunur bir hataya çevirir. */
fun httpFailure(op: String, code: Int, body: String = ""): Nothing {
    // The body goes through portalHint and no login-page check is made, unlike portalHttpError.
    val hint = portalHint(body)
    throw IllegalStateException(if (hint.isNotBlank()) "$op: HTTP $code · $hint" else "$op: HTTP $code")
}

/** Ağ hatasını kullanıcıya gösterilecek bir mesaja çevirir; asıl hata cause olarak kalır. */
fun mapNetError(op: String, e: Throwable): IllegalStateException {
    // Order matters: the specific types are IOException subclasses, and SocketTimeoutException is
    // an InterruptedIOException. The generic IOException branch must therefore come last.
    val why = when (e) {
        is java.net.UnknownHostException -> "sunucu bulunamadı"
        is java.net.SocketTimeoutException, is java.io.InterruptedIOException -> "zaman aşımı"
        is java.net.ConnectException -> "sunucuya bağlanılamadı"
        is javax.net.ssl.SSLException -> "güvenli bağlantı kurulamadı"
        is java.io.IOException -> "bağlantı hatası"
        else -> e.message ?: e.javaClass.simpleName
    }
    // The original throwable is kept as the cause, so its stack trace survives behind the short
    // message.
    return IllegalStateException("$op: $why", e)
}
