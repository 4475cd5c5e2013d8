// Stand-in for the Arif training server (https://portal.example): the exams (data/exams.json), the wait
// before the next question may be asked (api/ask-wait), the chat (api/chat) and the images its answers
// name (img/…). A plain stand-in, not an AI: the chat answers a question with the correct option of the
// exam question that shares the most words with it (the asked exam's first), and that question's images.
// One question may be asked every COOLDOWN seconds; an earlier one is refused with 429 and the wait.
package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class Arif : Server {
    /** The exam file as published; null while it is not (a test may take it away). */
    var data: String? = seed("exams.json")
    private var lastAsk = 0L

    override fun handle(req: Req): Resp = when {
        req.path == "/data/exams.json" -> data?.let { Resp.json(it) } ?: Resp.json(JSONObject().put("error", "Bulunamadı").toString(), 404)
        req.path == "/api/ask-wait" -> Resp.json(JSONObject().put("wait", wait()).toString())
        req.path == "/api/chat" && req.method == "POST" -> chat(runCatching { JSONObject(req.text) }.getOrElse { JSONObject() })
        req.path in images() -> Resp.bytes(image(req.path), "image/png")
        else -> Resp.json(JSONObject().put("error", "Bulunamadı").toString(), 404)
    }

    @Synchronized
    private fun wait(): Int = ((lastAsk + COOLDOWN * 1000L - System.currentTimeMillis() + 999) / 1000).coerceIn(0L, COOLDOWN.toLong()).toInt()

    @Synchronized
    private fun chat(body: JSONObject): Resp {
        val message = body.optString("message").trim()
        if (message.isEmpty()) return Resp.json(JSONObject().put("error", "Soru boş olamaz.").toString(), 400)
        val wait = wait()
        if (wait > 0) return Resp.json(JSONObject().put("error", "Yeni soru için $wait sn bekleyin.").put("wait", wait).toString(), 429)
        lastAsk = System.currentTimeMillis()
        val asked = words(message)
        val activityId = if (body.isNull("activityId")) null else body.optInt("activityId")
        val best = exams().sortedByDescending { it.optInt("activityId") == activityId }.flatMap { exam ->
            questions(exam).map { q -> Triple(exam, q, words(q.optString("title")).count { it in asked }) }
        }.filter { it.third > 0 }.maxByOrNull { it.third }
            ?: return Resp.json(JSONObject().put("answer", "Bu soruya eğitimlerde bir cevap bulamadım. Eğitimdeki sözcüklerle yeniden sorun.").put("images", JSONArray()).toString())
        val (exam, q) = best
        val right = options(q).filter { it.optBoolean("isCorrect") }.joinToString(" / ") { it.optString("title") }
        return Resp.json(JSONObject()
            .put("answer", "${exam.optString("activityTitle")}: “${q.optString("title")}” sorusunun doğru cevabı: $right")
            .put("images", q.optJSONArray("images") ?: JSONArray()).toString())
    }

    private fun exams(): List<JSONObject> =
        data?.let { JSONObject(it).getJSONArray("exams") }?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
    private fun questions(exam: JSONObject) = exam.optJSONArray("questions")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
    private fun options(q: JSONObject) = q.optJSONArray("options")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    private fun images(): Set<String> = exams().flatMap(::questions).flatMap { q ->
        q.optJSONArray("images")?.let { a -> List(a.length()) { "/" + a.getString(it).trimStart('/') } }.orEmpty()
    }.toSet()

    /** Words of three letters or more, lower-cased and with Turkish letters folded. */
    private fun words(text: String): Set<String> =
        Normalizer.normalize(text.lowercase(Locale("tr", "TR")), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").replace('ı', 'i')
            .split(Regex("[^a-z0-9]+")).filter { it.length >= 3 }.toSet()

    /** A plain placeholder for a named image: one solid square whose colour follows its name. */
    private fun image(path: String): ByteArray {
        val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(Color.HSBtoRGB((path.hashCode() and 0xff) / 255f, 0.5f, 0.85f)); fillRect(0, 0, 160, 120); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        const val COOLDOWN = 30
    }
}
