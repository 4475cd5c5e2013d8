/*
 * Turns per-store revenue rows into a shareable PNG table image. Free-form amount and
 * customer-count strings may use Turkish grouping (dot thousands, comma decimals), a ₺ sign or a
 * TL suffix. The parse functions normalize them, the values are summed, and the results are
 * reformatted in tr-TR for display, with blank or unparseable values shown as a dash or
 * "bulunamadı". renderCiroShareBitmap first measures every row to size the bitmap exactly, then
 * draws the title, the header row, the body rows and a totals footer, so the measuring and drawing
 * passes must stay in step. renderCiroSharePng writes that bitmap to the app cache and recycles
 * it.
 */
package com.fenbevio.terminal.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max

private const val WIDTH = 1080
private const val PAD = 28
private const val TOP_BAR = 14
private const val CARD_RADIUS = 22f
/**
 * Inner horizontal padding of a cell; the store-name wrap width is STORE_COL minus this on both
 * sides, 376 px.
 */
private const val CELL_X = 12
/**
 * Fixed column widths in pixels; the Müşteri column takes the rest of the table, 1080 − 2×28 − 400
 * − 220 − 236 = 168 px.
 */
private const val STORE_COL = 400
private const val KDVLI_COL = 220
private const val KDV_COL = 236

private val PAGE = Color.parseColor("#F3F5F8")
private val INK = Color.parseColor("#172B20")
private val MUTED = Color.parseColor("#64748B")
private val GREEN = Color.parseColor("#157C36")
private val GREEN_DEEP = Color.parseColor("#115D29")
private val GREEN_WASH = Color.parseColor("#ECF7F0")
private val ORANGE = Color.parseColor("#EA580C")
private val CARD_BORDER = Color.parseColor("#DFE7E1")
private val MISSING = Color.parseColor("#9F1239")
private val GRAND = Color.parseColor("#8FCBAA")
private val RULE = GREEN

/** "TL" sonekli metin. */
fun ciroTileText(raw: String?): String {
    // Blank input or a lone dash means no value; text already carrying TL or ₺ passes through
    // unchanged, so "1.250" becomes "1.250 TL" but "1.250 ₺" stays as is.
    val t = raw?.trim().orEmpty()
    if (t.isBlank() || t == "—") return "bulunamadı"
    if (t.endsWith("TL", ignoreCase = true) || t.contains("₺")) return t
    return "$t TL"
}

fun ciroCountText(raw: String?): String {
    val t = raw?.trim().orEmpty()
    if (t.isBlank() || t == "—") return "bulunamadı"
    // Rejects strings with no digits before parsing, since parseCiroCount would turn them into 0
    // and show a zero count instead of the not-found text.
    if (!t.any { it.isDigit() }) return "bulunamadı"
    val n = parseCiroCount(t)
    // blankZero is false so a real zero count prints "0" rather than a dash; "1.234" parses to
    // 1234 and prints "1.234" in Turkish grouping.
    return formatCiroCount(n, blankZero = false)
}

/** "1.234,50 ₺" → 1234.5 */
fun parseCiroAmount(raw: String?): Double {
    val t = raw?.trim().orEmpty()
    if (t.isBlank() || t == "—" || t.equals("bulunamadı", true)) return 0.0
    val cleaned = t.replace("₺", "").replace("TL", "", ignoreCase = true).trim()
    // Keeps only digits, separators and minus, then picks the decimal separator: with both present
    // the dot groups and the comma is decimal ("1.234,50" → "1234.50"); a lone comma is decimal
    // ("12,5" → 12.5); dots alone count as grouping only when every later group has exactly three
    // digits ("1.234" → 1234), otherwise the dot is decimal ("1.5" → 1.5).
    val normalized = cleaned
        .replace(Regex("[^0-9.,-]"), "")
        .let { s ->
            when {
                s.isEmpty() -> null
                s.contains(',') && s.contains('.') ->
                    s.replace(".", "").replace(",", ".")
                s.contains(',') -> s.replace(",", ".")
                s.matches(Regex("\\d{1,3}(\\.\\d{3})+")) -> s.replace(".", "")
                else -> s
            }
        } ?: return 0.0
    // Anything still unparseable, such as "1,2,3" or a bare minus, yields 0.0 rather than
    // throwing.
    return normalized.toDoubleOrNull() ?: 0.0
}

