/*
 * Builds sample data for two share previews: a product-by-store quantity matrix and a store
 * turnover table. Matrix products come from ProductApi search hits when any qualify, else from
 * fixed seeds, and quantities come from a fixed table. Both builders stamp today's date in the
 * Istanbul zone and attach a caption from reportCaption plus a note. The turnover amounts are
 * preformatted strings, so nothing is computed from them.
 */
package com.fenbevio.terminal.share

import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.net.ProductApi
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val previewStoreNames =
    listOf(
        "ÖRNEK — Deneme Market Kadıköy (9991)",
        "ÖRNEK — Deneme Market Üsküdar (9992)",
        "ÖRNEK — Deneme Market Kartal (9993)",
        "ÖRNEK — Deneme Market Pendik (9994)",
    )

/**
 * Five rows of four values, matching the five seeds and the four store names.
 */
private val previewQty =
    arrayOf(
        doubleArrayOf(14.0, 3.0, 0.0, 6.0),
        doubleArrayOf(0.0, 12.0, 4.0, 2.0),
        doubleArrayOf(3.5, 0.0, 8.0, 1.0),
        doubleArrayOf(8.0, 5.0, 2.0, 0.0),
        doubleArrayOf(22.0, 1.0, 7.0, 4.0),
    )

/** Örnek ürün: kod ve ad. */
private data class PreviewSeed(val code: String, val name: String)

/**
 * One search per query; fetchPreviewHits takes candidates from these results in turn.
 */
private val previewQueries =
    listOf("peynir", "ekmek", "çay", "makarna", "yoğurt")

/**
 * Used by index wherever the live list is shorter than this list.
 */
private val previewSeeds =
    listOf(
        PreviewSeed("9001001", "Örnek Tam Yağlı Süt 1 L"),
        PreviewSeed("9001002", "Örnek Dilimli Beyaz Peynir 700 g"),
        PreviewSeed("9001003", "Örnek Tost Ekmeği 350 g"),
        PreviewSeed("9001004", "Örnek Yumurta 15'li"),
        PreviewSeed("9001005", "Örnek Ayçiçek Yağı 1 L"),
    )

/**
 * Ten names; buildCiroPreview reads amounts[i] for each one, so both lists must stay the same
 * length.
 */
private val ciroPreviewStores =
    listOf(
        "ÖRNEK — Sondurak / KARTAL (5003)",
        "ÖRNEK — Deneme Market Kadıköy (9991)",
        "ÖRNEK — Deneme Market Üsküdar (9992)",
        "ÖRNEK — Deneme Market Kartal (9993)",
        "ÖRNEK — Deneme Market Pendik (9994)",
        "ÖRNEK — Deneme Market Maltepe (9995)",
        "ÖRNEK — Deneme Market Ataşehir (9996)",
        "ÖRNEK — Deneme Market Bostancı (9997)",
        "ÖRNEK — Deneme Market Tuzla (9998)",
        "ÖRNEK — Deneme Market Çekmeköy (9999)",
    )

/**
 * Örnek matris önizlemesi. Encore çağrılmaz; ürünler [ProductApi] üzerinden gelebilir,
 * gelmezse örnek ürünler kullanılır (fiyat yok).
 */
