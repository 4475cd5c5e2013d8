// Stand-in seed: the product catalogue (stubs/data/products.json) that the product API, SAP's live
// price and the other stand-in servers read, with the search rules they share.
package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object Products {
    private val tr = Locale("tr", "TR")

    val all: List<JSONObject> by lazy {
        val a = JSONArray(seed("products.json"))
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    fun code(p: JSONObject): String = p.getString("code")
    fun barcodes(p: JSONObject): List<String> = p.getJSONArray("barcodes").let { a -> (0 until a.length()).map(a::getString) }
    fun shortCodes(p: JSONObject): List<String> = p.getJSONArray("shortCodes").let { a -> (0 until a.length()).map(a::getString) }
    fun hidden(p: JSONObject): Boolean = p.optBoolean("passive") || p.optBoolean("discontinued")

    /** The product whose code, barcode or short code is [code] (leading zeros of a code ignored). */
    fun byCode(code: String): JSONObject? {
        val c = code.trim()
        return all.firstOrNull { p ->
            code(p) == c || code(p).trimStart('0') == c.trimStart('0').ifEmpty { c } || c in barcodes(p) || c in shortCodes(p)
        }
    }

    /** Case-folded (Turkish) name search; a code query matches by code, barcode or short code. */
    fun search(query: String, withHidden: Boolean): List<JSONObject> {
        val q = query.trim().lowercase(tr)
        return all.filter { p ->
            (withHidden || !hidden(p)) && (p.getString("name").lowercase(tr).contains(q) || byCode(query)?.let(::code) == code(p))
        }
    }

    /** A small image of the product: one solid square, its colour taken from the code. */
    fun image(code: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(Color.HSBtoRGB((code.hashCode() and 0xff) / 255f, 0.6f, 0.8f))
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** One page of a list, in the product API's paging shape. */
    fun page(items: List<JSONObject>, page: Int, size: Int, shape: (JSONObject) -> JSONObject): JSONObject {
        val pages = maxOf(1, (items.size + size - 1) / size)
        val at = page.coerceIn(1, pages)
        return JSONObject()
            .put("products", JSONArray(items.drop((at - 1) * size).take(size).map(shape)))
            .put("total", items.size).put("page", at).put("totalPages", pages).put("pageSize", size)
    }
}
