/*
 * Builds a store-by-product sales quantity matrix from per-store reports and renders it as a PNG
 * share image under the app cache directory. matrixTableFromReports chooses the product rows,
 * looks up each product's quantity in every report and reorders rows through boundOrder.
 * renderMatrixShareBitmap first measures the layout into a MatrixMetrics, then allocates a bitmap
 * of that size and draws the title and the table card from the same metrics. Each measure function
 * mirrors the paints, widths and gaps of its draw counterpart, so changing one without the other
 * misaligns or clips text. The two PNG entry points own the loaded photos and the rendered bitmaps
 * and recycle them in finally blocks after writing.
 */
package com.fenbevio.terminal.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.fenbevio.terminal.model.ReportProduct
import com.fenbevio.terminal.model.StoreReport
import com.fenbevio.terminal.model.WatchCode
import java.io.File
import java.io.FileOutputStream

/**
 * Rows come from the watch list when it is non-empty; otherwise they come from the first report's
 * products only, so a product that appears only in a later report gets no row.
 */
fun matrixTableFromReports(
    reports: List<StoreReport>,
    watch: List<WatchCode>,
    binds: List<List<String>> = emptyList(),
): MatrixTable {
    // One store entry per report, in report order, so quantity index i always refers to report i;
    // blank names get the placeholder label.
    val stores = reports.map { it.storeName.ifBlank { "Mağaza" } }
    val products = if (watch.isNotEmpty()) {
        watch.map { w ->
            val matched = reports.firstNotNullOfOrNull { matchProduct(it, w.code) }
            MatrixProduct(
                code = matched?.code?.ifBlank { w.code.trim() } ?: w.code.trim(),
                name = matched?.name?.ifBlank { w.name } ?: w.name,
                imageUrl = matched?.imageUrl ?: w.imageUrl,
            )
        }
    } else {
        // orEmpty() yields no rows when there are no reports or the first report has no product
        // list.
        reports.firstOrNull()?.products.orEmpty().map {
            MatrixProduct(it.code, it.name, it.imageUrl)
        }
    }
    // Each product gets an array sized to the report count. For example, with two reports and a
    // product found only in the second with qty 5, the array is [0.0, 5.0]. Lookup uses the
    // resolved code, so a watch entry matched by barcode is then looked up by the report's own
    // code.
    val qtyByProduct = products.map { product ->
        DoubleArray(reports.size) { index -> matchQty(reports[index], product.code) }
    }
    // The same index list reorders products and quantity arrays, keeping product i paired with
    // quantity row i.
    val bindOrder = boundOrder(products.map { it.code }, binds)
    return MatrixTable(
        storeNames = stores,
        products = bindOrder.indexes.map { products[it] },
        qtyByProduct = bindOrder.indexes.map { qtyByProduct[it] },
        dateLabel = reports.firstOrNull()?.dateLabel.orEmpty(),
        bindSpans = bindOrder.spans,
    )
}

/**
 * Renders one orientation, writes it to the share folder in the cache and returns the file; an
 * existing file of the same name is overwritten. Photo loading is called with network access
 * disabled.
 */
fun renderMatrixSharePng(
    context: Context,
    table: MatrixTable,
    axis: MatrixAxis,
    fileName: String,
): File {
    // Products whose image URL yields no share URL are skipped, so they get no photo entry.
    val photoUrls = table.products.mapNotNull { sharePhotoUrl(it.imageUrl) }
    val photos = loadSharePhotos(context, photoUrls, 420, false)
    var bitmap: Bitmap? = null
    try {
        bitmap = renderMatrixShareBitmap(table, axis, photos)
        // The result of mkdirs is ignored; if the folder cannot be created, opening the output
        // stream fails and the exception propagates after cleanup.
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, fileName)
        writePng(bitmap, file)
        return file
    } finally {
        // Cleanup runs on success and on failure, so the returned file is the only lasting output.
        // Photos are owned here and must not be used after return.
        bitmap?.takeIf { !it.isRecycled }?.recycle()
        // distinct() avoids revisiting a bitmap that several URLs map to, and the isRecycled check
        // skips any that are already freed.
        photos.values.distinct().forEach { if (!it.isRecycled) it.recycle() }
    }
}

/**
 * Renders both orientations from one photo map, so photos are loaded only once and are freed only
 * after both files are written. If the two names are equal, the products file overwrites the
 * stores file.
 */
fun renderMatrixSharePair(
    context: Context,
    table: MatrixTable,
    storesName: String,
    productsName: String,
    allowNetwork: Boolean = false,
): MatrixPngs {
    val photoUrls = table.products.mapNotNull { sharePhotoUrl(it.imageUrl) }
    val photos = loadSharePhotos(context, photoUrls, 420, allowNetwork)
    var storesBitmap: Bitmap? = null
    var productsBitmap: Bitmap? = null
    try {
        storesBitmap = renderMatrixShareBitmap(table, MatrixAxis.STORES_ON_TOP, photos)
        productsBitmap = renderMatrixShareBitmap(table, MatrixAxis.PRODUCTS_ON_TOP, photos)
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val storesFile = File(dir, storesName)
        val productsFile = File(dir, productsName)
        writePng(storesBitmap, storesFile)
        writePng(productsBitmap, productsFile)
        return MatrixPngs(storesFile, productsFile)
    } finally {
        storesBitmap?.takeIf { !it.isRecycled }?.recycle()
        productsBitmap?.takeIf { !it.isRecycled }?.recycle()
        photos.values.distinct().forEach { if (!it.isRecycled) it.recycle() }
    }
}

