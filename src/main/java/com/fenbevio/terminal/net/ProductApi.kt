/*
 * Fetches products from a JSON HTTP server for catalog search, competitor prices, single-code
 * lookup and promotion lists, and turns the replies into page models. Each public call builds a
 * URL under the companion base, fetches it through get, treats a reply with "error" but no "data"
 * as a failure, and maps each product object through parseProduct or inline parsing. get returns
 * null only on 404. Messages raised with error() reach callers as IllegalStateException, and other
 * failures are wrapped by mapNetError. lookup chains byCode then search, and loadPromotions walks
 * promotions page by page in order.
 */
package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.CodeLine
import com.fenbevio.terminal.model.CompetitorHit
import com.fenbevio.terminal.model.CompetitorPage
import com.fenbevio.terminal.model.MarketOffer
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.model.ProductPage
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client starts from longClient() and only changes its read timeout to 30 seconds.
 */
class ProductApi(
    private val http: OkHttpClient = longClient().newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {

    /** Ana katalog araması: varsayılan olarak pasif, satıştan kalkmış ve iptal ürünler gizlenir. */
    fun search(
        query: String,
        includePassive: Boolean = false,
        page: Int = 1,
        scanned: Boolean = false,
    ): ProductPage {
        val q = query.trim()
        // error() throws IllegalStateException before any request is made, so a one-character
        // query never reaches the server; lookup relies on runCatching to turn this into null.
        if (q.length < 2 || q.length > 100) {
            error("En az 2, en fazla 100 karakter yazın.")
        }
        // Eight or more digits count as a scanned code even without the flag, e.g. "86901234"
        // sends scan=1 while "1234567" does not.
        val scan = scanned || q.matches(Regex("\\d{8,}"))
        // The page parameter is clamped to at least 1, but intent reads the raw value, so page 0
        // sends page=1 with intent=search.
        val url = "$base/api/v1/products".toHttpUrl().newBuilder()
            .addQueryParameter("q", q)
            .addQueryParameter("page", page.coerceAtLeast(1).toString())
            .addQueryParameter("intent", if (page > 1) "page" else "search")
            .apply {
                if (scan) addQueryParameter("scan", "1")
                if (includePassive) addQueryParameter("passive", "1")
            }
            .build()
        val body = get(url.toString()) ?: error("Ürün sunucusuna ulaşılamadı")
        val root = JSONObject(body)
        // An "error" key alongside "data" is ignored and the data is still parsed.
        if (root.has("error") && !root.has("data")) {
            error(root.optString("error").ifBlank { "Arama başarısız" })
        }
        // A reply without a data object yields an empty page that echoes the requested page number
        // unclamped.
        val data = root.optJSONObject("data") ?: return ProductPage(emptyList(), 0, page, 1)
        val arr = data.optJSONArray("products") ?: JSONArray()
        val items = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val item = parseProduct(o) ?: continue
                // Hidden items are dropped here, after the server has counted them, so the
                // server's total can exceed the visible rows.
                if (!includePassive && item.hiddenLikeSite()) continue
                add(item)
            }
        }
        var total = data.optInt("total", items.size)
        var totalPages = data.optInt("totalPages", 1).coerceAtLeast(1)
        var currentPage = data.optInt("page", page).coerceAtLeast(1)
        val pageSize = data.optInt("pageSize", 20).coerceAtLeast(1)

        // Sunucu tek sayfada sayfa boyutundan fazla ürün döndürdüyse
        // sayfalamayı yerel listeye göre yap.
        val products: List<ProductHit>
        // Example: 45 items, pageSize 20, totalPages 1, page 3 gives totalPages (45+19)/20 = 3,
        // from 40 and a 5-item slice with total 45. A request for page 5 is clamped to page 3.
        if (items.size > pageSize && totalPages <= 1) {
            totalPages = ((items.size + pageSize - 1) / pageSize).coerceAtLeast(1)
            currentPage = page.coerceIn(1, totalPages)
            val from = (currentPage - 1) * pageSize
            products = items.subList(from, minOf(from + pageSize, items.size))
            total = if (items.size > products.size) items.size else total
        } else {
            products = items
            // products is the whole list here, so the comparison is false and total keeps the
            // server or default value.
            total = if (items.size > products.size) items.size else total
        }
        return ProductPage(products, total, currentPage, totalPages)
    }

    fun competitors(query: String, page: Int = 1, scanned: Boolean = false): CompetitorPage {
        val q = query.trim()
        if (q.length < 2 || q.length > 100) {
            error("En az 2, en fazla 100 karakter yazın.")
        }
        // Same scan rule as search: eight or more digits set scan=1.
        val scan = scanned || q.matches(Regex("\\d{8,}"))
        val url = "$base/api/v1/competitors".toHttpUrl().newBuilder()
            .addQueryParameter("q", q)
            .addQueryParameter("page", page.coerceAtLeast(1).toString())
            .addQueryParameter("intent", if (page > 1) "page" else "search")
            .apply { if (scan) addQueryParameter("scan", "1") }
            .build()
        val body = get(url.toString()) ?: error("Rakip sorgusuna ulaşılamadı")
        val root = JSONObject(body)
        if (root.has("error") && !root.has("data")) {
            error(root.optString("error").ifBlank { "Rakip sorgusu başarısız" })
        }
        // The empty fallback also reports sourceTotal 0.
        val data = root.optJSONObject("data")
            ?: return CompetitorPage(emptyList(), 0, page, 1, 0)
        val arr = data.optJSONArray("products") ?: JSONArray()
        val products = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val markets = buildList {
                    val ma = o.optJSONArray("markets")
                    if (ma != null) {
                        for (j in 0 until ma.length()) {
                            val mo = ma.optJSONObject(j) ?: continue
                            add(
                                MarketOffer(
                                    name = mo.optString("name").ifBlank { "Market" },
                                    price = if (mo.has("price") && !mo.isNull("price")) {
                                        // The price becomes null when it is missing, JSON null, or
                                        // not finite, for example the NaN that optDouble returns
                                        // for a non-numeric string.
                                        mo.optDouble("price").takeIf { it.isFinite() }
                                    } else {
                                        null
                                    },
                                )
                            )
                        }
                    }
                }
                add(
                    CompetitorHit(
                        name = o.optString("name").ifBlank { "Ürün" },
                        brand = o.optString("brand"),
                        imageUrl = publicImage(o.optString("image")),
                        markets = markets,
                    )
                )
            }
        }
        return CompetitorPage(
            products = products,
            total = data.optInt("total", products.size),
            page = data.optInt("page", page).coerceAtLeast(1),
            totalPages = data.optInt("totalPages", 1).coerceAtLeast(1),
            sourceTotal = data.optInt("sourceTotal", data.optInt("total", products.size)),
        )
    }

    /** Tam barkod / kısa kod → tek ürün. Bulunamazsa null. */
    fun byCode(code: String): ProductHit? {
        // The code is added as a single path segment, so characters like "/" are percent-encoded
        // rather than splitting the path.
        val url = "$base/api/v1/products".toHttpUrl().newBuilder().addPathSegment(code.trim()).build().toString()
        val body = get(url) ?: return null
        val root = JSONObject(body)
        // Unlike the list calls, any "error" key returns null, even when data is present.
        if (root.has("error")) return null
        val p = root.optJSONObject("data") ?: return null
        return parseProduct(p)
    }

    /** Önce kodla arar; bulunamazsa aynı kodla metin araması yapar. */
    fun lookup(code: String): ProductHit? {
        val trimmed = code.trim()
        if (trimmed.isBlank()) return null
        // Failures from byCode other than 404 propagate. Only failures in the text-search fallback
        // are swallowed and become null.
        byCode(trimmed)?.let { return it }
        return runCatching { search(trimmed).products.firstOrNull() }.getOrNull()
    }

    private fun ProductHit.hiddenLikeSite(): Boolean {
        if (discontinued || passive) return true
        // Turkish uppercasing turns "iptal" into "İPTAL", and the replace makes it "IPTAL". The
        // regex then needs start, end, whitespace, '-', '_' or '/' on both sides: "SÜT - IPTAL"
        // matches, but "IPTALCI" does not.
        val upper = name.uppercase(Locale("tr", "TR")).replace('İ', 'I')
        return Regex("(?:^|[\\s\\-_/])IPTAL(?:[\\s\\-_/]|$)").containsMatchIn(upper)
    }

    private fun parseProduct(p: JSONObject): ProductHit? {
        val code = p.optString("code").trim()
        // Objects without a code are rejected, and every caller skips them.
        if (code.isEmpty()) return null
        val name = p.optString("name").ifBlank { "—" }
        // org.json isNull is also true for a missing key, so an absent price becomes null rather
        // than NaN.
        val price = if (p.isNull("price")) null else p.optDouble("price").takeIf { it.isFinite() }
        val barcodes = buildList {
            val ba = p.optJSONArray("barcodes")
            if (ba != null) for (i in 0 until ba.length()) add(ba.optString(i))
        }
        val shortCodes = buildList {
            val sa = p.optJSONArray("shortCodes")
            if (sa != null) for (i in 0 until sa.length()) add(sa.optString(i))
        }
        val extraInfo = buildList {
            val ea = p.optJSONArray("extraInfo")
            if (ea != null) {
                for (i in 0 until ea.length()) {
                    val o = ea.optJSONObject(i) ?: continue
                    val label = o.optString("label")
                    val v = o.optString("value")
                    if (label.isNotBlank() && v.isNotBlank()) {
                        add(CodeLine(label, v))
                    }
                }
            }
        }
        val image = publicImage(p.optString("image"))
        val promo = p.optJSONObject("promotion")
        val weighing = p.optJSONObject("weighing")
        // Weighing values are kept only if finite and positive; zero or negative weights, per-kg
        // prices and totals become null.
        fun dbl(key: String) =
            if (weighing == null || weighing.isNull(key)) null
            else weighing.optDouble(key).takeIf { it.isFinite() && it > 0 }
        return ProductHit(
            code = code,
            name = name,
            price = price,
            unit = p.optString("unit"),
            barcodes = barcodes.filter { it.isNotBlank() },
            imageUrl = image,
            promoName = promo?.optString("name")?.takeIf { it.isNotBlank() },
            promoPrice = promo?.let { if (it.isNull("price")) null else it.optDouble("price").takeIf { v -> v.isFinite() } },
            promoStart = promo?.optString("startsAt")?.takeIf { it.isNotBlank() },
            promoEnd = promo?.optString("endsAt")?.takeIf { it.isNotBlank() },
            passive = p.optBoolean("passive"),
            discontinued = p.optBoolean("discontinued"),
            weightKg = dbl("weightKg"),
            pricePerKg = dbl("pricePerKg"),
            lineTotal = dbl("total"),
            shortCodes = shortCodes.filter { it.isNotBlank() },
            extras = extraInfo,
            statusTag = p.optString("statusTag"),
        )
    }

    fun promotions(page: Int = 1): ProductPage {
        val url = "$base/api/v1/promotions".toHttpUrl().newBuilder()
            .addQueryParameter("page", page.coerceAtLeast(1).toString())
            .build()
        val body = get(url.toString()) ?: error("Promosyon listesine ulaşılamadı")
        val root = JSONObject(body)
        if (root.has("error") && !root.has("data")) {
            error(root.optString("error").ifBlank { "Promosyon listesi alınamadı" })
        }
        val data = root.optJSONObject("data") ?: return ProductPage(emptyList(), 0, page, 1)
        val arr = data.optJSONArray("products") ?: JSONArray()
        val products = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The continue inside add's argument skips objects that parseProduct rejects.
                add(parseProduct(o) ?: continue)
            }
        }
        return ProductPage(
            products = products,
            total = data.optInt("total", products.size),
            page = data.optInt("page", page).coerceAtLeast(1),
            totalPages = data.optInt("totalPages", 1).coerceAtLeast(1),
        )
    }

    /** Promosyonların tüm sayfalarını sırayla yükler; her sayfadan sonra onPage ile bildirir. */
    fun loadPromotions(
        onPage: (page: Int, totalPages: Int, products: List<ProductHit>) -> Unit,
    ): List<ProductHit> {
        val first = promotions(1)
        val items = first.products.toMutableList()
        // Each callback gets a snapshot copy, so later pages never change a list it already
        // received.
        onPage(1, first.totalPages, items.toList())
        // With totalPages 1 the range 2..1 is empty and only the first request is made. The page
        // count always comes from the first reply.
        for (page in 2..first.totalPages) {
            val next = promotions(page)
            items += next.products
            onPage(page, first.totalPages, items.toList())
        }
        // Duplicates across pages are removed by code, keeping the first occurrence. Callbacks saw
        // the lists before this step.
        return items.distinctBy(ProductHit::code)
    }

    /**
     * Only paths under /api/v1/images/ are accepted, either relative or already prefixed with
     * base. For example, "/api/v1/images/a.jpg" becomes base plus that path, and anything else
     * gives null.
     */
    private fun catalogImage(raw: String): String? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        val path = when {
            v.startsWith("/api/v1/images/") -> v
            v.startsWith("$base/api/v1/images/") -> v.removePrefix(base)
            else -> return null
        }
        return "$base$path"
    }

    private fun publicImage(raw: String): String? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        // Absolute http or https URLs are returned as given. Only other values go through
        // catalogImage.
        if (v.startsWith("https://") || v.startsWith("http://")) return v
        return catalogImage(v)
    }

    private fun get(url: String): String? {
        try {
            val req = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36 ShopTerminal/1.0",
                )
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // 404 maps to null, which is how byCode reports an unknown code.
                if (resp.code == 404) return null
                if (!resp.isSuccessful) {
                    // A non-JSON error body yields an empty message, so the failure goes to
                    // httpFailure instead.
                    val msg = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
                    if (msg.isNotBlank()) error(msg)
                    httpFailure("Ürün sorgusu", resp.code, body)
                }
                return body
            }
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            throw mapNetError("Ürün sorgusu", e)
        }
    }

    companion object {
        private const val base = "https://api.shopterminal.example"
    }
}
