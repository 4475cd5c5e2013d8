// Stand-in for the product API (https://api.shopterminal.example): product search and paging, a product
// by code, competitor (market) prices, the promotions list and the product images; the AI service's paths
// go to AiServer.
package standin

import org.json.JSONObject

class ProductServer : Server {
    /** The Fenbevio AI service under /api/v1/ai/ (AiServer.kt). */
    val ai = AiServer()

    override fun handle(req: Req): Resp {
        val page = req.param("page")?.toIntOrNull() ?: 1
        return when {
            req.path.startsWith("/api/v1/ai/") -> ai.handle(req)
            req.path.startsWith("/api/v1/images/") -> Resp.bytes(Products.image(req.path.substringAfterLast('/').substringBefore('.')), "image/png")
            req.path == "/api/v1/products" -> search(req.param("q").orEmpty()) { q ->
                Products.page(Products.search(q, req.param("passive") == "1"), page, PAGE, ::product)
            }
            req.path.startsWith("/api/v1/products/") -> Products.byCode(req.path.substringAfterLast('/'))
                ?.let { Resp.json(JSONObject().put("data", product(it)).toString()) }
                ?: Resp.json(JSONObject().put("error", "Ürün bulunamadı").toString(), 404)
            req.path == "/api/v1/competitors" -> search(req.param("q").orEmpty()) { q ->
                val hits = Products.search(q, false).filter { it.getJSONArray("markets").length() > 0 }
                Products.page(hits, page, PAGE, ::competitor).put("sourceTotal", hits.sumOf { it.getJSONArray("markets").length() })
            }
            req.path == "/api/v1/promotions" ->
                Resp.json(JSONObject().put("data", Products.page(Products.all.filter { it.has("promotion") }, page, PAGE, ::product)).toString())
            else -> Resp.json(JSONObject().put("error", "Bulunamadı").toString(), 404)
        }
    }

    private fun search(q: String, body: (String) -> JSONObject): Resp =
        if (q.trim().length < 2) Resp.json(JSONObject().put("error", "Arama en az 2 karakter olmalı").toString(), 400)
        else Resp.json(JSONObject().put("data", body(q)).toString())

    private fun product(p: JSONObject): JSONObject = JSONObject(p, arrayOf(
        "code", "name", "price", "unit", "barcodes", "shortCodes", "extraInfo", "image", "promotion", "weighing",
        "passive", "discontinued", "statusTag",
    ))

    private fun competitor(p: JSONObject): JSONObject =
        JSONObject().put("name", p.getString("name")).put("brand", p.optString("brand")).put("image", p.getString("image"))
            .put("markets", p.getJSONArray("markets"))

    companion object {
        const val PAGE = 8
    }
}
