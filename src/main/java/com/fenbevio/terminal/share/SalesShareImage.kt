/*
 * Draws a store sales report as one tall PNG for sharing and writes it to the app's cache. Every
 * layout block is first measured into MeasuredSection and MeasuredRow values, which fixes the
 * bitmap height before drawing starts. The draw functions then walk the same values top to bottom,
 * each returning the height it used. measure and draw therefore have to add the same spacing
 * constants in the same order, or the content overruns or underfills the canvas. Product photos
 * are loaded into a map keyed by URL, and that map is read when rows are measured.
 */
package com.fenbevio.terminal.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.fenbevio.terminal.model.ReportProduct
import com.fenbevio.terminal.model.StoreReport
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

private const val WIDTH = 1080
private const val PAD = 28
private const val SECTION_GAP = 28
private const val CARD_GAP = 12
private const val CARD_PAD = 16
private const val INSET = 6
private const val PHOTO = 96
private const val GAP = 14
private const val QTY_GAP = 16
private const val TOP_BAR = 12
private const val CARD_RADIUS = 18f
private const val RADIUS = 0f

private val PAGE = Color.parseColor("#F3F5F8")
private val INK = Color.parseColor("#172B20")
private val MUTED = Color.parseColor("#64748B")
private val GREEN_BAR = Color.parseColor("#157C36")
private val ORANGE = Color.parseColor("#B6490D")
private val CARD_BORDER = Color.parseColor("#DFE7E1")
private val PHOTO_FILL = Color.parseColor("#F4F7F5")
private val PHOTO_BORDER = Color.parseColor("#D5DED8")

/**
 * Throws FileNotFoundException when the output stream cannot be opened, and IllegalStateException
 * from check when PNG compression fails. The file is written as fileName inside cacheDir/share,
 * and an existing file of that name is overwritten.
 */
@Throws(FileNotFoundException::class)
fun renderSalesSharePng(context: Context, reports: List<StoreReport>, fileName: String): File {
    val photos = loadPhotos(context, reports)
    val bitmap = renderSalesShareBitmap(reports, photos)
    try {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, fileName)
        FileOutputStream(file).use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "Paylaşım görseli yazılamadı" }
        }
        return file
    } finally {
        if (!bitmap.isRecycled) bitmap.recycle()
        photos.values.distinct().forEach { if (!it.isRecycled) it.recycle() }
    }
}

/**
 * The height is the sum of: the title line, the 40 px top margin, 18 px below the title, every
 * section height, SECTION_GAP between sections only, and PAD at the bottom. This must match the y
 * advances in the drawing loop below.
 */
