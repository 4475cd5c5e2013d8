/*
 * Fetches the exam list, the server's wait time and single chat answers over HTTP through one
 * shared OkHttpClient, and turns the JSON bodies into ArifExam lists, an Int and ArifChat values.
 * loadExams passes the body from the private get helper through parseExam for each array entry,
 * then through the companion filter keepExam, which matches titles with fold so Turkish letters
 * and case do not matter. chat builds its own POST instead of using get, and rewrites image paths
 * through absolute. Every call runs synchronously through execute, so it blocks the calling thread
 * for up to the read timeout.
 */
package com.fenbevio.terminal.net

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sunucunun genel veri (sorular), bekleme süresi ve sohbet uç noktalarına erişim.
 */
class ArifApi(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
) {

    /** data/exams.json → ayrıştırılır, yalnız sorusu olan ve elenmeyen sınavlar kalır. */
    fun loadExams(): List<ArifExam> {
        // A failed HTTP status (get returns null) and an unparsable body both throw
        // IllegalStateException with the same message, but a body with no "exams" array yields an
        // empty list instead.
        val body = get("$ORIGIN/data/exams.json") ?: error("Sorular yüklenemedi.")
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            error("Sorular yüklenemedi.")
        }
        val arr = json.optJSONArray("exams") ?: return emptyList()
        // The capacity is the raw entry count; entries that are not objects, or that keepExam
        // rejects, are skipped, so the list can be shorter.
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let(::parseExam)
                    ?.takeIf { keepExam(it) }
                    ?.let(::add)
            }
        }
    }

    /** Sunucunun bildirdiği bekleme süresi; okunamazsa 0. */
    fun askWait(): Int {
        val body = get("$ORIGIN/api/ask-wait") ?: return 0
        // A failed request or a malformed body reads as 0, and a negative "wait" is clamped, so -5
        // becomes 0.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return 0
        return json.optInt("wait", 0).coerceAtLeast(0)
    }

    /**
     * Arif'e tek soru (/api/chat). Yanıt gövdesindeki answer, error, wait ve
     * images alanları okunur; görsel yolları tam URL'ye çevrilir.
     */
    fun chat(message: String, activityId: Int?): ArifChat {
        // The message is trimmed and then cut to its first 800 characters; activityId is always
        // sent, as JSON null when absent, so the key is present either way.
        val payload = JSONObject().put("message", message.trim().take(800))
        if (activityId != null) {
            payload.put("activityId", activityId)
        } else {
            payload.put("activityId", JSONObject.NULL)
        }
        val req = Request.Builder().url("$ORIGIN/api/chat")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // Unlike get, this reads the body for any HTTP status and keeps the code in ArifChat for
        // the caller to judge; network failures from execute propagate as exceptions.
        return http.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            val json = runCatching { JSONObject(text) }.getOrNull()
            val images = ArrayList<String>()
            val arr = json?.optJSONArray("images")
            if (arr != null) for (i in 0 until arr.length()) {
                val src = arr.optString(i).trim()
                if (src.isNotBlank()) images.add(absolute(src))
            }
            // The has and isNull checks make a missing or JSON-null key give null, just as a blank
            // value does; error below follows the same rule.
            val answer = json?.let { j ->
                j.optString("answer").trim()
                    .takeIf { j.has("answer") && !j.isNull("answer") && it.isNotBlank() }
            }
            val errorText = json?.let { j ->
                j.optString("error").trim()
                    .takeIf { j.has("error") && !j.isNull("error") && it.isNotBlank() }
            }
            // Unlike askWait, this value is not clamped, and it stays null when the key is missing
            // or null.
            val wait = if (json != null && json.has("wait") && !json.isNull("wait")) json.optInt("wait") else null
            ArifChat(resp.code, answer, errorText, wait, images)
        }
    }

    /**
     * Returns null for any non-2xx status; the no-cache headers ask intermediaries for a fresh
     * copy of the data.
     */
    private fun get(url: String): String? {
        val req = Request.Builder().url(url)
            .header("Cache-Control", "no-cache").header("Pragma", "no-cache")
            .header("Accept", "application/json").get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.string()
        }
    }

    /**
     * Questions and options with blank titles are dropped, but a missing id falls back to the
     * entry's index in the original array, so skipped entries still count; a third option with no
     * id gets "2".
     */
    private fun parseExam(o: JSONObject): ArifExam {
        val qa = o.optJSONArray("questions")
        val questions = buildList {
            if (qa != null) for (j in 0 until qa.length()) {
                val q = qa.optJSONObject(j) ?: continue
                val prompt = q.optString("title").trim()
                if (prompt.isBlank()) continue
                val criterion = q.optJSONObject("criterion")
                val oa = q.optJSONArray("options")
                val options = buildList {
                    if (oa != null) for (k in 0 until oa.length()) {
                        val op = oa.optJSONObject(k) ?: continue
                        val t = op.optString("title").trim()
                        if (t.isBlank()) continue
                        add(ArifOption(
                            op.jsonId("id").ifBlank { k.toString() },
                            t,
                            op.optBoolean("isCorrect", false)
                        ))
                    }
                }
                add(ArifQuestion(
                    q.jsonId("id").ifBlank { j.toString() },
                    prompt,
                    criterion?.optString("courseName").orEmpty().trim(),
                    criterion?.optString("subject").orEmpty().trim(),
                    options
                ))
            }
        }
        // optInt gives 0 when activityId is missing or not numeric.
        return ArifExam(
            activityId = o.optInt("activityId"),
            activityTitle = o.optString("activityTitle").trim(),
            activityUrl = o.optString("activityUrl").trim(),
            questions = questions
        )
    }

    companion object {
        const val ORIGIN = "https://portal.example"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Lowercasing with this locale maps "İ" to "i" and "I" to "ı", and fold then turns "ı"
         * into "i".
         */
        private val TR = Locale("tr", "TR")

        /** Listeden çıkarılan sınavlar: sorusuz, 49 numaralı etkinlik, e-mobil içerik kullanımı ve terfi sınavları. */
        private fun keepExam(exam: ArifExam): Boolean {
            if (exam.questions.isEmpty()) return false
            if (exam.activityId == 49) return false
            // Titles are compared after fold: "TERFİ Sınavı" becomes "terfi sinavi" and is dropped
            // by the "terfi" check.
            val t = fold(exam.activityTitle)
            // Both phrases must appear in the folded title for the exam to be removed.
            if (t.contains("e mobil") && t.contains("icerik kullanimi")) return false
            if (t.contains("terfi")) return false
            return true
        }

        /** Türkçe küçük harfe çevirip özel harfleri ASCII karşılıklarına indirger. */
        fun fold(s: String): String = s.lowercase(TR)
            .replace("ı", "i").replace("ş", "s").replace("ğ", "g")
            .replace("ü", "u").replace("ö", "o").replace("ç", "c")

        /** Göreli görsel yolu → tam URL. */
        fun absolute(src: String): String {
            val s = src.trim()
            if (s.startsWith("http://") || s.startsWith("https://")) return s
            // A relative path gets a leading slash if it lacks one, so "img/a.png" and
            // "/img/a.png" both resolve to ORIGIN + "/img/a.png".
            return "$ORIGIN" + if (s.startsWith("/")) s else "/$s"
        }

        /** Alan değeri metin olarak; tam sayı değerli sayılar ondalıksız yazılır, alan yoksa "". */
        private fun JSONObject.jsonId(key: String): String {
            if (has(key) && !isNull(key)) {
                val value = get(key)
                // Whole-valued numbers lose their fraction, so 12 and 12.0 both become "12", while
                // 12.5 stays "12.5"; strings pass through as they are.
                return if (value is Number) {
                    val asDouble = value.toDouble()
                    if (asDouble % 1.0 == 0.0) asDouble.toLong().toString() else value.toString()
                } else {
                    value.toString()
                }
            }
            return ""
        }
    }
}
