/*
 * Turns a store's Encore back-office data and product lookups into a ciro summary or a per-product
 * sales report. Both public methods first log in with the store's credentials. They then copy the
 * login with the store id, code and name from the returned profile, and query for today's date in
 * the Europe/Istanbul zone. pullCiro reads the dashboard totals. build checks each watched product
 * against the lookup API and the sales report. Progress is reported through onProgress, with a
 * phase tag for each step.
 */
package com.fenbevio.terminal.data

import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.ReportProduct
import com.fenbevio.terminal.model.StoreRecord
import com.fenbevio.terminal.model.StoreReport
import com.fenbevio.terminal.model.WatchCode
import com.fenbevio.terminal.net.EncoreClient
import com.fenbevio.terminal.net.EncoreParser
import com.fenbevio.terminal.net.ProductApi
import com.fenbevio.terminal.share.sharePhotoUrl

import java.io.IOException
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class StoreReportService {
    /**
     * One ProductApi instance serves every call, while each method creates its own EncoreClient
     * session.
     */
    private val api = ProductApi()

    /**
     * index is the 1-based product position and total is the list size during per-product phases;
     * login and ciro steps leave both at 0.
     */
    data class Step(val phase: String, val text: String, val index: Int = 0, val total: Int = 0)

    /**
     * Amount and customer-count fields are nullable because they come straight from EncoreParser
     * results.
     */
    data class Ciro(
        val kdvHaric: String?,
        val kdvli: String?,
        val musteri: String?,
        val dateLabel: String,
        val storeName: String,
    )

    @Throws(IOException::class)
    fun pullCiro(settings: AppSettings, store: StoreRecord, onProgress: (Step) -> Unit = {}): Ciro {
        val encore = EncoreClient()
        val login = settings.encoreFor(store)

        onProgress(Step("login", "${store.name} mağazasına Encore girişi yapılıyor"))
        val profile = encore.loginAndEnrich(login)
        onProgress(Step("login-done", "${profile.name} girişi tamam"))

        // The day comes from the Istanbul zone, so the device's zone does not change it; the same
        // date is passed as both range ends, giving a single-day dashboard.
        val today = LocalDate.now(ZoneId.of("Europe/Istanbul"))
        val dashboardDate = today.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))
        onProgress(Step("ciro", "${profile.name} cirosu okunuyor"))
        // Later Encore requests use the profile's store id, code and name rather than those in the
        // saved login.
        val enriched = login.copy(
            storeId = profile.encoreStoreId,
            storeCode = profile.storeCode,
            storeName = profile.name,
        )
        val html = encore.dashboardTop(enriched, dashboardDate, dashboardDate)
        onProgress(Step("ciro-done", "${profile.name} cirosu alındı"))

        return Ciro(
            kdvHaric = EncoreParser.parseKdvSiz(html),
            kdvli = EncoreParser.parseKdvli(html),
            musteri = EncoreParser.parseFisSayisi(html),
            dateLabel = dashboardDate,
            storeName = profile.name,
        )
    }

    fun build(
        settings: AppSettings,
        store: StoreRecord,
        items: List<WatchCode>,
        onProgress: (Step) -> Unit = {},
    ): StoreReport {
        // Throws IllegalStateException before any login or network call.
        if (items.isEmpty()) {
            error("Rapor için ürün listesine en az bir ürün ekleyin")
        }
        val encore = EncoreClient()
        val login = settings.encoreFor(store)

        onProgress(Step("login", "${store.name} mağazasına Encore girişi yapılıyor"))
        val profile = encore.loginAndEnrich(login)
        onProgress(Step("login-done", "${profile.name} girişi tamam"))
        val enriched = login.copy(
            storeId = profile.encoreStoreId,
            storeCode = profile.storeCode,
            storeName = profile.name,
        )

        val today = LocalDate.now(ZoneId.of("Europe/Istanbul"))
        // The dashed ISO date is sent to the sales query; the dotted form only labels the report.
        val isoDate = today.format(DateTimeFormatter.ISO_LOCAL_DATE)
        val reportDate = today.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))

        // After mapping, products are ordered by quantity, highest first, with ties ordered by
        // name.
        val reportProducts = items.mapIndexed { index, item ->
            val code = item.code.trim()
            val label = item.name.ifBlank { code }
            onProgress(Step("lookup", "${profile.name}: $label sorgulanıyor", index + 1, items.size))
            // Any lookup failure is swallowed, and the product then falls back to the watch-list
            // fields.
            val lookup = runCatching { api.lookup(code) }.getOrNull()
            // A blank name or the "—" placeholder counts as no name.
            val displayName = lookup?.name?.takeIf { it.isNotBlank() && it != "—" } ?: item.name.ifBlank { code }
            onProgress(Step("lookup-done", "${profile.name}: $displayName ürün bilgisi alındı", index + 1, items.size))

            onProgress(Step("sales", "${profile.name}: $displayName satış adedi sorgulanıyor", index + 1, items.size))
            // Only the first parsed sales row is used; any exception leaves sales null, so qty
            // becomes 0.0.
            val sales = runCatching {
                val html = encore.salesReport(enriched, isoDate, code)
                EncoreParser.parseProductSalesRows(html, code).firstOrNull()
            }.getOrNull()
            val salesName = sales?.optString("name").orEmpty()
            // A sales-row name replaces displayName only when displayName is just the code.
            val name = when {
                displayName != code -> displayName
                salesName.isNotBlank() -> salesName
                else -> displayName
            }
            val qty = trDouble(sales?.optString("qty")) ?: 0.0
            onProgress(Step("sales-done", "${profile.name}: $name satış sorgusu bitti", index + 1, items.size))

            // Code and barcode fall back to the typed code. Unit tries lookup, then item, then
            // sales row. An image is kept only when sharePhotoUrl accepts it.
            ReportProduct(
                code = lookup?.code?.ifBlank { code } ?: code,
                barcode = lookup?.barcodes?.firstOrNull().orEmpty().ifBlank { code },
                name = name,
                qty = qty,
                price = null,
                unit = lookup?.unit.orEmpty().ifBlank { item.unit.ifBlank { sales?.optString("unit").orEmpty() } },
                imageUrl = lookup?.imageUrl?.takeIf { sharePhotoUrl(it) != null }
                    ?: item.imageUrl?.takeIf { sharePhotoUrl(it) != null },
                promoName = lookup?.promoName ?: item.promoName,
            )
        }.sortedWith(compareByDescending<ReportProduct> { it.qty }.thenBy { it.name })

        // build leaves both ciro fields null; downloadedAt is the current Istanbul time with its
        // offset.
        return StoreReport(
            storeCode = profile.storeCode,
            storeName = profile.name,
            dateLabel = reportDate,
            ciroKdvHaric = null,
            ciroNet = null,
            salesLabel = "Bugünkü satış",
            products = reportProducts,
            downloadedAt = OffsetDateTime.now(ZoneId.of("Europe/Istanbul")).toString(),
        )
    }
}
