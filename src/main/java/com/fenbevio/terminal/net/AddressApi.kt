/*
 * Downloads the store catalogue and the optional verified map pins over HTTP and turns both JSON
 * documents into an AddressCatalog. load drives the flow: get fetches each body, parseStores and
 * parseMaps build the models, and the companion helpers check coordinates and build the
 * Turkish-aware keys that merge district spellings. Only the stores fetch or its parsing can fail
 * the load; any problem with the map file ends in an empty map.
 */
package com.fenbevio.terminal.net

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class AddressApi(private val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()) {

    /** Mağaza kataloğu + doğrulanmış harita işaretlerini yükler. Başarısızlıkta exception. */
    fun load(): AddressCatalog {
        // A non-2xx reply or a missing body gives null, and error() then throws
        // IllegalStateException with the user-facing text; transport exceptions from get pass
        // through unchanged.
        val storesBody = get("https://stores.example/stores.json")
            ?: error("Mağazalar yüklenemedi. İnternet bağlantınızı kontrol edip sayfayı yenileyin.")
        // Harita dosyası zorunlu değil — başarısız/boşsa boş map ile devam.
        val mapsBody = runCatching { get("https://stores.example/verified-maps.json") }.getOrNull()
        return AddressCatalog(
            stores = parseStores(storesBody),
            maps = if (!mapsBody.isNullOrBlank()) runCatching { parseMaps(mapsBody) }.getOrDefault(emptyMap()) else emptyMap(),
        )
    }

    /**
     * Returns null for any non-2xx status or absent body; exceptions from execute are not caught
     * here.
     */
    private fun get(url: String): String? {
        val req = Request.Builder().url(url)
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .header("Accept", "application/json")
            .get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.string()
        }
    }

    private fun parseStores(body: String): List<AddressStore> {
        val arr = JSONArray(body)
        // İlçe isimlerini kanonikle: aynı normalize anahtara sahip ilçelerde
        // ilk görülen ismin büyük harf hali kullanılır.
        val districtCanonical = mutableMapOf<String, String>()
        val out = ArrayList<AddressStore>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val rawDistrict = obj.optString("district", "")
            val key = normalizeTr(rawDistrict)
            // The key is normalizeTr of the raw name, so 'Karşıyaka' and 'KARSIYAKA' both become
            // 'karsiyaka', and later stores reuse the tr-TR uppercase of whichever spelling came
            // first.
            val district = districtCanonical.getOrPut(key) { rawDistrict.uppercase(TR) }
            val code = obj.optString("code", "").trim()
            val name = obj.optString("name", "").trim()
            // Entries with neither code nor name are dropped; bad coordinates only become null and
            // do not reject the store.
            if (code.isBlank() && name.isBlank()) continue
            out += AddressStore(
                code = code,
                name = name,
                district = district,
                region = obj.optString("region", "").trim(),
                address = obj.optString("address", "").trim(),
                lat = finiteCoord(obj, "lat", 90.0),
                lng = finiteCoord(obj, "lng", 180.0),
            )
        }
        return out
    }

    private fun parseMaps(body: String): Map<String, VerifiedPin> {
        val root = JSONObject(body)
        val out = HashMap<String, VerifiedPin>(root.length())
        val keys = root.keys()
        while (keys.hasNext()) {
            val code = keys.next()
            // Each top-level key becomes the map key as-is; values that are not objects are
            // skipped.
            val obj = root.optJSONObject(code) ?: continue
            out[code] = VerifiedPin(
                embedUrl = obj.optString("embedUrl", "").trim(),
                placeId = obj.optString("placeId", "").trim(),
                lat = finiteCoord(obj, "lat", 90.0),
                lng = finiteCoord(obj, "lng", 180.0),
            )
        }
        return out
    }

    companion object {
        private val TR: Locale = Locale("tr", "TR")

        /**
         * Koordinat yalnızca sonlu ve mutlak değeri `limit`i aşmıyorsa döner;
         * aksi halde (ya da alan yok/null ise) `null`.
         */
        fun finiteCoord(obj: JSONObject, key: String, limit: Double): Double? {
            // optDouble turns a non-numeric value into NaN, so "abc" returns null here, as does
            // 91.5 for lat with limit 90; exactly 90.0 passes.
            if (!obj.has(key) || obj.isNull(key)) return null
            val value = obj.optDouble(key)
            if (value.isInfinite() || value.isNaN() || abs(value) > limit) return null
            return value
        }

        /**
         * tr-TR lowercasing maps 'I' to 'ı' and 'İ' to 'i', NFD splits letters like 'ş' into 's'
         * plus a mark that \p{M} strips, and the last replace folds 'ı', which has no
         * decomposition, into 'i'.
         */
        fun normalizeTr(value: String): String {
            // Önce tr-TR lowercase, sonra NFD + combining-mark ayıklama, son olarak ı→i.
            val base = value.lowercase(TR)
            val withoutMarks = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
            return withoutMarks.replace("ı", "i")
        }
    }
}
