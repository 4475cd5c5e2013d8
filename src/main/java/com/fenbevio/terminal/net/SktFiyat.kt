package com.fenbevio.terminal.net

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Tüm tarihler Europe/Istanbul saatine göre. */
val SktZone: ZoneId = ZoneId.of("Europe/Istanbul")

/**
 * Uses the Istanbul zone, so "today" does not depend on the device time zone.
 */
fun sktToday(): LocalDate = LocalDate.now(SktZone)

/** Saklı biçim: yıl/ay/gün. */
fun sktStoreDate(date: LocalDate): String =
    "%04d/%02d/%02d".format(date.year, date.monthValue, date.dayOfMonth)

/** Saklı yıl/ay/gün metnini okur; bozuk kayıtta null. */
fun sktParseStored(stored: String): LocalDate? {
    val parts = stored.trim().split('/')
    if (parts.size != 3) return null
    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val day = parts[2].toIntOrNull() ?: return null
    // Impossible dates such as 2024/02/30 throw in LocalDate.of and become null here. Unpadded
    // parts like "2024/1/5" are still accepted.
    return runCatching { LocalDate.of(year, month, day) }.getOrNull()
}

/** Ekranda gün/ay/yıl; bozuk kayıt ham görünür. */
fun sktDisplayDate(stored: String): String {
    val date = sktParseStored(stored) ?: return stored
    return "%02d/%02d/%04d".format(date.dayOfMonth, date.monthValue, date.year)
}

/** Portalın beklediği gün.ay.yıl biçimi; bozuk kayıtta null. */
fun sktPortalDate(stored: String): String? {
    val date = sktParseStored(stored) ?: return null
    return "%02d.%02d.%04d".format(date.dayOfMonth, date.monthValue, date.year)
}

/** Bu yıl ve sonraki on yıl. */
fun sktYearChoices(today: LocalDate): List<Int> = (today.year..today.year + 10).toList()

/** Bu yıl için geçmiş aylar gösterilmez. */
fun sktMonthChoices(year: Int, today: LocalDate): List<Int> {
    val from = if (year <= today.year) today.monthValue else 1
    return (from..12).toList()
}

/** Geçersiz ayda boş liste; bu ay için geçmiş günler gösterilmez. */
fun sktDayChoices(year: Int, month: Int, today: LocalDate): List<Int> {
    if (month !in 1..12) return emptyList()
    val days = YearMonth.of(year, month).lengthOfMonth()
    val from = if (year == today.year && month == today.monthValue) today.dayOfMonth else 1
    if (from > days) return emptyList()
    return (from..days).toList()
}

/**
 * Seçilemeyen yıl, ay veya gün ilk geçerli değere çekilir.
 * Yıl değişirse ay ve gün yeniden ayarlanır.
 */
fun sktClampDate(year: Int, month: Int, day: Int, today: LocalDate): LocalDate {
    val years = sktYearChoices(today)
    val keptYear = if (year in years) year else years.first()
    val months = sktMonthChoices(keptYear, today)
    val keptMonth = if (month in months) month else months.first()
    val days = sktDayChoices(keptYear, keptMonth, today)
    val keptDay = if (day in days) day else days.first()
    return LocalDate.of(keptYear, keptMonth, keptDay)
}

/** Seçilen parçayı değiştirir; bugünden önceki aday bugüne çekilir. */
fun sktShiftDate(year: Int, month: Int, day: Int, part: SktDatePart, value: Int, today: LocalDate): LocalDate {
    val candidate = when (part) {
        // Changing the year resets to January 1, and the check below then moves it up to today if
        // needed.
        SktDatePart.YEAR -> LocalDate.of(value.coerceAtLeast(today.year), 1, 1)
        SktDatePart.MONTH -> LocalDate.of(year.coerceAtLeast(today.year), value.coerceIn(1, 12), 1)
        SktDatePart.DAY -> {
            val keptMonth = month.coerceIn(1, 12)
            val length = YearMonth.of(year, keptMonth).lengthOfMonth()
            LocalDate.of(year, keptMonth, value.coerceIn(1, length))
        }
    }
    // The result is never earlier than today.
    return if (candidate.isBefore(today)) today else candidate
}

