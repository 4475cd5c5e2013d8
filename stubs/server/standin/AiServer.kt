// Stand-in for the Fenbevio AI research service (https://api.shopterminal.example/api/v1/ai/…), reached
// through ProductServer. A plain stand-in, not an AI: it answers from the stand-in's own catalogue
// (Products.kt). A code, barcode or short code in the question finds its product; otherwise the
// products whose names hold the most of its words. Photos are taken but not read. Every answer uses one
// of the day's LIMIT research rights, which renew at midnight (Istanbul).
package standin

import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class AiServer {
    private val tr = Locale("tr", "TR")
    private val zone = ZoneId.of("Europe/Istanbul")
    private var day = LocalDate.now(zone)

    /** Research rights used today. */
    var used = 0

    fun handle(req: Req): Resp = when (req.path) {
        "/api/v1/ai/badge" -> Resp.json(JSONObject().put("data", JSONObject().put("badge", BADGE)).toString())
        "/api/v1/ai/quota" -> Resp.json(JSONObject().put("data", quota()).toString())
        "/api/v1/ai/research" -> if (req.method == "POST") research(JSONObject(req.text), "https://${req.host}") else error("POST bekleniyor", 405)
        else -> error("Bulunamadı", 404)
    }

    @Synchronized
    private fun quota(): JSONObject {
        val today = LocalDate.now(zone)
        if (today != day) { day = today; used = 0 }
        return JSONObject().put("remaining", maxOf(0, LIMIT - used)).put("limit", LIMIT)
            .put("resetsAt", today.plusDays(1).atStartOfDay(zone).toInstant().toString())
    }

    private fun error(message: String, status: Int) = Resp.json(JSONObject().put("error", message).toString(), status)

    private fun research(ask: JSONObject, base: String): Resp {
        if (quota().getInt("remaining") == 0) return Resp.json(JSONObject().put("error", "Günlük araştırma hakkınız doldu.").put("quota", quota()).toString(), 429)
        val prompt = ask.optString("prompt").trim()
        if (prompt.isEmpty()) return Resp.json(JSONObject().put("error", "Fotoğraftan ürün tanınamadı. Barkod, ürün kodu veya ürün adı yazın.").put("quota", quota()).toString(), 422)
        val shown = Products.all.filter { ask.optBoolean("includePassive") || !Products.hidden(it) }
        val words = prompt.lowercase(tr).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }
        val coded = words.filter { w -> w.all(Char::isDigit) }.firstNotNullOfOrNull { w -> Products.byCode(w)?.takeIf { it in shown }?.let { it to w } }
        val hits: List<Pair<JSONObject, List<String>>> = if (coded != null) {
            listOf(coded.first to listOf("Kod veya barkod: ${coded.second}"))
        } else {
            val scored = shown.map { p -> p to words.filter { p.getString("name").lowercase(tr).contains(it) } }.filter { it.second.isNotEmpty() }
            val best = scored.maxOfOrNull { it.second.size } ?: 0
            scored.filter { it.second.size == best }.take(5).map { (p, w) -> p to w.map { "Adında geçiyor: $it" } }
        }
        synchronized(this) { used++ }
        val products = hits.map { (p, evidence) ->
            JSONObject(p, arrayOf("code", "name", "price", "unit", "barcodes", "passive", "discontinued", "statusTag"))
                .put("imageUrl", p.optString("image").ifEmpty { null }?.let { base + it }).put("evidence", JSONArray(evidence))
                .put("sizeMismatch", false).put("packMismatch", false)
                .put("catalogUrl", "$base/api/v1/products/${p.getString("code")}")
        }
        val rivals = hits.flatMap { (p, _) ->
            val m = p.getJSONArray("markets")
            (0 until m.length()).map { i -> JSONObject().put("name", m.getJSONObject(i).getString("name")).put("extra", "${p.getString("name")} · ${price(m.getJSONObject(i).getDouble("price"))}") }
        }
        val answer = hits.firstOrNull()?.first?.let { p ->
            val promo = p.optJSONObject("promotion")?.let { " ${it.getString("name")} kampanyasında ${price(it.getDouble("price"))}." }.orEmpty()
            "${hits.size} ürün bulundu. ${p.getString("name")} (${p.getString("code")}): ${price(p.getDouble("price"))}.$promo"
        } ?: "“$prompt” için katalogda eşleşen ürün bulunamadı."
        val reply = JSONObject()
            .put("answer", answer)
            .put("matchType", if (coded != null) "code" else if (hits.isEmpty()) "none" else "name")
            .put("conflictingPhotos", false)
            .put("products", JSONArray(products))
            .put("express", JSONArray())
            .put("rivals", JSONArray(rivals))
            .put("images", JSONArray(products.filter { it.has("imageUrl") }.map { JSONObject().put("url", it.getString("imageUrl")).put("title", it.getString("name")).put("sourceUrl", it.getString("catalogUrl")) }))
            .put("sources", JSONArray(listOf(JSONObject().put("index", 1).put("title", "Fenbevio ürün kataloğu").put("url", "$base/api/v1/products"))))
        return Resp.json(JSONObject().put("data", reply).put("quota", quota()).toString())
    }

    private fun price(v: Double) = String.format(tr, "%.2f TL", v)

    companion object {
        const val LIMIT = 10
        const val BADGE = "BETA"
    }
}
