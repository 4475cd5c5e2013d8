/*
 * Wraps the terminal's JSON HTTP endpoints for store login, state polling, adding, deleting and
 * clearing rows, and password changes. Every public method goes through request, which adds the
 * bearer header, then sends a GET or posts a JSON body, and turns a non-2xx reply or a transport
 * failure into SktException. Replies are read with lenient opt getters, so absent fields become
 * empty strings, zero or empty lists instead of errors. Row arrays are filtered by parseRows
 * before they reach callers. The token from login is passed to later calls, and state may return a
 * renewed one.
 */
package com.fenbevio.terminal.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client waits up to 20 seconds to connect and 30 seconds to read. Another client can
 * be passed in instead.
 */
class SktApi(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
) {
    data class Session(val token: String, val code: String, val name: String, val revision: Long, val rows: List<SktRow>)
    /**
     * unchanged marks a poll where the server reported no new data, and in that case rows is
     * empty. token stays empty when no renewed token was sent.
     */
    data class Snapshot(val revision: Long, val rows: List<SktRow>, val unchanged: Boolean = false, val token: String = "")

    fun login(code: String, password: String): Session {
        val body = JSONObject().put("code", code.trim()).put("password", password)
        val json = request("POST", "/api/v1/skt/login", null, body)
        /**
         * A missing store object is replaced by an empty one, so code and name fall back to the
         * trimmed login code below.
         */
        val store = json.optJSONObject("store") ?: JSONObject()
        return Session(
            json.optString("token"),
            store.optString("code").ifBlank { code.trim() },
            store.optString("name").ifBlank { code.trim() },
            json.optLong("revision"),
            parseRows(json.optJSONArray("rows"))
        )
    }

    fun state(token: String, revision: Long): Snapshot {
        val json = request("GET", "/api/v1/skt/state?revision=$revision", token, null)
        val renewed = json.optString("token")
        // Callers should check unchanged before replacing their rows, because this branch returns
        // an empty list.
        if (json.optBoolean("unchanged")) return Snapshot(json.optLong("revision"), emptyList(), true, renewed)
        return Snapshot(json.optLong("revision"), parseRows(json.optJSONArray("rows")), false, renewed)
    }

    fun add(token: String, group: String, code: String, name: String, imageUrl: String?, date: String): Snapshot {
        val body = JSONObject().put("group", group).put("code", code).put("name", name)
            .put("imageUrl", imageUrl ?: "").put("date", date)
        val json = request("POST", "/api/v1/skt/rows", token, body)
        return Snapshot(json.optLong("revision"), parseRows(json.optJSONArray("rows")), false, "")
    }

    fun delete(token: String, id: String): Snapshot {
        val json = request("POST", "/api/v1/skt/rows/sil", token, JSONObject().put("id", id))
        return Snapshot(json.optLong("revision"), parseRows(json.optJSONArray("rows")), false, "")
    }

    fun clear(token: String, grup: String): Snapshot {
        val json = request("POST", "/api/v1/skt/rows/temizle", token, JSONObject().put("grup", grup))
        return Snapshot(json.optLong("revision"), parseRows(json.optJSONArray("rows")), false, "")
    }

    fun changePassword(token: String, current: String, next: String): Session {
        val body = JSONObject().put("current", current).put("next", next)
        val json = request("POST", "/api/v1/skt/password", token, body)
        val store = json.optJSONObject("store") ?: JSONObject()
        // revision is fixed at 0 and rows are left empty. The store fields have no fallback, so
        // they are blank if the reply has no store.
        return Session(json.optString("token"), store.optString("code"), store.optString("name"), 0, emptyList())
    }

    /**
     * Skips entries that are not objects, whose group is not a known SktGroup id, whose date
     * sktParseStored rejects, or whose trimmed code is blank. A blank imageUrl becomes null.
     */
    private fun parseRows(arr: JSONArray?): List<SktRow> {
        if (arr == null) return emptyList()
        val out = ArrayList<SktRow>(arr.length())
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            if (SktGroup.fromId(row.optString("group")) == null || sktParseStored(row.optString("date")) == null) continue
            val code = row.optString("code").trim()
            if (code.isNotBlank()) {
                out.add(SktRow(
                row.optString("id"), row.optString("group"), code, row.optString("name"),
                row.optString("imageUrl").takeIf { it.isNotBlank() }, row.optString("date")
            ))
            }
        }
        return out
    }

    /**
     * The body is read before the status is checked. A body that is not valid JSON becomes an
     * empty object, so a failing reply still produces an SktException with the fallback message.
     */
    private fun request(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val request = Request.Builder().url(HOST + path).header("Accept", "application/json")
        if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
        if (method == "GET") request.get()
        else request.post((body ?: JSONObject()).toString().toRequestBody(JSON))
        try {
            http.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = try { JSONObject(text) } catch (_: Throwable) { JSONObject() }
                if (!response.isSuccessful) {
                    val unknown = json.optBoolean("unknown")
                    val whatsapp = json.optString("whatsapp").takeIf { it.startsWith("https://") }
                    val base = json.optString("error").ifBlank { "İstek tamamlanamadı." }
                    throw SktException(sktGateText(base, unknown, whatsapp), response.code, unknown, json.optBoolean("session"), whatsapp)
                }
                return json
            }
        } catch (error: SktException) {
            throw error
        } catch (_: Exception) {
            throw SktException("Sunucuya ulaşılamadı.", 0)
        }
    }

    private companion object {
        const val HOST = "https://api.terminal.example"
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