/**
 * Height is computed before drawing: y accumulates the top bar, padding, title, optional date and
 * the measured table height. Width comes entirely from metrics.width.
 */
fun renderMatrixShareBitmap(
    table: MatrixTable,
    axis: MatrixAxis,
    photos: Map<String, Bitmap>,
): Bitmap {
    // An empty or blank store list is replaced with the placeholder, so the layout always has at
    // least one store; slotAt returns 0 for any index missing from the quantity arrays.
    val stores = table.storeNames.ifEmpty { listOf("Mağaza") }.map { it.ifBlank { "Mağaza" } }
    val slots = visualSlots(table)
    val titlePaint = textPaint(52f, INK, true)
    val metaPaint = textPaint(30f, MUTED, false)
    val dateLabel = table.dateLabel.trim()
    // Title block sits below the top bar and page padding.
    var y = TOP_BAR + PAD
    // The 12, 8 and 18 gaps here must match the cursor steps in the drawing pass below, or the
    // card lands off the space reserved for it.
    y += lineHeight(titlePaint) + 12
    if (dateLabel.isNotEmpty()) y += lineHeight(metaPaint) + 8
    y += 18

    val metrics = if (axis == MatrixAxis.STORES_ON_TOP) {
        // The grand total is passed in so the total column can be widened to fit its number.
        measureStoresOnTop(stores, slots, grandTotal(table))
    } else {
        measureProductsOnTop(stores, slots, grandTotal(table))
    }
    y += metrics.tableHeight + PAD

    // The bitmap is at least 320 px tall; any extra space below the content keeps the page
    // background color.
    val output = Bitmap.createBitmap(metrics.width, y.coerceAtLeast(320), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    canvas.drawColor(PAGE)
    canvas.drawRect(0f, 0f, metrics.width.toFloat(), TOP_BAR.toFloat(), fill(GREEN))

    // The drawing cursor replays the measuring steps, starting at the same offset and adding the
    // same gaps.
    var cursor = (TOP_BAR + PAD).toFloat()
    cursor += drawLine(canvas, "Satış Raporu", PAD.toFloat(), cursor, titlePaint) + 12f
    if (dateLabel.isNotEmpty()) {
        cursor += drawLine(canvas, dateLabel, PAD.toFloat(), cursor, metaPaint) + 8f
    }
    cursor += 18f

    if (axis == MatrixAxis.STORES_ON_TOP) {
        drawStoresOnTop(canvas, stores, slots, table, photos, metrics, cursor)
    } else {
        drawProductsOnTop(canvas, stores, slots, table, photos, metrics, cursor)
    }
    return output
}

// Bound products share one column/row; their quantities are collapsed into a single slot.
private fun visualSlots(table: MatrixTable): List<VisualSlot> =
    collapseQty(
        table.products.size,
        table.qtyByProduct,
        table.bindSpans,
        maxOf(table.storeNames.size, table.qtyByProduct.maxOfOrNull { it.size } ?: 0),
    ).map { column ->
        VisualSlot(column.indexes.map { table.products[it] }, column.qty)
    }

/**
 * When there are no slots, one placeholder column with an all-zero quantity array of storeCount is
 * returned, so the products-on-top layout always has a data column. Measure and draw both call
 * this, so column counts agree.
 */
private fun shownProductSlots(slots: List<VisualSlot>, storeCount: Int): List<VisualSlot> =
    slots.ifEmpty { listOf(VisualSlot(listOf(MatrixProduct("", "Ürün", null)), DoubleArray(storeCount))) }

/**
 * The header height is the tallest store name, wrapped to at most three lines at STORE_COL minus
 * padding, plus vertical padding, and is at least 148. Each slot gives one row. Example: 3 stores
 * and a 300-wide total column give a table 520 + 1200 + 300 = 2020 wide and a bitmap 2092 wide.
 */
private fun measureStoresOnTop(stores: List<String>, slots: List<VisualSlot>, grand: Double): MatrixMetrics {
    val storePaint = textPaint(36f, INK, true)
    val textWidth = STORE_COL - CELL_X * 2f
    // The fallback applies only to an empty store list, which the caller already replaces with a
    // placeholder.
    val headHeight = ((stores.maxOfOrNull { textBlockHeight(storePaint, wrap(storePaint, it, textWidth, 3).size, 4) }
        ?: lineHeight(storePaint)) + CELL_Y * 2).coerceAtLeast(148)
    val rows = slots.map { slot ->
        if (slot.members.size >= 2) boundLeadHeight(slot.members) else singleLeadHeight(slot.members.first())
    }
    val cols = stores.map { STORE_COL }
    val totalWidth = totalColumnWidth(grand)
    val footHeight = footerHeight()
    val dataWidth = cols.sum()
    val tableWidth = PRODUCT_COL + dataWidth + totalWidth
    return MatrixMetrics(
        width = tableWidth + PAD * 2,
        tableHeight = rows.sum() + headHeight + footHeight,
        headHeight = headHeight,
        rowHeights = rows,
        footHeight = footHeight,
        lead = PRODUCT_COL,
        colWidths = cols,
        total = totalWidth,
    )
}

/**
 * This is the transposed layout: one column per shown slot (BIND_COL for bound slots, ITEM_COL
 * otherwise) and one row per store, each row at least 128 tall. Example: two single columns and
 * one bound column give 336 + 336 + 440 = 1112 of data width.
 */
private fun measureProductsOnTop(stores: List<String>, slots: List<VisualSlot>, grand: Double): MatrixMetrics {
    val storePaint = textPaint(38f, INK, true)
    val shown = shownProductSlots(slots, stores.size)
    val cols = shown.map { slot -> if (slot.members.size >= 2) BIND_COL else ITEM_COL }
    // maxOf cannot fail here because shownProductSlots never returns an empty list.
    val headHeight = shown.indices.maxOf { index ->
        val slot = shown[index]
        if (slot.members.size >= 2) boundHeadHeight(slot.members, cols[index])
        else singleHeadHeight(slot.members.first(), cols[index])
    }
    val rows = stores.map { store ->
        val lines = wrap(storePaint, store, NAME_COL - CELL_X * 2f, 3)
        (textBlockHeight(storePaint, lines.size, 4) + CELL_Y * 2).coerceAtLeast(128)
    }
    val totalWidth = totalColumnWidth(grand)
    val footHeight = footerHeight()
    val tableWidth = NAME_COL + cols.sum() + totalWidth
    return MatrixMetrics(
        width = tableWidth + PAD * 2,
        tableHeight = rows.sum() + headHeight + footHeight,
        headHeight = headHeight,
        rowHeights = rows,
        footHeight = footHeight,
        lead = NAME_COL,
        colWidths = cols,
        total = totalWidth,
    )
}

/**
 * Drawing is layered: white card, header wash, total strips, cell contents, then grid lines on
 * top. The rounded border is drawn last, after the clip is restored.
 */
private fun drawStoresOnTop(
    canvas: Canvas,
    stores: List<String>,
    slots: List<VisualSlot>,
    table: MatrixTable,
    photos: Map<String, Bitmap>,
    metrics: MatrixMetrics,
    top: Float,
) {
    val storePaint = textPaint(36f, INK, true)
    val productHeadPaint = textPaint(30f, MUTED, true)
    val namePaint = textPaint(40f, INK, true)
    val identityPaint = textPaint(26f, MUTED, false)
    val groupNamePaint = textPaint(32f, INK, true)
    val groupCodePaint = textPaint(24f, MUTED, false)

    // The card spans the bitmap width minus PAD on each side and is exactly the measured table
    // height, so the footer ends at card.bottom.
    val card = cardRect(metrics, top)
    val grand = grandTotal(table)
    val footLabelTop = card.bottom - metrics.footHeight

    clipCard(canvas, card) {
        canvas.drawRect(card, fill(Color.WHITE))
        canvas.drawRect(card.left, card.top, card.right, card.top + metrics.headHeight, fill(WASH))
        drawTotalStrips(canvas, card, metrics)

        clipCell(canvas, card.left, card.top, metrics.lead.toFloat(), metrics.headHeight.toFloat()) {
            drawCentered(canvas, listOf("Ürün"), productHeadPaint, card.left, card.top, metrics.lead.toFloat(), metrics.headHeight.toFloat(), 0)
        }
        val dataLeft = card.left + metrics.lead
        // In this layout colWidths has one entry per store, so store index i selects its column
        // width.
        stores.forEachIndexed { i, name ->
            val width = metrics.colWidths[i]
            val lines = wrap(storePaint, name, width - CELL_X * 2f, 3)
            val x = dataLeft + metrics.leftOf(i)
            clipCell(canvas, x, card.top, width.toFloat(), metrics.headHeight.toFloat()) {
                drawCentered(canvas, lines, storePaint, x, card.top, width.toFloat(), metrics.headHeight.toFloat(), 4)
            }
        }
        val totalLeft = dataLeft + metrics.dataWidth
        drawColumnTitle(canvas, "Ürün toplamı", totalLeft, card.top, metrics.total, metrics.headHeight)
        var y = card.top + metrics.headHeight
        slots.forEachIndexed { r, slot ->
            val rowHeight = metrics.rowHeights.getOrElse(r) { 140 }
            clipCell(canvas, card.left, y, metrics.lead.toFloat(), rowHeight.toFloat()) {
                if (slot.members.size >= 2) {
                    drawBoundIdentity(canvas, slot.members, photos, groupNamePaint, groupCodePaint, card.left, y, metrics.lead, rowHeight, GROUP_LEAD_PHOTO, 3)
                } else {
                    drawProductLead(canvas, slot.members.firstOrNull() ?: MatrixProduct("", "Ürün", null), photos, card.left, y, metrics.lead, rowHeight, namePaint, identityPaint)
                }
            }
            for (s in stores.indices) {
                // slotAt maps a missing store index or a non-finite value to 0, so short or
                // corrupt arrays draw as zeros.
                drawQty(canvas, slotAt(slot.qty, s), dataLeft + metrics.leftOf(s), y, metrics.colWidths[s], rowHeight)
            }
            // The row total sums the slot's collapsed quantities with non-finite values treated as
            // 0.
            drawQty(canvas, finiteSum(slot.qty), totalLeft, y, metrics.total, rowHeight)
            y += rowHeight
        }

        drawFooterLabel(canvas, "Mağaza toplamı", card.left, footLabelTop, metrics.lead, metrics.footHeight)
        for (s in stores.indices) {
            // Store totals are summed from table.qtyByProduct, not from the collapsed slot arrays.
            drawQty(canvas, storeTotal(table, s), dataLeft + metrics.leftOf(s), footLabelTop, metrics.colWidths[s], metrics.footHeight)
        }
        drawGrand(canvas, grand, totalLeft, footLabelTop, metrics.total, metrics.footHeight)
        drawGrid(canvas, card, metrics)
    }
    // Drawn outside the clip because the stroke is centered on the card edge; inside the clip its
    // outer half would be cut off.
    canvas.drawRoundRect(card, CARD_RADIUS, CARD_RADIUS, stroke(LINE, 3f))
}

/**
 * Mirrors drawStoresOnTop with the axes swapped: product slots form the header columns and stores
 * form the body rows.
 */
private fun drawProductsOnTop(
    canvas: Canvas,
    stores: List<String>,
    slots: List<VisualSlot>,
    table: MatrixTable,
    photos: Map<String, Bitmap>,
    metrics: MatrixMetrics,
    top: Float,
) {
    val headPaint = textPaint(32f, INK, true)
    val identityPaint = textPaint(26f, MUTED, true)
    val productHeadPaint = textPaint(30f, MUTED, true)
    val storePaint = textPaint(38f, INK, true)
    val groupNamePaint = textPaint(26f, INK, true)
    val groupCodePaint = textPaint(22f, MUTED, true)

    val card = cardRect(metrics, top)
    // The shown slots are recomputed with the same helper the measure pass used, so the indexes
    // line up with metrics.colWidths.
    val shown = shownProductSlots(slots, stores.size)
    val grand = grandTotal(table)
    val footLabelTop = card.bottom - metrics.footHeight

    clipCard(canvas, card) {
        canvas.drawRect(card, fill(Color.WHITE))
        canvas.drawRect(card.left, card.top, card.right, card.top + metrics.headHeight, fill(WASH))
        drawTotalStrips(canvas, card, metrics)
        clipCell(canvas, card.left, card.top, metrics.lead.toFloat(), metrics.headHeight.toFloat()) {
            drawCentered(canvas, listOf("Mağaza"), productHeadPaint, card.left, card.top, metrics.lead.toFloat(), metrics.headHeight.toFloat(), 0)
        }

        val dataLeft = card.left + metrics.lead
        shown.forEachIndexed { index, slot ->
            val x = dataLeft + metrics.leftOf(index)
            val width = metrics.colWidths[index]
            clipCell(canvas, x, card.top, width.toFloat(), metrics.headHeight.toFloat()) {
                if (slot.members.size >= 2) {
                    drawBoundIdentity(canvas, slot.members, photos, groupNamePaint, groupCodePaint, x, card.top, width, metrics.headHeight, GROUP_PHOTO, 2)
                } else {
                    drawProductHead(canvas, slot.members.first(), photos, headPaint, identityPaint, x, card.top, width, metrics.headHeight)
                }
            }
        }
        val totalLeft = dataLeft + metrics.dataWidth
        drawColumnTitle(canvas, "Mağaza toplamı", totalLeft, card.top, metrics.total, metrics.headHeight)

        var y = card.top + metrics.headHeight
        // lead equals NAME_COL here, so store names wrap at the same width measureProductsOnTop
        // used for row heights.
        val storeTextWidth = metrics.lead - CELL_X * 2f
        stores.forEachIndexed { s, store ->
            val rowHeight = metrics.rowHeights.getOrElse(s) { 128 }
            val lines = wrap(storePaint, store, storeTextWidth, 3)
            clipCell(canvas, card.left, y, metrics.lead.toFloat(), rowHeight.toFloat()) {
                drawLeft(canvas, lines, storePaint, card.left, y, rowHeight.toFloat(), 4)
            }
            shown.forEachIndexed { index, slot ->
                drawQty(canvas, slotAt(slot.qty, s), dataLeft + metrics.leftOf(index), y, metrics.colWidths[index], rowHeight)
            }
            // The store's total over all products goes in the total column of that store's row.
            drawQty(canvas, storeTotal(table, s), totalLeft, y, metrics.total, rowHeight)
            y += rowHeight
        }

        drawFooterLabel(canvas, "Ürün toplamı", card.left, footLabelTop, metrics.lead, metrics.footHeight)
        shown.forEachIndexed { index, slot ->
            drawQty(canvas, finiteSum(slot.qty), dataLeft + metrics.leftOf(index), footLabelTop, metrics.colWidths[index], metrics.footHeight)
        }
        drawGrand(canvas, grand, totalLeft, footLabelTop, metrics.total, metrics.footHeight)
        drawGrid(canvas, card, metrics)
    }
    canvas.drawRoundRect(card, CARD_RADIUS, CARD_RADIUS, stroke(LINE, 3f))
}

/**
 * Fills the total column body, the footer band left of the total column, and the bottom-right
 * grand cell, each with its own color, before any text is drawn.
 */
private fun drawTotalStrips(canvas: Canvas, card: RectF, metrics: MatrixMetrics) {
    val bodyTop = card.top + metrics.headHeight
    val footTop = card.bottom - metrics.footHeight
    val dataLeft = card.left + metrics.lead
    val totalLeft = dataLeft + metrics.dataWidth
    canvas.drawRect(totalLeft, bodyTop, totalLeft + metrics.total, footTop, fill(TOTAL_FILL))
    canvas.drawRect(card.left, footTop, totalLeft, card.bottom, fill(TOTAL_FILL))
    canvas.drawRect(totalLeft, footTop, card.right, card.bottom, fill(GRAND_FILL))
}

/**
 * The label is wrapped to at most two lines at width minus 20, then shrunk 1 px at a time while
 * any line is too wide. It stops at 18 px even if a line still overflows, and the cell clip hides
 * the excess.
 */
private fun drawColumnTitle(canvas: Canvas, label: String, left: Float, top: Float, width: Int, height: Int) {
    clipCell(canvas, left, top, width.toFloat(), height.toFloat()) {
        val paint = textPaint(30f, GREEN, true)
        var lines = wrap(paint, label, width - 20f, 2)
        // Shrink the title until every wrapped line fits the column.
        while (paint.textSize > 18f && lines.any { paint.measureText(it) > width - 20f }) {
            paint.textSize -= 1f
            lines = wrap(paint, label, width - 20f, 2)
        }
        drawCentered(canvas, lines, paint, left, top, width.toFloat(), height.toFloat(), 4)
    }
}

private fun drawFooterLabel(canvas: Canvas, label: String, left: Float, top: Float, width: Int, height: Int) {
    val paint = textPaint(32f, GREEN, true)
    // Single-line label, shrunk 1 px at a time until it fits inside the cell padding or reaches 20
    // px.
    while (paint.textSize > 20f && paint.measureText(label) > width - CELL_X * 2f) paint.textSize -= 1f
    clipCell(canvas, left, top, width.toFloat(), height.toFloat()) {
        drawLeft(canvas, listOf(label), paint, left, top, height.toFloat(), 0)
    }
}

/**
 * A PHOTO_LEFT square photo sits at the left padding and the text column starts 14 px to its
 * right. The block is the taller of photo and text, centered in the cell, and the text is centered
 * within the block. This must match singleLeadHeight.
 */
private fun drawProductLead(
    canvas: Canvas,
    product: MatrixProduct,
    photos: Map<String, Bitmap>,
    left: Float,
    top: Float,
    width: Int,
    height: Int,
    namePaint: Paint,
    identityPaint: Paint,
) {
    // With PRODUCT_COL the width is 520 - 36 - 120 - 14 = 350; the floor of 80 keeps the wrap
    // width usable in narrow cells.
    val textWidth = (width - CELL_X * 2 - PHOTO_LEFT - 14).toFloat().coerceAtLeast(80f)
    // The name falls back to the code and then to the placeholder, so the cell never shows an
    // empty title.
    val nameLines = wrap(namePaint, product.name.ifBlank { product.code.ifBlank { "Ürün" } }, textWidth, 2)
    val codeText = product.code.ifBlank { "—" }
    val textHeight = textBlockHeight(namePaint, nameLines.size, 4) + 8 + lineHeight(identityPaint)
    val block = maxOf(PHOTO_LEFT, textHeight)
    val blockTop = top + (height - block) / 2f
    // A null share URL or a URL missing from the photo map passes a null bitmap to drawSharePhoto.
    drawSharePhoto(canvas, sharePhotoUrl(product.imageUrl)?.let(photos::get), left + CELL_X, blockTop, PHOTO_LEFT)
    var y = blockTop + (block - textHeight) / 2f
    val textLeft = left + CELL_X + PHOTO_LEFT + 14f
    nameLines.forEach { line ->
        drawLine(canvas, line, textLeft, y, namePaint)
        y += lineHeight(namePaint) + 4
    }
    y += 4f
    drawLine(canvas, ellipsize(identityPaint, codeText, textWidth), textLeft, y, identityPaint)
}

/**
 * Stacks a horizontally centered PHOTO_TOP photo, up to two centered name lines and the code line,
 * then centers the stack vertically. The stack height must match singleHeadHeight minus its
 * vertical padding.
 */
private fun drawProductHead(
    canvas: Canvas,
    product: MatrixProduct,
    photos: Map<String, Bitmap>,
    namePaint: Paint,
    codePaint: Paint,
    left: Float,
    top: Float,
    width: Int,
    height: Int,
) {
    val photoPx = PHOTO_TOP
    val maxTextWidth = (width - CELL_X * 2f)
    val photoX = left + (width - photoPx) / 2f
    val title = headerTitle(product)
    val nameLines = wrap(namePaint, title, maxTextWidth, 2)
    val code = ellipsize(codePaint, product.code.ifBlank { "—" }, maxTextWidth)
    // Photo is followed by a 10px gap before the name lines.
    val totalHeight = textBlockHeight(namePaint, nameLines.size, 3) + photoPx + 10 + 6 + lineHeight(codePaint)
    // Trace for n name lines: the loop adds line height + 3 after each line and then 3 more,
    // giving n*lh + (n-1)*3 + 6, which matches textBlockHeight with gap 3 plus the 6 in
    // totalHeight.
    var y = top + (height - totalHeight) / 2f
    drawSharePhoto(canvas, sharePhotoUrl(product.imageUrl)?.let(photos::get), photoX, y, photoPx)
    y += photoPx + 10
    nameLines.forEach { line ->
        val x = left + (width - namePaint.measureText(line)) / 2f
        drawLine(canvas, line, x, y, namePaint)
        y += lineHeight(namePaint) + 3
    }
    y += 3f
    val codeX = left + (width - codePaint.measureText(code)) / 2f
    drawLine(canvas, code, codeX, y, codePaint)
}

/**
 * Quantities start at 68 px and shrink 2 px at a time, to no less than 40 px, until they fit
 * within width minus 16. Zero or negative values are drawn in ORANGE.
 */
private fun drawQty(canvas: Canvas, qty: Double, left: Float, top: Float, width: Int, height: Int) {
    val text = salesQtyText(qty)
    val paint = textPaint(68f, if (qty <= 0.0) ORANGE else INK, true)
    while (paint.textSize > 40f && paint.measureText(text) > width - 16) paint.textSize -= 2f
    clipCell(canvas, left, top, width.toFloat(), height.toFloat()) {
        drawCentered(canvas, listOf(text), paint, left, top, width.toFloat(), height.toFloat(), 0)
    }
}

/**
 * Two centered lines, the fixed label above the value, separated by 8 px. Both shrink to fit the
 * width, to minimums of 18 and 34 px.
 */
private fun drawGrand(canvas: Canvas, grand: Double, left: Float, top: Float, width: Int, height: Int) {
    clipCell(canvas, left, top, width.toFloat(), height.toFloat()) {
        val labelPaint = textPaint(28f, GRAND_INK, true)
        while (labelPaint.textSize > 18f && labelPaint.measureText("Genel toplam") > width - 16f) labelPaint.textSize -= 1f
        val value = salesQtyText(grand)
        val qtyPaint = textPaint(56f, if (grand <= 0.0) ORANGE else INK, true)
        while (qtyPaint.textSize > 34f && qtyPaint.measureText(value) > width - 16f) qtyPaint.textSize -= 2f
        // The block uses the shrunk sizes, so it can be shorter than what grandBlockHeight
        // reserved, and it stays centered.
        val block = lineHeight(labelPaint) + 8 + lineHeight(qtyPaint)
        var y = top + (height - block) / 2f
        drawLine(canvas, "Genel toplam", left + (width - labelPaint.measureText("Genel toplam")) / 2f, y, labelPaint)
        y += lineHeight(labelPaint) + 8
        drawLine(canvas, value, left + (width - qtyPaint.measureText(value)) / 2f, y, qtyPaint)
    }
}

/**
 * Draws a 4 px rule just above the header bottom and a 4 px band centered on the footer top.
 * Vertical lines run at the lead edge and after every column, the last one bounding the total
 * column.
 */
private fun drawGrid(canvas: Canvas, card: RectF, metrics: MatrixMetrics) {
    val grid = stroke(LINE, 2f)
    val rule = fill(RULE)
    val headBottom = card.top + metrics.headHeight
    canvas.drawRect(card.left, headBottom - 4f, card.right, headBottom, rule)
    val footTop = card.bottom - metrics.footHeight
    canvas.drawRect(card.left, footTop - 2f, card.right, footTop + 2f, rule)
    var x = card.left + metrics.lead
    canvas.drawLine(x, card.top, x, card.bottom, grid)
    metrics.colWidths.forEach {
        x += it
        canvas.drawLine(x, card.top, x, card.bottom, grid)
    }
    var y = card.top + metrics.headHeight
    // dropLast(1) skips the last body row's bottom edge, because the footer rule already covers
    // it.
    metrics.rowHeights.dropLast(1).forEach {
        y += it
        canvas.drawLine(card.left, y, card.right, y, grid)
    }
}

/**
 * Mirrors drawProductLead at PRODUCT_COL width using the same 40/26 px paints, and adds CELL_Y
 * above and below.
 */
private fun singleLeadHeight(product: MatrixProduct): Int {
    val namePaint = textPaint(40f, INK, true)
    val identityPaint = textPaint(26f, MUTED, false)
    val textWidth = PRODUCT_COL - CELL_X * 2f - PHOTO_LEFT - 14f
    val lines = wrap(namePaint, product.name.ifBlank { product.code.ifBlank { "Ürün" } }, textWidth, 2)
    val textHeight = textBlockHeight(namePaint, lines.size, 4) + 8 + lineHeight(identityPaint)
    return maxOf(PHOTO_LEFT, textHeight) + CELL_Y * 2
}

/**
 * Mirrors drawProductHead with the same paints drawProductsOnTop passes (32 px name, 26 px code)
 * plus vertical cell padding.
 */
private fun singleHeadHeight(product: MatrixProduct, width: Int): Int {
    val namePaint = textPaint(32f, INK, true)
    val codePaint = textPaint(26f, MUTED, true)
    val lines = wrap(namePaint, headerTitle(product), width - CELL_X * 2f, 2)
    return textBlockHeight(namePaint, lines.size, 3) + PHOTO_TOP + 10 + 6 + lineHeight(codePaint) + CELL_Y * 2
}

/**
 * The 32/24 px paints, GROUP_LEAD_PHOTO and a line gap of 3 match what drawStoresOnTop passes to
 * drawBoundIdentity.
 */
private fun boundLeadHeight(members: List<MatrixProduct>): Int {
    val namePaint = textPaint(32f, INK, true)
    val identityPaint = textPaint(24f, MUTED, false)
    return boundIdentityHeight(members, namePaint, identityPaint, PRODUCT_COL, GROUP_LEAD_PHOTO, 3)
}

/**
 * The 26/22 px paints, GROUP_PHOTO and a line gap of 2 match the header call in drawProductsOnTop.
 */
private fun boundHeadHeight(members: List<MatrixProduct>, width: Int): Int {
    val namePaint = textPaint(26f, INK, true)
    val codePaint = textPaint(22f, MUTED, true)
    return boundIdentityHeight(members, namePaint, codePaint, width, GROUP_PHOTO, 2)
}

private fun boundIdentityHeight(
    members: List<MatrixProduct>,
    namePaint: Paint,
    identityPaint: Paint,
    width: Int,
    photoPx: Int,
    lineGap: Int,
): Int {
    // This is the same text-width formula drawBoundIdentity uses; at PRODUCT_COL with an 84 px
    // photo it is 520 - 36 - 84 - 12 = 388.
    val textWidth = (width - CELL_X * 2 - photoPx - 12).toFloat().coerceAtLeast(80f)
    return boundStackHeight(boundIdentityLines(members, namePaint, identityPaint, textWidth, photoPx, lineGap)) + CELL_Y * 2
}

/**
 * Builds one entry per member: up to two wrapped name lines, the code (dash if blank), and a block
 * height equal to the larger of the photo and the text.
 */
private fun boundIdentityLines(
    members: List<MatrixProduct>,
    namePaint: Paint,
    identityPaint: Paint,
    textWidth: Float,
    photoPx: Int,
    lineGap: Int,
): List<IdentityLine> = members.map { product ->
    val lines = wrap(namePaint, product.name.ifBlank { product.code.ifBlank { "Ürün" } }, textWidth, 2)
    val textHeight = textBlockHeight(namePaint, lines.size, lineGap) + 6 + lineHeight(identityPaint)
    IdentityLine(lines, product.code.ifBlank { "—" }, maxOf(photoPx, textHeight))
}

/**
 * Blocks are joined by GROUP_GAP between members; an empty list gives 0 and one member adds no
 * gap.
 */
private fun boundStackHeight(lines: List<IdentityLine>): Int =
    lines.sumOf { it.block } + (lines.size - 1).coerceAtLeast(0) * GROUP_GAP

/**
 * Stacks the members vertically, with the whole stack centered in the cell. Within each member's
 * block, the photo and the text are each centered vertically.
 */
private fun drawBoundIdentity(
    canvas: Canvas,
    members: List<MatrixProduct>,
    photos: Map<String, Bitmap>,
    namePaint: Paint,
    identityPaint: Paint,
    left: Float,
    top: Float,
    width: Int,
    height: Int,
    photoPx: Int,
    lineGap: Int,
) {
    val textWidth = (width - CELL_X * 2 - photoPx - 12).toFloat().coerceAtLeast(80f)
    val lines = boundIdentityLines(members, namePaint, identityPaint, textWidth, photoPx, lineGap)
    var y = top + (height - boundStackHeight(lines)) / 2f
    val photoLeft = left + CELL_X
    val textLeft = photoLeft + photoPx + 12f
    lines.forEachIndexed { i, row ->
        val product = members[i]
        val photoTop = y + (row.block - photoPx) / 2f
        drawSharePhoto(canvas, sharePhotoUrl(product.imageUrl)?.let(photos::get), photoLeft, photoTop, photoPx)
        val textH = textBlockHeight(namePaint, row.lines.size, lineGap) + 6 + lineHeight(identityPaint)
        var textY = y + (row.block - textH) / 2f
        row.lines.forEachIndexed { j, line ->
            drawLine(canvas, line, textLeft, textY, namePaint)
            textY += lineHeight(namePaint)
            // The line gap is added only between name lines, matching textBlockHeight, so the
            // drawn text fills the measured height.
            if (j < row.lines.lastIndex) textY += lineGap
        }
        textY += 6f
        drawLine(canvas, ellipsize(identityPaint, row.code, textWidth), textLeft, textY, identityPaint)
        // The gap is skipped after the last member, as in boundStackHeight.
        y += row.block + if (i < lines.lastIndex) GROUP_GAP else 0
    }
}

/**
 * Example: slotAt([3.0, NaN], 1) and slotAt([3.0], 5) both return 0.0.
 */
private fun slotAt(qty: DoubleArray, store: Int): Double = if (store in qty.indices) qty[store].let { if (it.isFinite()) it else 0.0 } else 0.0
private fun finiteSum(qty: DoubleArray): Double = qty.sumOf { if (it.isFinite()) it else 0.0 }
/**
 * Horizontally the card is inset by PAD on each side; its top comes from the caller and its height
 * is metrics.tableHeight.
 */
private fun cardRect(metrics: MatrixMetrics, top: Float): RectF =
    RectF(PAD.toFloat(), top, (metrics.width - PAD).toFloat(), top + metrics.tableHeight)

/**
 * The rounded clip applies only while draw runs; the border drawn after restore is not clipped.
 */
private fun clipCard(canvas: Canvas, card: RectF, draw: () -> Unit) {
    val path = Path().apply { addRoundRect(card, CARD_RADIUS, CARD_RADIUS, Path.Direction.CW) }
    canvas.save()
    canvas.clipPath(path)
    draw()
    canvas.restore()
}

/**
 * Limits one cell's drawing to its rectangle, so long text or oversized photos cannot spill into
 * neighbouring cells.
 */
private fun clipCell(canvas: Canvas, left: Float, top: Float, width: Float, height: Float, draw: () -> Unit) {
    canvas.save()
    canvas.clipRect(left, top, left + width, top + height)
    draw()
    canvas.restore()
}

/**
 * Lines start at left + CELL_X and the block is vertically centered; an empty list draws nothing.
 */
private fun drawLeft(canvas: Canvas, lines: List<String>, paint: Paint, left: Float, top: Float, height: Float, gap: Int) {
    if (lines.isEmpty()) return
    var y = top + (height - textBlockHeight(paint, lines.size, gap)) / 2f
    for (line in lines) {
        drawLine(canvas, line, left + CELL_X, y, paint)
        y += lineHeight(paint) + gap
    }
}

/**
 * Each line is centered on its own measured width, and the whole block is vertically centered in
 * the cell.
 */
private fun drawCentered(
    canvas: Canvas,
    lines: List<String>,
    paint: Paint,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    gap: Int,
) {
    if (lines.isEmpty()) return
    var y = top + (height - textBlockHeight(paint, lines.size, gap)) / 2f
    for (line in lines) {
        drawLine(canvas, line, left + (width - paint.measureText(line)) / 2f, y, paint)
        y += lineHeight(paint) + gap
    }
}

/**
 * Example: 3 lines of height 40 with gap 4 give 3*40 + 2*4 = 128; zero or negative counts give 0.
 */
private fun textBlockHeight(paint: Paint, count: Int, gap: Int): Int =
    if (count <= 0) 0 else count * lineHeight(paint) + (count - 1).coerceAtLeast(0) * gap

/**
 * Reserves room for drawGrand's label, its 8 px gap and the value at their largest sizes, plus
 * vertical padding.
 */
private fun grandBlockHeight(): Int {
    val labelPaint = textPaint(28f, GRAND_INK, true)
    val qtyPaint = textPaint(56f, INK, true)
    return lineHeight(labelPaint) + CELL_Y * 2 + 8 + lineHeight(qtyPaint)
}

/**
 * The footer is at least 148 px tall, the same minimum as the stores-on-top header.
 */
private fun footerHeight(): Int = grandBlockHeight().coerceAtLeast(148)

/**
 * The width fits the widest of the three column titles at 30 px and the grand total at 56 px, plus
 * padding, clamped to 300..460. Row values start at 68 px and rely on drawQty shrinking them to
 * fit.
 */
private fun totalColumnWidth(grand: Double): Int {
    val titlePaint = textPaint(30f, GREEN, true)
    val qtyPaint = textPaint(56f, INK, true)
    val widest = maxOf(
        titlePaint.measureText("Genel toplam"),
        titlePaint.measureText("Mağaza toplamı"),
        titlePaint.measureText("Ürün toplamı"),
        qtyPaint.measureText(salesQtyText(grand)),
    )
    return (widest + CELL_X * 2f).toInt().coerceIn(300, 460)
}

/**
 * An index outside a row, or a non-finite value, contributes 0, so ragged arrays are tolerated.
 */
private fun storeTotal(table: MatrixTable, store: Int): Double =
    table.qtyByProduct.sumOf { row -> if (store in row.indices && row[store].isFinite()) row[store] else 0.0 }

/**
 * The grand total counts every finite quantity in the table.
 */
private fun grandTotal(table: MatrixTable): Double =
    table.qtyByProduct.sumOf { row -> row.sumOf { if (it.isFinite()) it else 0.0 } }

/**
 * Unlike the lead cell, the header title does not fall back to the code.
 */
private fun headerTitle(product: MatrixProduct): String = product.name.ifBlank { "Ürün" }

// Matches by product code or barcode, ignoring surrounding whitespace.
private fun matchProduct(report: StoreReport, code: String): ReportProduct? {
    // Trimming both sides means codes that differ only by surrounding spaces still match.
    val target = code.trim()
    // A blank code never matches; otherwise it could equal a product's blank code or barcode.
    if (target.isEmpty()) return null
    // With duplicate matches in one report, the first product in list order wins.
    return report.products.firstOrNull { it.code.trim() == target || it.barcode.trim() == target }
}

/**
 * A missing product or a non-finite quantity counts as 0.
 */
private fun matchQty(report: StoreReport, code: String): Double =
    matchProduct(report, code)?.qty?.takeIf { it.isFinite() } ?: 0.0

/**
 * PNG is lossless, so the quality argument of 100 has no effect. A false compress result throws,
 * and use closes the stream either way.
 */
private fun writePng(bitmap: Bitmap, file: File) {
    FileOutputStream(file).use { out ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "Paylaşım görseli yazılamadı" }
    }
}

