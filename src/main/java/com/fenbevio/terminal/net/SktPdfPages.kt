/*
 * Turns SKT rows into a PDF byte array. sktPdf loads the pdfbox-android resources and one font,
 * and can download each distinct product image once. It then passes sections to SktPdfPages, which
 * draws them on A4 pages and is closed before the document is saved. SktPdfPages keeps one open
 * content stream and a y cursor that moves down from the top of the page. open() finishes the
 * current page and starts a new one with its header, and drawProduct splits a product's date grid
 * across pages when it cannot fit. All text goes through drawable, measure and ellipsize, so
 * unencodable characters print as '?' and long strings end in '…'.
 */
package com.fenbevio.terminal.net

import android.content.Context
import com.fenbevio.terminal.share.downloadShareImage
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.ByteArrayOutputStream

/**
 * SKT listesini A4 sayfalarına yerleştirip çizen yardımcı sınıf.
 */
private class SktPdfPages(
    private val doc: PDDocument,
    private val regular: PDFont,
    private val bold: PDFont,
    private val images: Map<String, PDImageXObject>,
    private val showImages: Boolean,
) {
    private val left = 36f
    /**
     * A4 is about 595.3pt wide, so text runs from 36 to about 559.3, about 523.3pt.
     */
    private val right = PDRectangle.A4.width - 36f
    private val width = right - left
    /**
     * Lowest y that any block may reach; each fit check compares against it.
     */
    private val floor = 46f

    /**
     * Stream of the current page only; open() closes it before starting the next page.
     */
    private var stream: PDPageContentStream? = null
    /**
     * PDF y grows upward, so the cursor starts near the top and each drawn block subtracts its
     * height.
     */
    private var y = 0f
    /**
     * Cursor position just below the header, which pageIsFresh measures against.
     */
    private var contentStart = 0f
    /**
     * Title of the section being drawn, so drawProduct can repeat the heading after a page break;
     * it is null outside render.
     */
    private var section: String? = null

    /**
     * Room reserved for a heading in fit checks; heading() itself uses 2+18+8 = 28pt.
     */
    private val headingHeight = 30f
    private val identitySize = 10.5f
    private val identityLine = 13.5f
    private val lineGap = 2.5f
    private val dateColumns = 5
    private val dateGapX = 4f
    private val dateBoxH = 13f
    private val dateGapY = 2f
    private val dateSize = 9f
    private val imageGap = 5f
    private val blockGap = 5f

    /** Başlıkta sağ üstte gösterilen yazdırma damgası. */
    private var printedOn = ""

    /**
     * A section with no lines gets no heading, only the 8pt drop at its end.
     */
    fun render(sections: List<SktPrintSection>, printedOn: String) {
        this.printedOn = printedOn
        open()
        sections.forEach { sec ->
            section = sec.title
            var headingDrawn = false
            sec.lines.forEachIndexed { index, line ->
                val dates = cleanDates(line)
                // Counts at most the first row of dates, so this check only asks that the heading,
                // the identity line and one date row fit. Longer lists are split later by
                // drawProduct.
                val heightNeed = textHeight(dateRows(minOf(dates.size, dateColumns)))
                val roomNeed = (if (headingDrawn) 0f else headingHeight) + heightNeed
                // Başlık dahil asgari blok sığmıyorsa yeni sayfa açılır ve başlık tekrar çizilir.
                if (y - roomNeed < floor && !pageIsFresh()) {
                    open()
                    headingDrawn = false
                }
                if (!headingDrawn) {
                    heading(sec.title)
                    headingDrawn = true
                }
                drawProduct(line, dates)
                // The gap is skipped after the last line and when it would push y to the floor.
                if (index != sec.lines.lastIndex && y - blockGap > floor) y -= blockGap
            }
            y -= 8f
        }
        section = null
    }

    /**
     * Must run before doc.save so the last page's stream is finished. A second call does nothing
     * because the stream is nulled.
     */
    fun close() {
        stream?.close()
        stream = null
    }

    private fun open() {
        stream?.close()
        val page = PDPage(PDRectangle.A4)
        doc.addPage(page)
        stream = PDPageContentStream(doc, page)
        // Starts about 34pt below the top edge of the 841.9pt page.
        y = PDRectangle.A4.height - 34f
        header()
    }

    private fun header() {
        val s = stream ?: return
        val title = "SKT Listesi"
        val titleSize = 12f
        val dateSize = 10f
        // Header colour (21, 124, 54) is the same as the heading fallback 0x157c36.
        text(s, bold, titleSize, 21, 124, 54, left, y, title)
        val stamp = drawable(regular, printedOn)
        if (stamp.isNotBlank()) {
            val w = measure(regular, dateSize, stamp)
            // The stamp is right-aligned by subtracting its measured width from the right margin.
            text(s, regular, dateSize, 55, 65, 60, right - w, y, stamp)
        }
        y -= 7f
        rule(0.8f, 21, 124, 54)
        y -= 14f
        // contentStart ends up 21pt below the header's starting y.
        contentStart = y
    }

    private fun heading(title: String) {
        val s = stream ?: return
        // The colour comes from the SktGroup whose title matches. Unknown titles use 0x157c36,
        // which shr/and split into 21, 124, 54.
        val palette = SktGroup.entries.find { it.title == title }
        val fill = palette?.color ?: 0x157c36
        val h = 18f
        y -= 2f
        val bottom = y - h
        s.setNonStrokingColor((fill shr 16) and 0xff, (fill shr 8) and 0xff, fill and 0xff)
        s.addRect(left, bottom, width, h)
        s.fill()
        text(s, bold, 11f, 255, 255, 255, left + 8f, bottom + 5f, title)
        y = bottom - 8f
    }

    /**
     * True while y is at most 36pt below contentStart, that is, when only the header and possibly
     * a heading are on the page. This stops endless page breaks for blocks that fit on no page.
     */
    private fun pageIsFresh() = y >= contentStart - headingHeight - 6f

    /**
     * Each chunk redraws the product's code and name, so continued dates appear under the identity
     * line again. The loop is capped at 80 passes.
     */
    private fun drawProduct(line: SktPrintLine, dates: List<String>) {
        var offset = 0
        var attempts = 0
        while (attempts++ < 80) {
            val remaining = dates.subList(offset, dates.size)
            val need = textHeight(dateRows(remaining.size))
            if (y - need >= floor) {
                drawChunk(line, remaining)
                return
            }
            if (!pageIsFresh()) {
                // Bu sayfaya sığmıyor; yeni sayfada tekrar denenir.
                open()
                section?.let { heading(it) }
                continue
            }
            if (remaining.isEmpty()) {
                drawChunk(line, remaining)
                return
            }
            // Example: with 60pt of room, the heights 29, 44 and 59 fit but 74 does not, so 3 rows
            // hold 15 dates. coerceAtLeast keeps the loop moving even when no row fits.
            val rowsFit = maxDateRows(y - floor).coerceAtLeast(1)
            val take = minOf(rowsFit * dateColumns, remaining.size).coerceAtLeast(1)
            drawChunk(line, remaining.subList(0, take))
            offset += take
            if (offset >= dates.size) return
            open()
            section?.let { heading(it) }
        }
    }

    private fun drawChunk(line: SktPrintLine, dates: List<String>) {
        val s = stream ?: return
        val blockH = textHeight(dateRows(dates.size))
        val top = y
        var leftText = left
        var textWidth = width
        if (showImages) {
            // The photo is a square as tall as the whole block. Text shifts right by its side plus
            // 5pt.
            val side = blockH
            drawPhoto(s, line.imageUrl, left, top - side, side)
            leftText = left + side + imageGap
            textWidth = (right - leftText).coerceAtLeast(36f)
        }
        drawIdentityLine(s, line, leftText, top, textWidth)
        // Date rows start below the identity line; each next row sits 13 + 2 = 15pt lower.
        var rowTop = top - identityLine - lineGap
        var from = 0
        while (from < dates.size) {
            val to = minOf(from + dateColumns, dates.size)
            drawDateRow(s, dates.subList(from, to), leftText, textWidth, rowTop)
            rowTop -= dateBoxH + dateGapY
            from = to
        }
        // The cursor moves by the computed block height, not by what was actually drawn.
        y = top - blockH
    }

    private fun drawIdentityLine(
        s: PDPageContentStream,
        line: SktPrintLine,
        x: Float,
        top: Float,
        max: Float,
    ) {
        val base = textBaseline(top, identityLine, identitySize)
        val code = line.code.trim()
        val name = line.name.trim()
        // Without a code, the name is shown, or "Ürün" when the name is blank too.
        if (code.isBlank()) {
            val shown = ellipsize(regular, identitySize, name.ifBlank { "Ürün" }, max)
            text(s, regular, identitySize, 23, 23, 23, x, base, shown)
            return
        }
        val gap = 5f
        val codeWidth = measure(regular, identitySize, code)
        // The name follows the code only if the code leaves room. Otherwise the code alone is
        // shortened to fit.
        if (name.isNotBlank() && codeWidth + gap < max) {
            val shownName = ellipsize(regular, identitySize, name, max - codeWidth - gap)
            text(s, regular, identitySize, 23, 23, 23, x, base, code)
            text(s, regular, identitySize, 45, 48, 46, x + codeWidth + gap, base, shownName)
        } else {
            val shown = ellipsize(regular, identitySize, code, max)
            text(s, regular, identitySize, 23, 23, 23, x, base, shown)
        }
    }

    private fun drawPhoto(s: PDPageContentStream, url: String?, x: Float, yBottom: Float, side: Float) {
        // A white square is filled first so a missing or failed image leaves an empty framed box.
        s.setNonStrokingColor(255, 255, 255)
        s.addRect(x, yBottom, side, side)
        s.fill()
        // Looks up the image with the same sktPdfImageUrl key that sktPdf used to build the map. A
        // drawImage failure is swallowed so the frame is still drawn.
        sktPdfImageUrl(url)?.let { images[it] }?.let { img ->
            runCatching { s.drawImage(img, x, yBottom, side, side) }
        }
        s.setStrokingColor(188, 194, 190)
        s.setLineWidth(0.6f)
        s.addRect(x, yBottom, side, side)
        s.stroke()
    }

    private fun drawDateRow(
        s: PDPageContentStream,
        dates: List<String>,
        textX: Float,
        textW: Float,
        rowTop: Float,
    ) {
        // Without images textW is about 523.3, so each box is (523.3 − 16) / 5 ≈ 101.5pt.
        val boxW = ((textW - dateGapX * (dateColumns - 1)) / dateColumns).coerceAtLeast(8f)
        val bottom = rowTop - dateBoxH
        val base = textBaseline(rowTop, dateBoxH, dateSize)
        s.setStrokingColor(80, 80, 80)
        s.setLineWidth(0.7f)
        dates.indices.forEach { i ->
            val bx = textX + i * (boxW + dateGapX)
            s.addRect(bx, bottom, boxW, dateBoxH)
        }
        // All boxes are outlined with a single stroke before any text is written.
        s.stroke()
        dates.forEachIndexed { i, value ->
            val bx = textX + i * (boxW + dateGapX)
            // Leaves 3pt padding on each side, then centres the shortened text in its box.
            val shown = ellipsize(regular, dateSize, value, boxW - 6f)
            val w = measure(regular, dateSize, shown)
            text(s, regular, dateSize, 20, 20, 20, bx + (boxW - w) / 2f, base, shown)
        }
    }

    /**
     * Dates are trimmed and blank entries dropped, so they never produce empty boxes.
     */
    private fun cleanDates(line: SktPrintLine): List<String> =
        line.dates.map { it.trim() }.filter { it.isNotEmpty() }

    private fun dateRows(count: Int): Int =
        if (count <= 0) 0 else (count + dateColumns - 1) / dateColumns

    private fun textHeight(rows: Int): Float =
        if (rows <= 0) identityLine else identityLine + lineGap + rows * dateBoxH + (rows - 1) * dateGapY

    private fun maxDateRows(room: Float): Int {
        // Returns 0 when not even one row fits. The loop stops at 40 rows.
        if (room < identityLine + lineGap + dateBoxH) return 0
        var rows = 0
        var usedHeight = identityLine
        while (rows < 40) {
            val gap = if (rows == 0) lineGap else dateGapY
            val next = usedHeight + gap + dateBoxH
            // Lets a row count when it fits to within 0.1pt.
            if (next > room + 0.1f) break
            rows++
            usedHeight = next
        }
        return rows
    }

    /** Metni verilen satır/kutu yüksekliğinde dikey ortalayan taban çizgisi. */
    private fun textBaseline(top: Float, boxHeight: Float, size: Float): Float {
        // Ascent and descent are fixed fractions of the font size, not metrics read from the font.
        val ascent = size * 0.92f
        val descent = size * 0.24f
        val extra = ((boxHeight - ascent - descent) / 2f).coerceAtLeast(0f)
        // Example: for a 9pt date in a 13pt box, extra is (13 − 8.28 − 2.16) / 2 = 1.28, so the
        // baseline is top − 9.56.
        return top - extra - ascent
    }

    private fun rule(w: Float, r: Int, g: Int, b: Int) {
        val s = stream ?: return
        s.setStrokingColor(r, g, b)
        s.setLineWidth(w)
        // Draws a full-width line at the current cursor without moving it.
        s.moveTo(left, y)
        s.lineTo(right, y)
        s.stroke()
    }
}