fun renderSalesShareBitmap(
    reports: List<StoreReport>,
    photos: Map<String, Bitmap>,
): Bitmap {
    val titlePaint = textPaint(40f, INK, bold = true)

    val measuredSections = reports.map { measureSection(it, photos) }
    val totalHeight = lineHeight(titlePaint) + 40 + 18 + measuredSections.mapIndexed { index, section ->
        (if (index == 0) 0 else SECTION_GAP) + section.height
    }.sum()

    // The 240 px floor keeps the bitmap non-empty when reports is empty.
    val bitmap = Bitmap.createBitmap(WIDTH, (totalHeight + PAD).coerceAtLeast(240), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(PAGE)
    canvas.drawRect(0f, 0f, WIDTH.toFloat(), TOP_BAR.toFloat(), fill(GREEN_BAR))

    var y = 40f
    y += drawLine(canvas, "Satış Raporu", PAD.toFloat(), y, titlePaint) + 18f

    measuredSections.forEachIndexed { index, section ->
        if (index > 0) y += SECTION_GAP
        y += drawSection(canvas, section, y)
    }
    return bitmap
}

/**
 * Photos are decoded for a 288 px target (PHOTO * 3), and keys come from sharePhotoUrl so that
 * measureRow's lookup matches them.
 */
private fun loadPhotos(context: Context, reports: List<StoreReport>): Map<String, Bitmap> =
    loadSharePhotos(
        context,
        reports.flatMap { report -> report.products.mapNotNull { sharePhotoUrl(it.imageUrl) } },
        PHOTO * 3,
    )

/** Paylaşım PNG'leri için uzak görselleri önbelleğe alır ve küçültülmüş bitmap döner. */
fun loadSharePhotos(
    context: Context,
    urls: List<String>,
    target: Int,
    allowNetwork: Boolean = true,
): Map<String, Bitmap> {
    // LinkedHashMap keeps the photos in first-seen URL order. Duplicate URLs are loaded once, and
    // blank URLs or files that fail to decode are left out.
    val photos = LinkedHashMap<String, Bitmap>()
    urls.distinct().forEach { url ->
        if (url.isBlank()) return@forEach
        val file = (if (allowNetwork) {
            // With network allowed, the download is tried first and the cached file is only a
            // fallback. Without network, only the cache is consulted.
            downloadShareImage(context, url) ?: cachedShareFile(context, url)
        } else {
            cachedShareFile(context, url)
        }) ?: return@forEach
        decodePhoto(file, target)?.let { photos[url] = it }
    }
    return photos
}

/**
 * The first pass reads only the image dimensions. Then inSampleSize is doubled while both sides
 * stay above twice the target. For example, with a target of 288, a 2400×1800 image goes 1 → 2 → 4
 * and stops there because 1800/4 = 450 is not above 576, so the decode is about 600×450.
 */
private fun decodePhoto(file: File, target: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sample = 1
    // Clamping to 1 keeps the loop finite when the bounds pass reports 0 for an unreadable file.
    val width = bounds.outWidth.coerceAtLeast(1)
    val height = bounds.outHeight.coerceAtLeast(1)
    while (width / sample > target * 2 && height / sample > target * 2) sample *= 2
    val opts = BitmapFactory.Options().apply {
        inSampleSize = sample
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return BitmapFactory.decodeFile(file.absolutePath, opts)
}

private fun measureSection(report: StoreReport, photos: Map<String, Bitmap>): MeasuredSection {
    val nameP = textPaint(32f, INK, bold = true)
    val metaP = textPaint(22f, MUTED, bold = false)
    // The store name wraps to at most two lines. A blank name falls back to the placeholder text.
    val nameLines = wrap(nameP, report.storeName.ifBlank { "Mağaza" }, 1004f, 2)
        .map { DrawnLine(it, nameP, gapAfter = 4) }
    val countLabel = "${report.products.size} ürün"
    val meta = DrawnLine(
        if (report.dateLabel.isBlank()) countLabel else "${report.dateLabel} · $countLabel",
        metaP,
        gapAfter = 0,
    )
    val rows = report.products.map { row -> measureRow(row, photos) }
    val header = headerHeight(nameLines, meta)
    // CARD_GAP is added between rows but not after the last one. This matches drawSection.
    val rowsHeight = rows.mapIndexed { index, row -> row.height + if (index == rows.lastIndex) 0 else CARD_GAP }.sum()
    return MeasuredSection(nameLines, meta, rows, header + CARD_GAP + rowsHeight)
}

/**
 * Shared by measureSection and drawSection so that the accent bar and the measured header agree.
 */
private fun headerHeight(nameLines: List<DrawnLine>, meta: DrawnLine): Int {
    val nameHeight = nameLines.sumOf { lineHeight(it.paint) + it.gapAfter }
    return nameHeight + 4 + lineHeight(meta.paint)
}

private fun measureRow(row: ReportProduct, photos: Map<String, Bitmap>): MeasuredRow {
    val qtyLabelPaint = textPaint(18f, MUTED, bold = true)
    val qtyText = salesQtyText(row.qty)
    val qtyPaint = textPaint(48f, if (row.qty <= 0.0) ORANGE else INK, bold = true)
    // The quantity text shrinks 2 px at a time from 48 while it is wider than 220 px, stopping at
    // 32. Very long values can still exceed 220 at the 32 px floor.
    while (qtyPaint.textSize > 32f && qtyPaint.measureText(qtyText) > 220f) qtyPaint.textSize -= 2f
    val qtyColumn = max(qtyLabelPaint.measureText("Adet"), qtyPaint.measureText(qtyText))
        .coerceAtMost(240f)
    // textLeft is 28 + 16 + 96 + 14 = 154. With the widest 240 px quantity column, textRight is
    // 1020 − 240 = 780, giving 626 px of text. The 280 floor only applies for narrower results.
    val textLeft = PAD + CARD_PAD + PHOTO + GAP.toFloat()
    val textRight = WIDTH - PAD - CARD_PAD - qtyColumn - QTY_GAP
    val textWidth = max(textRight - textLeft, 280f)
    val nameP = textPaint(30f, INK, bold = true)
    val codeP = textPaint(22f, MUTED, bold = false)
    val nameLines = wrap(nameP, row.name.ifBlank { row.code.ifBlank { "Ürün" } }, textWidth, 2)
        .map { DrawnLine(it, nameP, gapAfter = 4) }
        .toMutableList()
        .apply { if (isNotEmpty()) this[lastIndex] = last().copy(gapAfter = 6) }
    val codeLine = ellipsize(codeP, row.code.ifBlank { "—" }, textWidth)
    val textLines = nameLines + DrawnLine(codeLine, codeP, gapAfter = 0)
    val textHeight = textLines.sumOf { lineHeight(it.paint) + it.gapAfter }
    val qtyHeight = lineHeight(qtyLabelPaint) + 4 + lineHeight(qtyPaint)
    // The card content is as tall as the tallest of the photo, the text stack and the quantity
    // stack. The card adds CARD_PAD above and below.
    val blockHeight = max(PHOTO, max(textHeight, qtyHeight))
    val photo = sharePhotoUrl(row.imageUrl)?.let(photos::get)
    return MeasuredRow(photo, textLines, "Adet", qtyText, qtyLabelPaint, qtyPaint, textLeft, blockHeight + CARD_PAD * 2)
}

private fun drawSection(canvas: Canvas, section: MeasuredSection, top: Float): Int {
    var y = top
    val headerHeight = headerHeight(section.nameLines, section.meta)

    // The narrow green accent bar spans only the header (name lines plus meta), not the rows.
    canvas.drawRoundRect(
        RectF(PAD.toFloat(), y, PAD + 6f, y + headerHeight),
        3f,
        3f,
        fill(GREEN_BAR),
    )
    val left = PAD + 18f
    section.nameLines.forEach { line ->
        y += drawLine(canvas, line.text, left, y, line.paint) + line.gapAfter
    }
    y += 4f
    // CARD_GAP after the meta line mirrors the header + CARD_GAP term in measureSection.
    y += drawLine(canvas, section.meta.text, left, y, section.meta.paint) + CARD_GAP

    section.rows.forEachIndexed { index, row ->
        y += drawRow(canvas, row, y)
        if (index < section.rows.lastIndex) y += CARD_GAP
    }
    return (y - top).toInt()
}

private fun drawRow(canvas: Canvas, row: MeasuredRow, top: Float): Int {
    val card = RectF(PAD.toFloat(), top, (WIDTH - PAD).toFloat(), top + row.height)
    canvas.drawRoundRect(card, CARD_RADIUS, CARD_RADIUS, fill(Color.WHITE))
    canvas.drawRoundRect(card, CARD_RADIUS, CARD_RADIUS, stroke(CARD_BORDER, 2f))

    val left = card.left + CARD_PAD
    // These three values repeat measureRow's computation, so both must change together.
    val textHeight = row.lines.sumOf { lineHeight(it.paint) + it.gapAfter }
    val qtyHeight = lineHeight(row.qtyLabelPaint) + 4 + lineHeight(row.qtyPaint)
    val blockHeight = max(PHOTO, max(textHeight, qtyHeight))
    val contentTop = card.top + CARD_PAD

    drawPhoto(canvas, row.photo, left, contentTop)

    // The text block and the quantity block are each centred vertically inside blockHeight.
    var textY = contentTop + ((blockHeight - textHeight).coerceAtLeast(0) / 2f)
    row.lines.forEach { line ->
        textY += drawLine(canvas, line.text, row.textLeft, textY, line.paint) + line.gapAfter
    }

    val right = (WIDTH - PAD - CARD_PAD).toFloat()
    var qtyY = contentTop + ((blockHeight - qtyHeight).coerceAtLeast(0) / 2f)
    val labelWidth = row.qtyLabelPaint.measureText(row.qtyLabel)
    // The label and the value are right-aligned to the same edge by subtracting each one's
    // measured width.
    qtyY += drawLine(canvas, row.qtyLabel, right - labelWidth, qtyY, row.qtyLabelPaint) + 4
    val valueWidth = row.qtyPaint.measureText(row.qtyText)
    drawLine(canvas, row.qtyText, right - valueWidth, qtyY, row.qtyPaint)

    return row.height
}

private fun drawPhoto(canvas: Canvas, photo: Bitmap?, left: Float, top: Float) =
    drawSharePhoto(canvas, photo, left, top, PHOTO)

/**
 * The box is filled and clipped first. The photo is then scaled to fit inside size − 2·INSET,
 * keeping its aspect ratio, and centred. For example, with size 96 the area is 84; a 200×100 photo
 * scales by 0.42 to 84×42 and is offset 21 px down. The border is drawn after restore so the clip
 * does not cut it.
 */
fun drawSharePhoto(canvas: Canvas, photo: Bitmap?, left: Float, top: Float, size: Int) {
    val rect = RectF(left, top, left + size, top + size)
    val roundedPath = Path().apply { addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW) }
    canvas.save()
    canvas.clipPath(roundedPath)
    canvas.drawRect(rect, fill(PHOTO_FILL))
    // Null, recycled or zero-sized photos leave just the empty filled box.
    if (photo != null && !photo.isRecycled && photo.width > 0 && photo.height > 0) {
        val inset = INSET.toFloat()
        val drawSize = size - inset * 2
        val scale = min(drawSize / photo.width, drawSize / photo.height)
        val drawW = photo.width * scale
        val drawH = photo.height * scale
        val dx = left + inset + (drawSize - drawW) / 2f
        val dy = top + inset + (drawSize - drawH) / 2f
        canvas.drawBitmap(photo, null, RectF(dx, dy, dx + drawW, dy + drawH), bitmapPaint())
    }
    canvas.restore()
    canvas.drawRoundRect(rect, RADIUS, RADIUS, stroke(PHOTO_BORDER, 2f))
}

/**
 * top is the top of the text box. Subtracting the negative ascent turns it into the baseline that
 * drawText expects. The return value is the height the caller adds to its y.
 */
fun drawLine(canvas: Canvas, text: String, x: Float, top: Float, paint: Paint): Int {
    canvas.drawText(text, x, top - paint.fontMetrics.ascent, paint)
    return lineHeight(paint)
}

fun lineHeight(paint: Paint): Int {
    val metrics = paint.fontMetrics
    // The height is rounded up and kept at least 1, so measured and drawn heights stay whole
    // pixels.
    return max(ceil((metrics.descent - metrics.ascent).toDouble()).toInt(), 1)
}

/**
 * Whitespace is collapsed first. Words are then added greedily while they fit. A single word wider
 * than maxWidth becomes its own ellipsized line. When the last allowed line would overflow, the
 * rest of the text is joined and ellipsized into that final line. Empty text yields "—".
 */
fun wrap(paint: Paint, text: String, maxWidth: Float, maxLines: Int): List<String> {
    val clean = text.replace("\\s+".toRegex(), " ").trim()
    if (clean.isEmpty()) return listOf("—")
    if (maxLines <= 1) return listOf(ellipsize(paint, clean, maxWidth))

    val words = clean.split(" ")
    val lines = mutableListOf<String>()
    var current = ""
    var index = 0
    while (index < words.size && lines.size < maxLines) {
        val word = words[index]
        val candidate = if (current.isEmpty()) word else "$current $word"
        if (paint.measureText(candidate) <= maxWidth) {
            current = candidate
            index++
            continue
        }
        if (current.isEmpty()) {
            lines += ellipsize(paint, word, maxWidth)
            index++
            current = ""
            if (lines.size == maxLines) return lines
        } else {
            // The loop stops here so that the final line can hold current plus every unplaced
            // word, truncated.
            if (lines.size == maxLines - 1) break
            lines += current
            current = ""
        }
    }

    val remaining = (listOf(current).filter { it.isNotEmpty() } + words.drop(index)).joinToString(" ")
    if (remaining.isNotEmpty() && lines.size < maxLines) {
        lines += ellipsize(paint, remaining, maxWidth)
    }
    return lines.ifEmpty { listOf(ellipsize(paint, clean, maxWidth)) }
}

/**
 * Characters are removed from the end, with trailing spaces trimmed, until the prefix plus "…"
 * fits. If nothing fits, it returns "…" alone.
 */
fun ellipsize(paint: Paint, text: String, maxWidth: Float): String {
    if (paint.measureText(text) <= maxWidth) return text
    val ellipsis = "…"
    var end = text.length
    while (end > 0 && paint.measureText(text.substring(0, end).trimEnd() + ellipsis) > maxWidth) {
        end--
    }
    return text.substring(0, end).trimEnd().let { if (it.isEmpty()) ellipsis else it + ellipsis }
}

/**
 * A new Paint is created on each call, so callers such as measureRow can change textSize without
 * affecting other rows.
 */
fun textPaint(size: Float, color: Int, bold: Boolean): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = size
    this.color = color
    typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    isSubpixelText = true
}

fun fill(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    this.color = color
}

fun stroke(color: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = width
    this.color = color
}

private fun bitmapPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