fun parseCiroCount(raw: String?): Long {
    val t = raw?.trim().orEmpty()
    if (t.isBlank() || t == "—" || t.equals("bulunamadı", true)) return 0L
    // Same separator rules as parseCiroAmount, but the minus sign is stripped so a count is never
    // negative, and fractions are truncated by toLong ("12,7" → 12).
    return t.replace(Regex("[^0-9.,]"), "")
        .let { s ->
            when {
                s.isEmpty() -> null
                s.contains(',') && s.contains('.') ->
                    s.replace(".", "").replace(",", ".").toDoubleOrNull()?.toLong()
                s.contains(',') -> s.replace(",", ".").toDoubleOrNull()?.toLong()
                s.matches(Regex("\\d{1,3}(\\.\\d{3})+")) -> s.replace(".", "").toDoubleOrNull()?.toLong()
                else -> s.toDoubleOrNull()?.toLong()
            }
        } ?: 0L
}

/**
 * Unparseable entries add zero, so a sum never fails; the footer uses this for both the KDV'li and
 * the KDV-hariç totals.
 */
fun sumCiroAmounts(values: List<String?>): Double = values.sumOf { parseCiroAmount(it) }
fun sumCiroCounts(values: List<String?>): Long = values.sumOf { parseCiroCount(it) }

/**
 * Non-positive totals render as a dash; otherwise tr-TR grouping with exactly two decimals and a ₺
 * suffix, 1234.5 → "1.234,50 ₺".
 */
fun formatCiroTotal(value: Double): String =
    if (value <= 0) "—"
    else "${NumberFormat.getNumberInstance(Locale("tr", "TR")).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }.format(value)} ₺"

/**
 * With blankZero, zero and negatives become a dash; otherwise 1234567 → "1.234.567".
 */
fun formatCiroCount(value: Long, blankZero: Boolean = true): String =
    if (value <= 0 && blankZero) "—"
    else NumberFormat.getIntegerInstance(Locale("tr", "TR")).format(value)

/** Tablo sütunu için tutar yalnızca sayı (Kdv Hariç / Kdvli). */
fun ciroTableAmount(raw: String?): String {
    // Returns the source text minus currency markers, without reparsing, so the source's own
    // grouping appears in the table; "1.234,50 ₺" → "1.234,50".
    val text = raw?.trim().orEmpty()
    if (text.isBlank() || text == "—" || text.equals("bulunamadı", true)) return "—"
    return text
        .replace("₺", "")
        .replace(Regex("(?i)TL"), "")
        .trim()
        .ifBlank { "—" }
}

/**
 * Maps the not-found text to a dash so missing counts look like missing amounts in the table.
 */
fun ciroTableCount(raw: String?): String =
    ciroCountText(raw).takeUnless { it == "bulunamadı" } ?: "—"

/**
 * Only the file-open failure is declared; a false compress result throws IllegalStateException
 * through check.
 */
@Throws(FileNotFoundException::class)
fun renderCiroSharePng(context: Context, rows: List<CiroShareRow>, fileName: String): File {
    val bitmap = renderCiroShareBitmap(rows)
    try {
        // Files go under cacheDir/share; an existing file with the same name is overwritten.
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, fileName)
        FileOutputStream(file).use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "Ciro görseli yazılamadı" }
        }
        return file
    } finally {
        // Runs on success and failure alike, so only the written file outlives this call, never
        // the bitmap.
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}