fun buildMatrixPreview(api: ProductApi = ProductApi()): MatrixPreviewPack {
    // Holds zero to five hits; any search failure just yields fewer.
    val live = fetchPreviewHits(api)
    // Always five products: live hit i if present, else seed i. With 3 hits, products 0–2 are live
    // and 3–4 are seeds.
    val products =
        previewSeeds.indices.map { i ->
            val hit = live.getOrNull(i)
            if (hit != null) {
                MatrixProduct(code = hit.code, name = hit.name, imageUrl = hit.imageUrl)
            } else {
                MatrixProduct(code = previewSeeds[i].code, name = previewSeeds[i].name, imageUrl = null)
            }
        }
    // Copies each array so nothing done through the table can change previewQty for later
    // previews.
    val qty = previewQty.map { it.copyOf() }
    val date = todayLabel()
    // İlk iki ürün bağlı grup olarak gösterilir.
    val bound = if (products.size >= 2) listOf(0..1) else emptyList()
    val table =
        MatrixTable(
            previewStoreNames,
            products,
            qty,
            date,
            bound,
        )
    // The note depends on how many live hits arrived: all five, some, or none.
    val note =
        when {
            live.size >= previewSeeds.size ->
                "Örnek tablo. Ürün adları api.store.example üzerinden. Fiyat yok. Encore çağrılmaz." +
                    " İlk iki ürün bağlı; tek sütun veya tek satır, mağaza adetleri toplanır."
            live.isNotEmpty() ->
                "Örnek tablo. Bazı ürünler api.store.example üzerinden. Fiyat yok. Encore çağrılmaz." +
                    " İlk iki ürün bağlı; tek sütun veya tek satır, mağaza adetleri toplanır."
            else ->
                "Örnek tablo. Beş ürün, dört mağaza. Fiyat yok. Encore çağrılmaz." +
                    " İlk iki ürün bağlı; tek sütun veya tek satır, mağaza adetleri toplanır."
        }
    return MatrixPreviewPack(
        table,
        note,
        reportCaption("Mağaza satış raporu", previewStoreNames),
    )
}

fun buildCiroPreview(): CiroPreviewPack {
    val date = todayLabel()
    val amounts =
        listOf(
            Triple("186.420,50", "214.380,75", "842"),
            Triple("142.915,25", "164.350,10", "611"),
            Triple("98.240,00", "113.050,80", "407"),
            Triple("221.775,90", "255.040,15", "1.028"),
            Triple("167.880,40", "193.060,25", "734"),
            Triple("134.210,15", "154.340,60", "558"),
            Triple("201.445,80", "231.660,35", "916"),
            Triple("119.630,70", "137.575,20", "489"),
            Triple("88.905,35", "102.240,90", "362"),
            Triple("176.550,60", "203.030,45", "771"),
        )
    // Index i pairs each store with the matching amounts triple; a longer store list would throw
    // IndexOutOfBoundsException.
    val rows =
        ciroPreviewStores.mapIndexed { i, name ->
            val (kdv, kdvli, musteri) = amounts[i]
            CiroShareRow(
                storeName = name,
                kdvHaric = kdv,
                kdvli = kdvli,
                dateLabel = date,
                musteri = musteri,
            )
        }
    return CiroPreviewPack(
        rows = rows,
        note = "Örnek ciro tablosu. 10 mağaza. Encore çağrılmaz.",
        caption = reportCaption("Mağaza ciro raporu", rows.map { it.storeName }),
    )
}

/**
 * Uses a fixed zone so the label does not follow the device time zone.
 */
private fun todayLabel(): String =
    LocalDate.now(ZoneId.of("Europe/Istanbul"))
        .format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))

/**
 * Picks up to five distinct, named hits that have a photo, taking one per query in round-robin
 * passes.
 */
private fun fetchPreviewHits(api: ProductApi): List<ProductHit> {
    // Her sorgudan sırayla birer, fotoğraf linkli ve adı dolu aday topla.
    val byQuery =
        previewQueries.map { q ->
            runCatching { api.search(q) }.getOrNull()?.products.orEmpty()
        }
    // usedCodes keeps a product found by two queries from being picked twice.
    val picks = mutableListOf<ProductHit>()
    val usedCodes = mutableSetOf<String>()
    // Each pass only looks at results from position col onward in every query's list.
    var col = 0
    while (picks.size < previewSeeds.size) {
        var advanced = false
        for (products in byQuery) {
            if (picks.size >= previewSeeds.size) break
            // Takes the first qualifying candidate; a query with none is skipped for this pass.
            val pick =
                products
                    .drop(col)
                    .firstOrNull { c ->
                        c.code !in usedCodes &&
                            sharePhotoUrl(c.imageUrl) != null &&
                            c.name.isNotBlank() &&
                            c.name != "—"
                    } ?: continue
            usedCodes += pick.code
            // The filter already checked that sharePhotoUrl is non-null, so the stored URL is
            // always set.
            picks += pick.copy(imageUrl = sharePhotoUrl(pick.imageUrl))
            advanced = true
        }
        // Ends the loop once a whole pass adds nothing; without this, exhausted results would loop
        // forever.
        if (!advanced) break
        col++
    }
    return picks
}