/**
 * SKT listesinin PDF'i: her grup bir bölüm, [withImages] ise satırların ürün görselleriyle.
 * Görseller indirilir; inmeyen görselin yerinde boş çerçeve kalır.
 */
fun sktPdf(context: Context, rows: List<SktRow>, printedOn: String, withImages: Boolean): ByteArray {
    // Resources are initialised only on the first call.
    if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(context.applicationContext)
    PDDocument().use { doc ->
        // pdfbox-android's own TrueType font has the Turkish letters; it has no bold face, so it serves both.
        val font = PDFBoxResourceLoader.getStream("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf").use { PDType0Font.load(doc, it) }
        val fonts = SktFonts(font, font)
        // Each image URL is downloaded once. Files that fail to download or load are dropped from
        // the map.
        val images = if (!withImages) emptyMap() else rows.mapNotNull { sktPdfImageUrl(it.imageUrl) }.distinct().mapNotNull { url ->
            downloadShareImage(context, url)?.let { file -> runCatching { url to PDImageXObject.createFromFileByContent(file, doc) }.getOrNull() }
        }.toMap()
        val pages = SktPdfPages(doc, fonts.regular, fonts.bold, images, withImages)
        pages.render(sktPrintSections(rows), printedOn)
        pages.close()
        // Saving happens only after pages.close() has finished the last stream.
        return ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}

private fun text(s: PDPageContentStream, font: PDFont, size: Float, r: Int, g: Int, b: Int, x: Float, y: Float, value: String) {
    // Each string gets its own text block. The fill colour set here stays in effect, so shapes
    // that fill set their own colour first.
    s.beginText()
    s.setFont(font, size)
    s.setNonStrokingColor(r, g, b)
    s.newLineAtOffset(x, y)
    s.showText(drawable(font, value))
    s.endText()
}

/** Yazı tipinin basamadığı harf "?" olarak basılır. */
private fun drawable(font: PDFont, raw: String): String = buildString {
    // Every character is test-encoded on each call. Whitespace of any kind prints as a plain
    // space.
    for (c in raw) append(if (c.isWhitespace()) ' ' else if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?')
}

/**
 * getStringWidth is in thousandths of the font size: 500 units at 10pt give 5pt.
 */
private fun measure(font: PDFont, size: Float, value: String): Float = font.getStringWidth(drawable(font, value)) / 1000f * size

/** [max] genişliğe sığmayan metin sonu "…" ile kısaltılır. */
private fun ellipsize(font: PDFont, size: Float, value: String, max: Float): String {
    if (measure(font, size, value) <= max) return value
    var cut = value
    // Drops one character at a time until the text plus "…" fits. If nothing fits, only "…" is
    // returned.
    while (cut.isNotEmpty() && measure(font, size, "$cut…") > max) cut = cut.dropLast(1)
    return "$cut…"
}