/** Son tarihe kalan gün sayısına göre renk tonu. */
fun sktTone(stored: String, today: LocalDate): SktTone {
    val date = sktParseStored(stored) ?: return SktTone.SOON
    // Past dates give a negative count, so expired and unreadable dates both show as SOON.
    val days = ChronoUnit.DAYS.between(today, date)
    return when {
        days <= 3 -> SktTone.SOON
        days <= 14 -> SktTone.NEAR
        else -> SktTone.FAR
    }
}

/**
 * Baştaki sıfırlar atılır; böylece aynı ürün farklı yazımla tekrar açılmaz.
 * Tamamı sıfırdan oluşan kod "0" olarak kalır.
 */
private fun sktBareCode(raw: String): String {
    val trimmed = raw.trim()
    val stripped = trimmed.trimStart('0')
    // "00120" becomes "120", "000" becomes "0", and a blank input becomes "" so it never matches
    // anything.
    return if (stripped.isBlank()) { if (trimmed.isEmpty()) "" else "0" } else stripped
}

fun sktSameCode(left: String, right: String): Boolean {
    val a = sktBareCode(left)
    val b = sktBareCode(right)
    // Two empty codes are never treated as the same product.
    return a.isNotBlank() && a == b
}

/** Aynı grup, aynı kod ve aynı gün. */
fun sktExists(rows: List<SktRow>, group: String, code: String, date: String): Boolean =
    rows.any { it.group == group && it.date == date && sktSameCode(it.code, code) }

/**
 * Stored dates are zero-padded year/month/day, so plain string order is date order ("2024/03/09" <
 * "2024/10/01"); name, code and id only break ties.
 */
fun sktSorted(rows: List<SktRow>): List<SktRow> =
    rows.sortedWith(compareBy({ it.date }, { it.name.lowercase(Locale("tr", "TR")) }, { it.code }, { it.id }))

/** Her grup için ayrı bölüm; satırı olmayan gruplar atlanır. */
fun sktPrintSections(rows: List<SktRow>): List<SktPrintSection> =
    SktGroup.entries.mapNotNull { group ->
        val lines = sktPrintLines(rows.filter { it.group == group.id })
        // Sections follow the declaration order of SktGroup entries.
        if (lines.isEmpty()) null else SktPrintSection(group.title, lines)
    }

/** Gün sayısı değil tarih basılır. */
fun sktPrintLines(rows: List<SktRow>): List<SktPrintLine> =
    sktPicks(rows).map { pick -> SktPrintLine(pick.code, pick.name, pick.dates.map(::sktDisplayDate), pick.imageUrl) }

/** Satırları baştaki sıfırlar yok sayılarak koda göre toplar. */
fun sktListed(rows: List<SktRow>): List<SktListed> {
    val grouped = linkedMapOf<String, MutableList<SktRow>>()
    for (row in rows) {
        // The bare code is blank only when the trimmed code is empty, so the fallback is blank too
        // and such rows are dropped.
        val key = sktBareCode(row.code).ifBlank { row.code.trim() }
        if (key.isBlank()) continue
        grouped.getOrPut(key) { mutableListOf() }.add(row)
    }
    return grouped.map { (key, items) ->
        val ordered = items.sortedWith(compareBy({ it.date }, { it.id }))
        SktListed(
            key = key,
            code = items.first().code,
            name = items.firstOrNull { it.name.isNotBlank() }?.name.orEmpty(),
            imageUrl = items.firstOrNull { !it.imageUrl.isNullOrBlank() }?.imageUrl,
            rows = ordered,
        )
    }.sortedWith(
        compareBy(
            { it.rows.firstOrNull()?.date.orEmpty() },
            { it.name.lowercase(Locale("tr", "TR")) },
            { it.code },
        ),
    )
}

/** Satırları grup ve koda göre toplar; aynı kod farklı gruplarda ayrı kalır. */
fun sktMixed(rows: List<SktRow>): List<SktListed> {
    val grouped = linkedMapOf<String, MutableList<SktRow>>()
    for (row in rows) {
        val code = sktBareCode(row.code).ifBlank { row.code.trim() }
        if (code.isBlank()) continue
        // The key joins group and bare code, so "0012" in two groups makes two entries while "12"
        // and "0012" in one group share one.
        grouped.getOrPut("${row.group}|$code") { mutableListOf() }.add(row)
    }
    return grouped.map { (key, items) ->
        val ordered = items.sortedWith(compareBy({ it.date }, { it.id }))
        SktListed(
            key = key,
            code = items.first().code,
            name = items.firstOrNull { it.name.isNotBlank() }?.name.orEmpty(),
            imageUrl = items.firstOrNull { !it.imageUrl.isNullOrBlank() }?.imageUrl,
            rows = ordered,
        )
    }.sortedWith(
        compareBy(
            { it.rows.firstOrNull()?.date.orEmpty() },
            { it.name.lowercase(Locale("tr", "TR")) },
            { it.code },
            { it.rows.firstOrNull()?.group.orEmpty() },
        ),
    )
}