fun renderCiroShareBitmap(rows: List<CiroShareRow>): Bitmap {
    val titlePaint = textPaint(40f, color = INK, bold = true)
    val datePaint = textPaint(22f, color = MUTED, bold = false)
    val headerPaint = textPaint(22f, color = GREEN, bold = true)
    val namePaint = textPaint(26f, color = INK, bold = true)
    val amountPaint = textPaint(24f, color = GREEN_DEEP, bold = true)
    val amountKdvliPaint = textPaint(24f, color = INK, bold = true)
    val countPaint = textPaint(24f, color = ORANGE, bold = true)
    val missingPaint = textPaint(22f, color = MISSING, bold = true)
    val footerPaint = textPaint(24f, color = GREEN_DEEP, bold = true)

    // The date under the title comes from the first row with a non-blank label; other rows' labels
    // are ignored.
    val dateLabel = rows.firstOrNull { it.dateLabel.isNotBlank() }?.dateLabel.orEmpty()

    val storeW = STORE_COL.toFloat()
    val nameWidth = (STORE_COL - CELL_X * 2).toFloat()
    // Sütunlar: Kdvli | Kdv Hariç | Müşteri
    val kdvliW = KDVLI_COL
    val kdvW = KDV_COL

    val bodyLines = rows.map { row ->
        val lines = wrap(namePaint, row.storeName.ifBlank { "Mağaza" }, nameWidth, maxLines = 2)
        val nameBlock = textBlockHeight(namePaint, lines.size, lineGap = 4)
        // A row is its wrapped name block plus 28 px but never under 76 px; the 4 px line gap must
        // match drawNameLines or names sit off-centre.
        val h = max(nameBlock + 28, 76)
        CiroTableLine(
                nameLines = lines,
                kdv = ciroTableAmount(row.kdvHaric),
                kdvli = ciroTableAmount(row.kdvli),
            musteri = ciroTableCount(row.musteri),
            kdvPaint = if (ciroTableAmount(row.kdvHaric) == "—") missingPaint else amountPaint,
            kdvliPaint = if (ciroTableAmount(row.kdvli) == "—") missingPaint else amountKdvliPaint,
                musteriPaint = if (ciroTableCount(row.musteri) == "—") missingPaint else countPaint,
                height = h,
            )
    }

    val headerH = 58
    // With no rows there is neither body nor footer, leaving a header-only table.
    val footerH = if (rows.isNotEmpty()) 68 else 0
    val tableH = headerH + bodyLines.sumOf { it.height } + footerH

    // Başlık bloğu: üst şerit + boşluk, başlık ve varsa tarih satırı
    var headerBlockH = PAD + TOP_BAR + lineHeight(titlePaint) + 8
    if (dateLabel.isNotBlank()) {
        headerBlockH += lineHeight(datePaint) + 8
    }

    // Height adds the 16 px gap drawn before the table plus the bottom padding; 240 px is the
    // floor.
    val bitmap = Bitmap.createBitmap(WIDTH, (headerBlockH + tableH + 16 + PAD).coerceAtLeast(240), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(PAGE)
    canvas.drawRect(0f, 0f, WIDTH.toFloat(), TOP_BAR.toFloat(), fill(GREEN))

    var y = (PAD + TOP_BAR).toFloat()
    y += drawLine(canvas, "Ciro Raporu", PAD.toFloat(), y, titlePaint) + 8
    if (dateLabel.isNotBlank()) {
        y += drawLine(canvas, dateLabel, PAD.toFloat(), y, datePaint) + 8
    }
    y += 16

    // tableH already holds header, rows and footer, so the footer placed at bottom − footerH lands
    // directly after the last row.
    val tableRect = RectF(PAD.toFloat(), y, (WIDTH - PAD).toFloat(), y + tableH)
    val musteriW = (tableRect.right - (tableRect.left + storeW + kdvliW + kdvW)).toInt()
    // Inner fills and lines are drawn under a rounded clip so square corners do not spill past the
    // card; restore comes before the border stroke so that stroke is not clipped.
    val clip = Path().apply { addRoundRect(tableRect, CARD_RADIUS, CARD_RADIUS, Path.Direction.CW) }
    canvas.save()
    canvas.clipPath(clip)
    canvas.drawRect(tableRect, fill(Color.WHITE))

    var lineY = tableRect.top
    canvas.drawRect(tableRect.left, lineY, tableRect.right, lineY + headerH, fill(GREEN_WASH))
    drawHeaderCell(canvas, "Mağaza", headerPaint, tableRect.left, lineY, storeW.toInt(), headerH, alignRight = false)
    drawHeaderCell(
        canvas,
        "KDV’li",
        headerPaint,
        tableRect.left + storeW,
        lineY,
        kdvliW,
        headerH,
        alignRight = true,
    )
    drawHeaderCell(
        canvas,
        "KDV Hariç",
        headerPaint,
        tableRect.left + storeW + kdvliW,
        lineY,
        kdvW,
        headerH,
        alignRight = true,
    )
    drawHeaderCell(
        canvas,
        "Müşteri",
        headerPaint,
        tableRect.left + storeW + kdvliW + kdvW,
        lineY,
        musteriW,
        headerH,
        alignRight = true,
    )
    // A 3 px rule along the header's bottom edge, inside the header band.
    canvas.drawRect(tableRect.left, lineY + headerH - 3, tableRect.right, lineY + headerH, fill(RULE))

    lineY += headerH
    val grid = stroke(CARD_BORDER, 1.5f)
    bodyLines.forEachIndexed { index, line ->
        drawNameLines(canvas, line.nameLines, namePaint, tableRect.left, lineY, line.height)
        drawEndCell(canvas, line.kdvli, line.kdvliPaint, tableRect.left + storeW, lineY, kdvliW, line.height)
        drawEndCell(canvas, line.kdv, line.kdvPaint, tableRect.left + storeW + kdvliW, lineY, kdvW, line.height)
        drawEndCell(
            canvas,
            line.musteri,
            line.musteriPaint,
            tableRect.left + storeW + kdvliW + kdvW,
            lineY,
            musteriW,
            line.height,
        )
        lineY += line.height
        // No separator after the last row, where the footer's own rule or the card edge follows.
        if (index != bodyLines.lastIndex) {
            canvas.drawLine(tableRect.left, lineY, tableRect.right, lineY, grid)
        }
    }

    if (footerH > 0) {
        val footerTop = tableRect.bottom - footerH
        canvas.drawRect(tableRect.left, footerTop, tableRect.right, tableRect.bottom, fill(GRAND))
        canvas.drawRect(tableRect.left, footerTop, tableRect.right, footerTop + 3, fill(RULE))
        drawHeaderCell(canvas, "TOPLAM", footerPaint, tableRect.left, footerTop, storeW.toInt(), footerH, alignRight = false)
        // Totals re-sum the raw row strings, format them, then strip the currency sign through the
        // table helpers so they read like body cells; a zero total shows a dash.
        drawEndCell(
            canvas,
            ciroTableAmount(formatCiroTotal(sumCiroAmounts(rows.map { it.kdvli }))),
            footerPaint,
            tableRect.left + storeW,
            footerTop,
            kdvliW,
            footerH,
        )
        drawEndCell(
            canvas,
            ciroTableAmount(formatCiroTotal(sumCiroAmounts(rows.map { it.kdvHaric }))),
            footerPaint,
            tableRect.left + storeW + kdvliW,
            footerTop,
            kdvW,
            footerH,
        )
        drawEndCell(
            canvas,
            ciroTableCount(formatCiroCount(sumCiroCounts(rows.map { it.musteri }))),
            footerPaint,
            tableRect.left + storeW + kdvliW + kdvW,
            footerTop,
            musteriW,
            footerH,
        )
    }

    // Vertical dividers are drawn last so they cross the header, body and footer fills at full
    // height.
    val x1 = tableRect.left + storeW
    val x2 = x1 + kdvliW
    val x3 = x2 + kdvW
    canvas.drawLine(x1, tableRect.top, x1, tableRect.bottom, grid)
    canvas.drawLine(x2, tableRect.top, x2, tableRect.bottom, grid)
    canvas.drawLine(x3, tableRect.top, x3, tableRect.bottom, grid)

    canvas.restore()
    canvas.drawRoundRect(tableRect, CARD_RADIUS, CARD_RADIUS, stroke(CARD_BORDER, 2f))
    return bitmap
}

private fun drawHeaderCell(
    canvas: Canvas,
    label: String,
    paint: Paint,
    cellLeft: Float,
    rowTop: Float,
    cellWidth: Int,
    rowHeight: Int,
    alignRight: Boolean,
) {
    // Centres one line-height slot vertically; right alignment measures the text so it ends 12 px
    // before the cell edge, and nothing truncates it, so text wider than the cell spills left.
    val baseline = rowTop + (rowHeight - lineHeight(paint)) / 2f
    if (alignRight) {
        val x = cellLeft + cellWidth - CELL_X - paint.measureText(label)
        drawLine(canvas, label, x, baseline, paint)
    } else {
        drawLine(canvas, label, cellLeft + CELL_X, baseline, paint)
    }
}

private fun drawNameLines(
    canvas: Canvas,
    lines: List<String>,
    paint: Paint,
    cellLeft: Float,
    rowTop: Float,
    rowHeight: Int,
) {
    // The whole block is centred, then each line steps down by line height plus 4, matching the
    // gap given to textBlockHeight.
    val blockH = textBlockHeight(paint, lines.size, lineGap = 4)
    var baseline = rowTop + (rowHeight - blockH) / 2f
    lines.forEach { line ->
        drawLine(canvas, line, cellLeft + CELL_X, baseline, paint)
        baseline += lineHeight(paint) + 4
    }
}

private fun drawEndCell(
    canvas: Canvas,
    text: String,
    paint: Paint,
    cellLeft: Float,
    rowTop: Float,
    cellWidth: Int,
    rowHeight: Int,
) {
    // Always right-aligned, the same placement as drawHeaderCell with alignRight, for every value
    // cell and footer total.
    val baseline = rowTop + (rowHeight - lineHeight(paint)) / 2f
    val x = cellLeft + cellWidth - CELL_X - paint.measureText(text)
    drawLine(canvas, text, x, baseline, paint)
}

private fun textBlockHeight(paint: Paint, lines: Int, lineGap: Int): Int {
    if (lines <= 0) return 0
    // Two lines with gap 4 take twice the line height plus 4; zero lines take nothing.
    return lines * lineHeight(paint) + (lines - 1).coerceAtLeast(0) * lineGap
}