/**
 * Horizontal cell padding; most widths subtract it twice.
 */
private const val CELL_X = 18
private const val CELL_Y = 16
/**
 * Height of the band drawn across the top of the bitmap.
 */
private const val TOP_BAR = 18
private const val GROUP_GAP = 14
/**
 * Photo sizes for bound members: GROUP_PHOTO in header cells, GROUP_LEAD_PHOTO in lead cells.
 */
private const val GROUP_PHOTO = 72
private const val GROUP_LEAD_PHOTO = 84
private const val PHOTO_LEFT = 120
private const val PHOTO_TOP = 108
/**
 * Fixed column widths: PRODUCT_COL and NAME_COL are the lead columns, STORE_COL, BIND_COL and
 * ITEM_COL are data columns.
 */
private const val PRODUCT_COL = 520
private const val STORE_COL = 400
private const val BIND_COL = 440
private const val ITEM_COL = 336
private const val NAME_COL = 470
private const val CARD_RADIUS = 28f
/**
 * Page margin, applied on both sides of the width and at the top and bottom of the height.
 */
private const val PAD = 36

private val PAGE = Color.parseColor("#F3F5F8")
private val INK = Color.parseColor("#172B20")
private val MUTED = Color.parseColor("#64748B")
private val GREEN = Color.parseColor("#157C36")
private val ORANGE = Color.parseColor("#B6490D")
private val WASH = Color.parseColor("#ECF7F0")
private val TOTAL_FILL = Color.parseColor("#D7F0E3")
private val GRAND_FILL = Color.parseColor("#8FCBAA")
private val GRAND_INK = Color.parseColor("#115D29")
private val LINE = Color.parseColor("#DFE7E1")
/**
 * The header and footer rules share the top bar's color.
 */
private val RULE = GREEN
