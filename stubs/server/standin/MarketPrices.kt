// Stand-in for the market-price service (https://api.marketfiyati.org.tr): the search of a product by its
// barcode, answered from the shared catalogue (stubs/data/products.json), and the product images it names.
package standin

import org.json.JSONArray
import org.json.JSONObject

class MarketPrices : Server {
    override fun handle(req: Req): Resp = when {
        req.path == "/api/v2/searchByIdentity" && req.method == "POST" -> search(JSONObject(req.text))
        req.path.startsWith("/images/") -> Resp.bytes(Products.image(req.path.substringAfterLast('/').substringBefore('.')), "image/png")
        else -> Resp.json(JSONObject().put("error", "not found").toString(), 404)
    }

    /** A barcode identity finds the catalogue product that carries that barcode; anything else finds nothing. */
    private fun search(q: JSONObject): Resp {
        val barcode = q.optString("identity").trim()
        val hit = Products.all.firstOrNull { q.optString("identityType") == "barcode" && barcode in Products.barcodes(it) }
        val content = JSONArray()
        if (hit != null) content.put(JSONObject().put("id", barcode).put("title", hit.getString("name")).put("brand", hit.optString("brand"))
            .put("imageUrl", "https://api.marketfiyati.org.tr/images/${Products.code(hit)}.png")
            .put("productDepotInfoList", hit.getJSONArray("markets")))
        return Resp.json(JSONObject().put("numberOfFound", content.length()).put("content", content).toString())
    }
}