/** Her ürün için tekrarsız tarih listesi. */
fun sktPicks(rows: List<SktRow>): List<SktPick> =
    sktListed(rows).map { item ->
        SktPick(
            key = item.key,
            code = item.code,
            name = item.name,
            imageUrl = item.imageUrl,
            dates = item.rows.map { it.date }.distinct(),
        )
    }

/** Son tarihe 0 ile 3 gün arası kalan ürün önceden seçili gelir. */
fun sktPreselected(nearestStored: String, today: LocalDate): Boolean {
    val date = sktParseStored(nearestStored) ?: return false
    val days = ChronoUnit.DAYS.between(today, date)
    // Unlike the tone, past dates are excluded here; only 0 to 3 days ahead is preselected.
    return days in 0..3
}

const val SktPageSize = 25

fun sktPageCount(count: Int, pageSize: Int = SktPageSize): Int =
    if (count <= 0 || pageSize <= 0) 1 else (count + pageSize - 1) / pageSize

fun <T> sktPageSlice(items: List<T>, page: Int, pageSize: Int = SktPageSize): List<T> {
    if (items.isEmpty() || pageSize <= 0) return emptyList()
    // A page number out of range is pulled to the first or last page.
    val safe = page.coerceIn(1, sktPageCount(items.size, pageSize))
    val start = (safe - 1) * pageSize
    return items.subList(start, (start + pageSize).coerceAtMost(items.size))
}

/** Bilinmeyen mağaza kodu için varsayılan WhatsApp bağlantısı. */
const val SktWhatsApp = "https://wa.me/900000000000"

fun sktGateText(message: String, unknown: Boolean, whatsapp: String? = null): String {
    val base = message.ifBlank {
        if (unknown) "Bu mağaza kodu kayıtlı değil." else "Giriş yapılamadı."
    }
    if (!unknown) return base
    // Only links with the wa.me prefix are used; otherwise the default is appended.
    val link = whatsapp?.takeIf { it.startsWith("https://wa.me/") } ?: SktWhatsApp
    // Skips the link if the message already contains it.
    return if (base.contains(link)) base else "$base\n$link"
}

/** Yalnız boşluksuz ve en çok 500 karakterlik https adresleri kabul edilir. */
fun sktHttpsImage(value: String?): String? {
    val image = value?.trim().orEmpty()
    return if (image.length in 1..500 && image.startsWith("https://") &&
        image.none { it.isWhitespace() }
    ) image else null
}

/** HTTPS veya terminalin gördüğü göreli /api/v1/images yolu; diğerleri reddedilir. */
fun sktPdfImageUrl(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty() || value.length > 500) return null
    if (value.any { it.isWhitespace() }) return null
    if (value.startsWith("https://")) return value
    // A relative image path is made absolute; http and other schemes are rejected.
    if (value.startsWith("/api/v1/images/")) return "https://api.shop.example$value"
    return null
}

/** İlk denemede şifre yazılmaz. Eski kayıt kodla aynıysa gizli kalır. */
fun sktEditPassword(armed: Boolean, typed: Boolean, incoming: String, code: String): SktPasswordEdit =
    if (!armed) SktPasswordEdit("", false)
    else {
        // The password is capped at 64 characters.
        val next = incoming.take(64)
        // Kullanıcı yazmadan gelen ve koda eşit olan değer şifre sayılmaz
        val unchangedBuiltin = !typed && code.isNotEmpty() && next == code
        if (unchangedBuiltin) SktPasswordEdit("", false)
        else SktPasswordEdit(next, true)
    }

fun sktPasswordAfterCodeChange(code: String, password: String, typed: Boolean): String =
    when {
        typed -> password
        // A password the user never typed that equals the code is cleared when the code changes.
        password.isNotEmpty() && password == code -> ""
        else -> password
    }

