/*
 * Talks to the AI research service over HTTP: badge and usage read small GET endpoints, and
 * attempt posts one research round and sorts the reply into retry, success or stop. Every request
 * goes through call, which returns status and body and throws only for transport failures. The
 * JSON helpers then map optional fields into the Ai* models, turning missing or blank values into
 * null or empty lists.
 */
package com.fenbevio.terminal.net

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** ISO tarih → "04.10 12:00" (TR saati). Parse hatasında boş döner. */
internal fun formatAiReset(iso: String): String {
    // Throwable is caught, so format errors give the empty result as well as parse errors.
    return try {
        val zdt = Instant.parse(iso).atZone(ZoneId.of("Europe/Istanbul"))
        DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale("tr", "TR")).format(zdt)
    } catch (e: Throwable) {
        ""
    }
}

/** Fenbevio AI araştırma servisi: rozet, günlük kota ve bir araştırma turu. */
class AiApi(
    private val http: OkHttpClient = longClient().newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /** Başlığın yanındaki rozet; boşsa null. */
    fun badge(): String? =
        JSONObject(call(Request.Builder().url("$base/api/v1/ai/badge")).second)
            .optJSONObject("data")?.optString("badge")?.takeIf { it.isNotBlank() }

    /** Günlük araştırma hakkı; yanıtta yoksa null. */
    fun usage(): AiQuota? = quota(JSONObject(call(Request.Builder().url("$base/api/v1/ai/quota")).second).optJSONObject("data"))

    /**
     * One research round. HTTP 202 asks to wait retryAfterMs and ask again; an answer with "data" is
     * the reply; any other answer stops with its "error" text.
     */
    fun attempt(message: String, images: List<AiImage>, passive: Boolean, round: Int): AiStep {
        // round is sent as the "attempt" field, each image as an object with base64 and mimeType,
        // and passive as includePassive.
        val ask = JSONObject()
            .put("prompt", message)
            .put("images", JSONArray(images.map { JSONObject().put("base64", it.base64).put("mimeType", it.mimeType) }))
            .put("includePassive", passive)
            .put("attempt", round)
        val (code, body) = call(Request.Builder().url("$base/api/v1/ai/research").post(ask.toString().toRequestBody("application/json".toMediaType())))
        // A body that is not JSON, such as an HTML error page, goes to httpFailure with the
        // status; quota is read from every JSON reply, whatever branch follows.
        val root = runCatching { JSONObject(body) }.getOrElse { httpFailure("Fenbevio AI", code, body) }
        val quota = quota(root.optJSONObject("quota"))
        // Branch order matters: 202 wins even if data is present, and a 2xx without data falls to
        // Stop, so a 200 with no error field gives "Fenbevio AI: HTTP 200"; the retry delay
        // defaults to 2000 ms.
        return when {
            code == 202 -> AiStep.Again(root.optLong("retryAfterMs", 2_000), quota)
            code in 200..299 && root.has("data") -> AiStep.Success(reply(root.getJSONObject("data")), quota)
            else -> AiStep.Stop(root.optString("error").ifBlank { "Fenbevio AI: HTTP $code" }, quota)
        }
    }

    /**
     * A quota needs a "remaining" key; limit then defaults to 0 and resetsAt to an empty string.
     */
    private fun quota(o: JSONObject?): AiQuota? =
        o?.takeIf { it.has("remaining") }?.let { AiQuota(it.optInt("remaining"), it.optInt("limit"), it.optString("resetsAt")) }

    /**
     * org.json isNull is also true for a missing key, so absent price, imageUrl or catalogUrl all
     * become null, and a non-finite price becomes null too.
     */
    private fun reply(d: JSONObject) = AiReply(
        answer = d.optString("answer"),
        matchType = d.optString("matchType"),
        conflictingPhotos = d.optBoolean("conflictingPhotos"),
        products = objects(d, "products").map { p ->
            AiProduct(
                code = p.optString("code"),
                name = p.optString("name"),
                price = if (p.isNull("price")) null else p.optDouble("price").takeIf { it.isFinite() },
                unit = p.optString("unit"),
                imageUrl = text(p, "imageUrl"),
                barcodes = strings(p.optJSONArray("barcodes")),
                evidence = strings(p.optJSONArray("evidence")),
                sizeMismatch = p.optBoolean("sizeMismatch"),
                packMismatch = p.optBoolean("packMismatch"),
                passive = p.optBoolean("passive"),
                discontinued = p.optBoolean("discontinued"),
                statusTag = p.optString("statusTag"),
                catalogUrl = text(p, "catalogUrl"),
            )
        },
        express = records(d, "express"),
        rivals = records(d, "rivals"),
        images = objects(d, "images").map { AiGalleryItem(it.optString("url"), it.optString("title"), text(it, "sourceUrl")) },
        sources = objects(d, "sources").map { AiSource(it.optInt("index"), it.optString("title"), it.optString("url")) },
    )

    private fun records(d: JSONObject, key: String) = objects(d, key).map { AiRecord(it.optString("name"), it.optString("extra"), text(it, "url")) }

    /**
     * Items that are not objects are dropped; a missing or non-array field yields an empty list.
     */
    private fun objects(d: JSONObject, key: String): List<JSONObject> =
        d.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()

    /**
     * Blank entries are removed after conversion, so an array of only blank strings becomes empty.
     */
    private fun strings(a: JSONArray?): List<String> = a?.let { (0 until it.length()).map(it::optString) }.orEmpty().filter { it.isNotBlank() }

    private fun text(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }

    /** HTTP code and body; only a transport failure throws (as a message for the user). */
    private fun call(req: Request.Builder): Pair<Int, String> = try {
        // The status is returned for error replies too; badge and usage ignore it and parse the
        // body directly, which throws JSONException when it is not JSON.
        http.newCall(req.header("Accept", "application/json").build()).execute().use { it.code to it.body?.string().orEmpty() }
    } catch (e: Exception) {
        // Exceptions from building or running the request are rethrown as whatever mapNetError
        // builds from them.
        throw mapNetError("Fenbevio AI", e)
    }

    companion object {
        private const val base = "https://api.shopterminal.example"
    }
}
