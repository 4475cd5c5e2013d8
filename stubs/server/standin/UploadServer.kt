// Stand-in for the data upload API (https://api.store-terminal.example/api/update-file): one file of a
// batch per request, with a store's upload key (stubs/data/upload-keys.json) as Bearer and X-Upload-Token;
// a gzipped body (Content-Encoding: gzip) is unpacked. It keeps what it received, for the tests to read.
package standin

import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONObject

class UploadServer : Server {
    class Received(val store: String, val batch: String, val name: String, val bytes: ByteArray)

    val received = CopyOnWriteArrayList<Received>()
    private val keys = JSONObject(seed("upload-keys.json"))

    override fun handle(req: Req): Resp {
        if (req.path != "/api/update-file" || req.method != "POST") return fail("Bulunamadı", 404)
        val key = req.header("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val store = keys.optString(key).takeIf { it.isNotEmpty() && req.header("X-Upload-Token") == key }
            ?: return fail("Geçersiz anahtar", 401)
        val name = URLDecoder.decode(req.header("X-Filename").orEmpty().replace("+", "%2B"), "UTF-8")
        val batch = req.header("X-Batch").orEmpty()
        if (name.isBlank() || batch.isBlank()) return fail("X-Filename ve X-Batch gerekli", 400)
        val bytes = if (req.header("Content-Encoding").equals("gzip", true)) GZIPInputStream(req.body.inputStream()).readBytes() else req.body
        if (bytes.isEmpty()) return fail("$name boş", 400)
        received += Received(store, batch, name, bytes)
        return Resp.json(JSONObject().put("ok", true).put("stored", true).put("name", name).put("bytes", bytes.size).toString())
    }

    private fun fail(message: String, status: Int) = Resp.json(JSONObject().put("ok", false).put("error", message).toString(), status)
}