/** Sayfanın SKT fiyat isteği formu olup olmadığını denetler. */
fun isSktFiyatForm(html: String): Boolean {
    val hasAction = html.contains("/SKTFiyatIstek/Gonder", ignoreCase = true)
    val hasCode = Regex("name\\s*=\\s*[\"']urunKod[\"']", RegexOption.IGNORE_CASE).containsMatchIn(html)
    // This name match is case-sensitive, unlike the urunKod check. All four markers must be
    // present.
    val hasDate = Regex("name\\s*=\\s*[\"']SKT[\"']").containsMatchIn(html)
    val hasToken = html.contains("__RequestVerificationToken")
    return hasAction && hasCode && hasDate && hasToken
}

/** Gönder formunun alanları, portalın beklediği sırayla. */
fun sktGonderFields(urunKod: String, portalDate: String): Map<String, String> =
    linkedMapOf(
        "urunKod" to urunKod.trim(),
        "SktStokMiktar" to "",
        "partiNo" to "",
        "SKT" to portalDate.trim(),
        "TalepEdilenFiyat" to "",
    )

/** Portal yanıtını okur; onay metni yoksa başarılı sayılmaz. */
fun sktPortalResult(status: Int, html: String): SktPortalResult {
    // Checks run in this order: validation summary, red label, green label, then page shape. A red
    // or validation message counts as success only when it contains a confirmation phrase.
    // Messages are cut to 220 characters.
    val validation = sktBlock(html, "validation-summary-errors")
    if (validation.isNotBlank()) {
        return SktPortalResult(sktLooksSuccessful(validation), validation.take(220))
    }
    val red = sktColorMessage(html, "red")
    if (red.isNotBlank()) {
        return SktPortalResult(sktLooksSuccessful(red), red.take(220))
    }
    val green = sktColorMessage(html, "green")
    if (green.isNotBlank()) {
        return SktPortalResult(true, green.take(220))
    }
    // HTML without the form markers is not the expected page, whatever the status.
    if (!isSktFiyatForm(html)) {
        return SktPortalResult(false, "Portal SKT sayfası dönmedi (HTTP $status). Gönderilmedi.")
    }
    if (status !in 200..299) {
        return SktPortalResult(false, "Portal HTTP $status. Gönderilmedi.")
    }
    // A 2xx form page with no message still counts as failure, because only confirmation text
    // proves success.
    return SktPortalResult(
        false,
        "Portal hata mesajı vermedi (HTTP $status). Onay metni yok, başarılı sayılmadı.",
    )
}

fun sktLooksSuccessful(text: String): Boolean {
    // Lowercasing uses Turkish rules. Each phrase is listed with and without Turkish letters to
    // cover both spellings. "Başarısız" (unsuccessful) holds the success stem, so it is ruled out
    // first.
    val key = text.lowercase(Locale("tr", "TR"))
    if (key.contains("başarısız") || key.contains("basarisiz")) return false
    return listOf(
        "başarı",
        "basari",
        "kaydedildi",
        "onaylandı",
        "onaylandi",
        "talebiniz alındı",
        "talebiniz alindi",
    ).any { key.contains(it) }
}

/** Verilen renkte stillenmiş ilk label metni. */
private fun sktColorMessage(html: String, color: String): String {
    val pattern = Regex(
        "<label[^>]*style\\s*=\\s*[\"'][^\"']*color\\s*:\\s*" + Regex.escape(color) +
            "[^\"']*[\"'][^>]*>(.*?)</label>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    // The lazy group takes only the first matching label, and inner tags become spaces.
    return sktPlain(pattern.find(html)?.groupValues?.getOrNull(1).orEmpty())
}

/** Verilen sınıfı taşıyan ilk div metni. */
private fun sktBlock(html: String, className: String): String {
    val pattern = Regex(
        "<div[^>]*class\\s*=\\s*[\"'][^\"']*" + Regex.escape(className) +
            "[^\"']*[\"'][^>]*>(.*?)</div>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    return sktPlain(pattern.find(html)?.groupValues?.getOrNull(1).orEmpty())
}

/** Etiketleri ve doğrulama jetonlarını atıp düz metin bırakır. */
private fun sktPlain(raw: String): String {
    val text = Regex("<[^>]+>").replace(raw, " ")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&#39;", "'")
        .replace("&quot;", "\"")
    // Removes token-like runs (this prefix plus at least 12 characters) so they never appear in
    // the shown message.
    val withoutToken = Regex("CfDJ8[A-Za-z0-9_\\-+/=]{12,}").replace(text, "")
    return Regex("\\s+").replace(withoutToken, " ").trim()
}
