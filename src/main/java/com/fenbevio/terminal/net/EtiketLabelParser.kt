/*
 * Splits positioned PDF text items on each page into a fixed grid of cells and turns each cell
 * into one label draft. It then classifies each draft by color and type, and tallies the drafts
 * into yellow, orange, manav and zero-price buckets. separate calls parse, which uses
 * groupIntoCells and then buildLabel; buildLabel pairs price tokens and splits the code through
 * fillCode. Drafts are mutable and filled in stages. classify runs last because it reads
 * hasCampaign, isSpot and hasDualPrice, which are set earlier. The regexes and the reading-order
 * comparator live in the companion and are shared by all methods.
 */
package com.fenbevio.terminal.net

import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Ham PDF metin kalemlerini ([PdfTextItem]) sayfa ızgarasındaki hücrelere ayırıp her hücreden
 * bir etiket çıkarır ve sınıflandırır; çıktı [EtiketAyirResult].
 */
class EtiketLabelParser(
    private val pageW: Float = 595f,
    private val pageH: Float = 420f,
    private val cols: Int = 2,
    private val rows: Int = 3,
) {
    /** Ham etiket kalemlerini etiketlere ayırır; tüm özet + listeler ([EtiketAyirResult]) olur. */
    fun separate(pages: List<List<PdfTextItem>>, source: String): EtiketAyirResult {
        // Labels arrive in page order, then in the cell order seeded by groupIntoCells.
        val labels = parse(pages)
        val yel = Bucket(); val ora = Bucket()
        val manavYel = Bucket(); val manavOra = Bucket()
        val zeroYel = Bucket(); val zeroOra = Bucket()
        var manavN = 0; var zeroN = 0
        for (lb in labels) {
            // A blank type is counted under "?".
            val t = lb.type.ifBlank { "?" }
            val code = lb.productCode.trim()
            // Manav is tested first, so a zero-priced manav label counts only as manav. Any color
            // other than "orange", including blank, goes to a yellow bucket. In the main orange
            // bucket, a label from a campaign row is counted as "Kampanyalı" even when classify
            // gave it another type, such as "Grup Spot".
            when {
                lb.isManav -> {
                    manavN++
                    (if (lb.color == "orange") manavOra else manavYel).add(t, code)
                }
                lb.isZeroPrice -> {
                    zeroN++
                    (if (lb.color == "orange") zeroOra else zeroYel).add(t, code)
                }
                else -> (if (lb.color == "orange") ora else yel).add(
                    if (lb.color == "orange" && lb.hasCampaign) "Kampanyalı" else t, code,
                )
            }
        }
        return EtiketAyirResult(
            source = source,
            pages = pages.size,
            yellow = yel.toList(),
            orange = ora.toList(),
            manavCount = manavN,
            manavYellow = manavYel.toList(),
            manavOrange = manavOra.toList(),
            zeroCount = zeroN,
            zeroYellow = zeroYel.toList(),
            zeroOrange = zeroOra.toList(),
            labels = labels.map { it.toRow() },
        )
    }

    // ── Ayrıştırma ───────────────────────────────────────────────────────────

    private fun parse(pages: List<List<PdfTextItem>>): List<Draft> {
        val labels = mutableListOf<Draft>()
        pages.forEachIndexed { pageIdx, items ->
            val cells = groupIntoCells(items)
            // Insertion order keeps labels row by row, left to right.
            val built = LinkedHashMap<String, Draft>()
            // Two passes are needed because a campaign cell can come after other cells in its row.
            // For example, dates in cell "1,1" still mark the label in "1,0" as hasCampaign.
            val kampRows = HashSet<Int>()
            for ((cellKey, cellItems) in cells) {
                if (cellItems.isEmpty()) continue
                val lb = buildLabel(cellItems) ?: continue
                built[cellKey] = lb
                if (lb.campaignDates.isNotEmpty()) {
                    // The row index is parsed from the "r,c" key, falling back to 0.
                    kampRows.add(cellKey.substringBefore(',').toIntOrNull() ?: 0)
                }
            }
            for ((cellKey, lb) in built) {
                // A promo-only cell has already marked its row in the first pass but is not
                // emitted as a label.
                if (isPromoOnly(lb)) continue // yalnız kampanya tarihi içeren hücre
                // Page index is zero-based here; toRow adds 1.
                lb.page = pageIdx
                val row = cellKey.substringBefore(',').toIntOrNull() ?: 0
                lb.hasCampaign = row in kampRows
                classify(lb)
                labels.add(lb)
            }
        }
        return labels
    }

    private fun isPromoOnly(lb: Draft): Boolean =
        lb.campaignDates.isNotEmpty() && lb.code.isEmpty() && lb.brand.isEmpty() &&
            lb.productLines.isEmpty() && lb.pricePairs.isEmpty()

    /**
     * Every cell is seeded first, so getValue cannot miss and the cell order is fixed. With the
     * defaults, cellW is 297.5 and cellH is 140. An item at x=300, y=50 gets c=1 and
     * rFromBottom=0, so r=2 and its key is "2,1". Coordinates outside the page are clamped into
     * the edge cells.
     */
    private fun groupIntoCells(items: List<PdfTextItem>): LinkedHashMap<String, MutableList<PdfTextItem>> {
        val cellW = pageW / cols
        val cellH = pageH / rows
        val cells = LinkedHashMap<String, MutableList<PdfTextItem>>()
        for (r in 0 until rows) for (c in 0 until cols) cells["$r,$c"] = mutableListOf()
        for (it in items) {
            val c = floor(it.x / cellW).toInt().coerceIn(0, cols - 1)
            // y alttan ölçülür → satır indeksi üstten sayılsın diye ters çevrilir
            val rFromBottom = floor(it.y / cellH).toInt().coerceIn(0, rows - 1)
            val r = rows - 1 - rFromBottom
            cells.getValue("$r,$c").add(it)
        }
        return cells
    }

    private fun buildLabel(items: List<PdfTextItem>): Draft? {
        if (items.isEmpty()) return null
        // Order matters: the brand is the first product item, and a later code match overwrites an
        // earlier one.
        val sorted = items.sortedWith(readingOrder)
        val lb = Draft()
        val pInts = mutableListOf<PriceTok>()
        val pDecs = mutableListOf<PriceTok>()
        val product = mutableListOf<PdfTextItem>()

        for (it in sorted) {
            val t = it.text.trim()
            if (t.isEmpty()) continue
            when {
                // Tests run in order (code, campaign dates, then noise lines), and the first match
                // wins. Skipped noise never reaches price or product handling.
                reCode.containsMatchIn(t) -> { lb.code = t; continue }
                reKamp.containsMatchIn(t) -> { lb.campaignDates.add(t); continue }
                reDate.containsMatchIn(t) || reUnit.containsMatchIn(t) || reOrigin.containsMatchIn(t) || reVat.containsMatchIn(t) -> continue
            }
            // Kombine "N,M" (tek token, bitişik) → bir tam sayı ve bir ondalık parçası
            val m = reCombined.matchEntire(t)
            if (m != null) {
                pInts.add(PriceTok(m.groupValues[1], it.x, it.y, it.size))
                pDecs.add(PriceTok(",${m.groupValues[2]}", it.x + 1f, it.y, it.size))
                continue
            }
            if (rePriceInt.matches(t)) { pInts.add(PriceTok(t, it.x, it.y, it.size)); continue }
            if (rePriceDec.matches(t)) { pDecs.add(PriceTok(t, it.x, it.y, it.size)); continue }
            product.add(it)
        }

        val pairs = buildPricePairs(pInts, pDecs)
        lb.pricePairs = pairs
        if (pairs.isNotEmpty()) {
            // The pairs already come sorted by integer font size, descending, so the main price is
            // the largest-font integer.
            val main = pairs.sortedByDescending { it.intTok.size }.first()
            lb.priceInt = main.intTok.v
            lb.priceDec = main.decTok?.v ?: ""
            lb.hasDualPrice = pairs.size >= 2
        }
        // With no pairs, priceInt is empty, so this yields false.
        lb.isZeroPrice = isZeroPrice(lb.priceInt, lb.priceDec)

        if (product.isNotEmpty()) {
            val ordered = product.sortedWith(readingOrder)
            // Product items all have non-empty text because empty tokens were skipped above.
            lb.brand = ordered.first().text.trim()
            for (i in 1 until ordered.size) {
                val l = ordered[i].text.trim()
                if (l.isNotEmpty()) lb.productLines.add(l)
            }
        }
        if (lb.code.isNotEmpty()) fillCode(lb)

        // Prices alone do not count as content, so a cell holding only prices yields null.
        val hasContent = lb.brand.isNotEmpty() || lb.code.isNotEmpty() ||
            lb.productLines.isNotEmpty() || lb.campaignDates.isNotEmpty()
        return if (hasContent) lb else null
    }

    /**
     * For example, "24-123456-7" gives prefix "24", productCode "123456" and isSpot. "5-1234"
     * passes reCode but has too few digits for reCodeParts, so only prefix "5" is set and
     * productCode stays empty.
     */
    private fun fillCode(lb: Draft) {
        // Tam ayrıştır; olmazsa yalnız önek; o da yoksa uzun rakam dizisi → ürün kodu
        val f = reCodeParts.matchEntire(lb.code)
        if (f != null) {
            lb.codePrefix = f.groupValues[1]; lb.productCode = f.groupValues[2]
        } else {
            val pre = rePrefix.find(lb.code)
            if (pre != null && pre.range.first == 0) {
                lb.codePrefix = pre.groupValues[1]
                reLong.find(lb.code)?.let { lb.productCode = it.groupValues[1] }
            } else {
                reLong.find(lb.code)?.let { lb.productCode = it.groupValues[1] }
            }
        }
        // These flags are set independently of classify. isManav later decides the bucket in
        // separate.
        if (lb.codePrefix in SPOT_PREFIXES) lb.isSpot = true
        if (lb.codePrefix in MANAV_PREFIXES) lb.isManav = true
    }

    /** Tam sayı = 0 VE ondalık boş, ",0" ya da ",00" → sıfır fiyat. */
    private fun isZeroPrice(intPart: String, decPart: String): Boolean {
        val i = intPart.trim()
        if (i != "0") return false
        val d = decPart.trim()
        return d.isEmpty() || d == ",0" || d == ",00"
    }

    /**
     * Tam sayı parçalarını büyükten küçüğe gezip her birine en yakın, kullanılmamış ve boyu uyumlu
     * ondalık parçasını eşler; eşi bulunmayan tam sayı ondalıksız çift olur.
     */
    private fun buildPricePairs(ints: List<PriceTok>, decs: List<PriceTok>): List<PricePair> {
        val sortedInts = ints.sortedByDescending { it.size }
        val used = HashSet<Int>()
        val pairs = ArrayList<PricePair>(sortedInts.size)
        for (intTok in sortedInts) {
            var bestIdx = -1
            var bestDist = Double.POSITIVE_INFINITY
            for (idx in decs.indices) {
                if (idx in used) continue
                val d = decs[idx]
                val dist = (abs(d.x - intTok.x) + abs(d.y - intTok.y)).toDouble()
                if (dist > 150) continue
                // Sizes are floored at 0.1 so a zero size cannot divide by zero.
                val ratio = max(d.size, 0.1f) / max(intTok.size, 0.1f)
                if (ratio < 0.2f || ratio > 5f) continue
                if (dist < bestDist) { bestDist = dist; bestIdx = idx }
            }
            if (bestIdx >= 0) {
                used.add(bestIdx)
                pairs.add(PricePair(intTok, decs[bestIdx]))
            } else {
                pairs.add(PricePair(intTok, null))
            }
        }
        return pairs
    }

    /**
     * Non-digits are stripped and the fraction's denominator comes from its digit count. So "12"
     * with ",5" gives 12.5, and with ",05" gives 12.05. Overflowing digit runs return null.
     */
    private fun pairAmount(pr: PricePair): Double? {
        val iPart = Regex("\\D").replace(pr.intTok.v, "")
        if (iPart.isEmpty()) return null
        val dPart = Regex("\\D").replace(pr.decTok?.v ?: "", "")
        val whole = iPart.toLongOrNull() ?: return null
        val frac = if (dPart.isEmpty()) 0.0 else {
            val f = dPart.toLongOrNull() ?: return null
            var denom = 1.0
            repeat(dPart.length) { denom *= 10 }
            f / denom
        }
        return whole + frac
    }

    /**
     * Returns true if any other pair differs from the main pair by more than 0.001, or if either
     * amount is unparseable. For example, 20 and 20,00 do not differ, but 25 and 19,90 do.
     */
    private fun pricesDiffer(lb: Draft): Boolean {
        val pairs = lb.pricePairs
        if (pairs.size < 2) return false
        // The non-null assertion holds because size is at least 2. Ties keep the first index.
        val mainIdx = pairs.indices.maxByOrNull { pairs[it].intTok.size }!!
        val mainVal = pairAmount(pairs[mainIdx])
        return pairs.indices.any { i ->
            if (i == mainIdx) return@any false
            val other = pairAmount(pairs[i])
            mainVal == null || other == null || abs(other - mainVal) > 1e-3
        }
    }

    // ── Sınıflandırma (marka ve ürün satırlarının ilk karakterine göre) ─────

    private fun classify(lb: Draft) {
        var prefTilde = false
        var prefCaret = false
        var prefSlash = false
        val contentLines = ArrayList<String>(lb.productLines.size + 1).apply {
            add(lb.brand)
            addAll(lb.productLines)
        }
        for (line in contentLines) {
            // Besides common whitespace, vertical tab and NUL are stripped too.
            val s = line.trimStart(' ', '\t', '\n', '\r', '\u000b', '\u0000')
            if (s.isEmpty()) continue
            // codePointAt keeps a surrogate pair whole; only the three ASCII marks set a flag.
            when (String(Character.toChars(s.codePointAt(0)))) {
                "~" -> prefTilde = true
                "^" -> prefCaret = true
                "/" -> prefSlash = true
            }
        }
        val (color, type) = when {
            prefCaret -> "orange" to "Grup Spot"
            prefSlash -> "orange" to "Satıştan Çıkan"
            lb.hasCampaign -> "orange" to "Kampanyalı"
            prefTilde -> if (pricesDiffer(lb)) "orange" to "Sezonluk" else "yellow" to "Sezonluk"
            lb.isSpot -> "orange" to "Grup Spot"
            lb.hasDualPrice -> "orange" to "Çarpılı Fiyat"
            else -> "yellow" to "Aktif"
        }
        lb.color = color
        lb.type = type
    }

    // ── Yapılar ──────────────────────────────────────────────────────────────

    private data class PriceTok(val v: String, val x: Float, val y: Float, val size: Float)

    private data class PricePair(val intTok: PriceTok, val decTok: PriceTok?)

    /**
     * buildLabel and fillCode fill a Draft first, parse then sets page and hasCampaign, and
     * classify sets color and type last.
     */
    private class Draft {
        var code = ""
        var codePrefix = ""
        var productCode = ""
        var brand = ""
        val productLines = mutableListOf<String>()
        var priceInt = ""
        var priceDec = ""
        var pricePairs: List<PricePair> = emptyList()
        var type = ""
        var color = ""
        var page = 0
        var hasCampaign = false
        val campaignDates = mutableListOf<String>()
        var hasDualPrice = false
        var isSpot = false
        var isManav = false
        var isZeroPrice = false

        /**
         * Price parts are concatenated, so "12" and ",50" give "12,50". Product lines are joined
         * with " / ".
         */
        fun toRow() = EtiketLabelRow(
            page = page + 1,
            color = color,
            type = type,
            brand = brand.trim(),
            product = productLines.joinToString(" / "),
            price = priceInt + priceDec,
            code = code.trim(),
            isManav = isManav,
            isZeroPrice = isZeroPrice,
        )
    }

    /**
     * n counts every add, but codes keeps only non-empty codes, so the code list can be shorter
     * than n. Type counts stay in first-seen order.
     */
    private class Bucket {
        var n = 0
        private val codes = mutableListOf<String>()
        private val typeCount = LinkedHashMap<String, Int>()
        fun add(type: String, code: String) {
            n++
            typeCount[type] = (typeCount[type] ?: 0) + 1
            if (code.isNotEmpty()) codes.add(code)
        }
        fun toList() = EtiketCodeList(n, codes, typeCount.entries.map { it.key to it.value })
    }

    companion object {
        private val SPOT_PREFIXES = setOf("24", "25")
        private val MANAV_PREFIXES = setOf("19")

        /** Okuma sırası: y farkı 4pt'yi aşarsa büyük y önce, aşmazsa aynı satır sayılıp x'e göre. */
        private val readingOrder = Comparator<PdfTextItem> { a, b ->
            if (abs(a.y - b.y) > 4f) b.y.compareTo(a.y) else a.x.compareTo(b.x)
        }

        /**
         * Matching is case-insensitive with Unicode case folding. It is anchored at the token
         * start unless anchored is false, as for reVat, which matches "KDV" anywhere in a token.
         */
        private fun unicode(body: String, anchored: Boolean = true): Regex =
            Pattern.compile(if (anchored) "^$body" else body, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).toRegex()

        /**
         * The whole token must be 1–3 digits, a "-" or "_", at least 4 digits, and an optional 1–3
         * digit suffix.
         */
        private val reCode = Regex("^\\d{1,3}[-_]\\d{4,}([-_]\\d{1,3})?$")
        private val reDate = unicode("Fiyat\\s*D\\.?T[:\\s].*")
        private val reUnit = unicode("Birim\\s*Fiyat")
        private val reOrigin = unicode("[ÜÚU]retim\\s*Yeri")
        private val reVat = unicode("K\\.?D\\.?V", anchored = false)
        private val reKamp = unicode("Kamp\\.?\\s*B(?:as|it)\\.?\\s*Tarihi")
        /**
         * Integers longer than 6 digits are not price tokens and fall through to product text.
         */
        private val rePriceInt = Regex("^\\d{1,6}$")
        private val rePriceDec = Regex("^,\\d{1,2}$")
        private val reCombined = Regex("^(\\d{1,6}),(\\d{1,2})$")
        private val reCodeParts = Regex("^(\\d{1,3})[-_](\\d{5,})(?:[-_]\\d+)?$")
        private val rePrefix = Regex("^(\\d{1,3})[-_]")
        private val reLong = Regex("(\\d{5,})")
    }
}
