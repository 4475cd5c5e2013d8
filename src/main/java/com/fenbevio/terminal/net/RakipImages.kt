/*
 * Finds a product image URL by posting barcodes to a price-search API. lookup caches successful
 * results per combined key and lets at most two resolutions run at once. resolve tries barcodes
 * first, then the product code. imageForBarcode keeps per-barcode hits and a five-minute negative
 * cache, and fetch performs the POST and classifies the answer. Both key kinds share the hits map,
 * kept apart by the "bc:" prefix.
 */
package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.ProductHit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Rakip ürün görseli — barkodla marketfiyati API'sinden aranır;
 * barkod yoksa ürün kodundan bulunan barkodlar denenir.
 */
object RakipImages {

    const val ENDPOINT = "https://api.marketfiyati.org.tr/api/v2/searchByIdentity"
    const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/120.0.0.0 Mobile Safari/537.36"

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
    /**
     * Limits network resolution to two concurrent callers. A caller that cannot get a permit
     * within 45 seconds gets null.
     */
    private val gate = Semaphore(2)
    private val hits = ConcurrentHashMap<String, String>()
    /** URL döndü: hit. Boş sonuç dönen barkodlar: TTL'li negatif önbellek. */
    private val misses = ConcurrentHashMap<String, Long>()

    private val products = ProductApi()

    /**
     * Separates an empty answer, which is negatively cached, from a failed request, which is not
     * cached and is retried next time.
     */
    private sealed class Fetch {
        data class Image(val url: String) : Fetch()
        data object Empty : Fetch()
        data object Failed : Fetch()
    }

    fun lookup(barcodes: List<String>, code: String, client: OkHttpClient? = null): String? {
        // Example: ["869-123 4567890", "12"] gives ["8691234567890"]. With code "A12" the key is
        // "8691234567890|A12". No usable barcodes plus a blank code gives a blank key, so the
        // result is null.
        val identities = barcodes.mapNotNull { barcodeIdentity(it) }.distinct()
        val key = (identities + code.trim()).joinToString("|")
        if (key.isBlank()) return null

        hits[key]?.let { return it }

        if (!gate.tryAcquire(45, TimeUnit.SECONDS)) return null
        return try {
            // Checked again after acquiring the permit, since another thread may have stored the
            // result while this one waited. The finally block still releases the permit on this
            // early return.
            hits[key]?.let { return it }
            // Only a non-null URL is stored, so an unresolved key is tried again on the next call.
            resolve(identities, code.trim(), client ?: http)?.also { hits[key] = it }
        } finally {
            gate.release()
        }
    }

    private fun resolve(identities: List<String>, code: String, client: OkHttpClient): String? {
        for (bc in identities.take(4)) imageForBarcode(bc, client)?.let { return it }
        // When any usable barcode exists, the product code is never tried.
        if (identities.isNotEmpty()) return null

        // Non-digits are stripped, so a code such as "AB12345678" is searched as barcode 12345678.
        barcodeIdentity(code)?.let { return imageForBarcode(it, client) }
        // A code reaching the product lookup is all digits, with fewer than 8 or more than 14 of
        // them, since other digit-only codes returned above.
        if (code.isEmpty() || !code.all { it.isDigit() }) return null

        // Any exception from ProductApi becomes null.
        val hit: ProductHit = runCatching { products.byCode(code) }.getOrNull() ?: return null
        hit.imageUrl?.trim()?.takeIf { it.contains("/api/v1/images/") || it.startsWith("https://") }
            ?.let { return it }
        hit.barcodes.mapNotNull { barcodeIdentity(it) }.distinct().take(4).forEach { bc ->
            imageForBarcode(bc, client)?.let { return it }
        }
        return null
    }

    /** Önce önbellek, sonra API. Boş sonuç (Empty) 5 dk boyunca tekrar sorulmaz. */
    private fun imageForBarcode(barcode: String, client: OkHttpClient): String? {
        val key = "bc:$barcode"
        hits[key]?.let { return it }
        // An unexpired miss returns null without a request. An expired entry stays in the map
        // until the next answer removes or replaces it.
        misses[key]?.let { until ->
            if (until > System.currentTimeMillis()) return null
        }
        return when (val fetched = fetch(barcode, client)) {
            is Fetch.Image -> {
                hits[key] = fetched.url
                misses.remove(key)
                fetched.url
            }
            is Fetch.Empty -> {
                // Bellek sızmasın: 2000 kaydı aşınca temizle
                if (misses.size > 2000) misses.clear()
                // Expiry is now plus 300,000 ms, so a miss stored at time T blocks requests until
                // T plus five minutes.
                misses[key] = System.currentTimeMillis() + 5 * 60_000L
                null
            }
            is Fetch.Failed -> null
        }
    }

    private fun fetch(barcode: String, client: OkHttpClient): Fetch {
        // The barcode is sent as the identity, together with fixed coordinates, a fixed distance
        // and an empty keyword.
        val json = JSONObject()
            .put("identity", barcode)
            .put("identityType", "barcode")
            .put("keywords", "")
            .put("latitude", 40.858)
            .put("longitude", 29.218)
            .put("distance", 40)

        val req = Request.Builder()
            .url(ENDPOINT)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("User-Agent", BROWSER_UA)
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return Fetch.Failed
                val root = JSONObject(resp.body?.string().orEmpty())
                // A response without a content array counts as empty, not failed.
                val arr = root.optJSONArray("content") ?: return Fetch.Empty
                var best: String? = null
                for (i in 0 until arr.length()) {
                    val img = arr.optJSONObject(i)?.optString("imageUrl")?.trim().orEmpty()
                    if (img.startsWith("https://")) {
                        best = img
                        break
                    }
                }
                best?.let { Fetch.Image(it) } ?: Fetch.Empty
            }
        } catch (_: Throwable) {
            Fetch.Failed
        }
    }

    private fun barcodeIdentity(raw: String): String? {
        val digits = raw.filter { it.isDigit() }
        // Example: "12-34" has 4 digits and is rejected, while "869-1234567890" passes as its 13
        // digits.
        if (digits.length !in 8..14) return null
        return digits
    }
}
