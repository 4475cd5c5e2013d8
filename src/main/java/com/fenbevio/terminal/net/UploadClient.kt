/*
 * Uploads one file's bytes to a fixed update endpoint with OkHttp, and ends either by returning
 * normally or by throwing IllegalStateException with a readable message. `send` checks the key and
 * payload, builds the POST with its headers, and passes status, content type and body to
 * `acceptUpload`, which rejects any reply that is not a clean JSON success. Any other exception is
 * replaced by whatever `mapNetError` returns. The key is masked in server text before that text
 * reaches a message.
 */
package com.fenbevio.terminal.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Bulut dosya yükleme:
 *  - POST https://api.store-terminal.example/api/update-file
 *  - Authorization: Bearer <key>
 *  - X-Upload-Token: <key>
 *  - X-Filename: <URL-encoded>
 *  - X-Batch: <batch>
 *  - Content-Type: application/octet-stream
 *  - Content-Encoding: gzip          (isteğe bağlı)
 *
 * Başarı: HTTP 200 ve `{ "ok": true, … }` ("stored" false olmamalı)
 * Basarisiz: HTTP hata veya { "ok": false }
 */
class UploadClient(
    private val http: OkHttpClient = longClient().newBuilder()
        .readTimeout(5, TimeUnit.MINUTES)
        .build(),
) {
    /**
     * Success is signalled only by returning. Every failure surfaces as a thrown exception.
     */
    fun send(
        name: String,
        bytes: ByteArray,
        batch: String,
        gzip: Boolean,
        token: String,
    ) {
        try {
            // The trimmed key is the value sent in both headers and the one masked later.
            val key = token.trim()
            if (key.isBlank()) throw IllegalStateException("Güncelleme anahtarı boş. Gönderilmedi.")
            if (bytes.isEmpty()) throw IllegalStateException("$name boş; gönderilmedi")

            // URLEncoder writes spaces as "+". Replacing them gives "a b.csv" → "a%20b.csv". A
            // literal "+" in the name is already "%2B", so the replace does not touch it.
            val encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
            val builder = Request.Builder()
                .url("https://api.store-terminal.example/api/update-file")
                .header("Authorization", "Bearer $key")
                .header("X-Upload-Token", key)
                .header("X-Filename", encoded)
                .header("X-Batch", batch)
                .header("Content-Type", "application/octet-stream")
            // This only sets the header and does not compress anything. The caller must pass bytes
            // already run through `gzip()`.
            if (gzip) builder.header("Content-Encoding", "gzip")

            val req = builder.post(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
            http.newCall(req).execute().use { r ->
                val raw = r.body?.string().orEmpty()
                acceptUpload(name, r.code, r.header("Content-Type").orEmpty(), raw, key)
            }
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            throw mapNetError(name, e)
        }
    }

    private fun acceptUpload(name: String, status: Int, contentType: String, rawBody: String, key: String) {
        // Anahtar, hata mesajlarına sızmasın diye yanıttan maskelenir.
        val raw = redact(rawBody.trim(), key)
        if (status != 200) {
            throw IllegalStateException(uploadFail(name, status, raw))
        }
        if (raw.isEmpty()) throw IllegalStateException("$name boş yanıt. Gönderildi sayılmadı.")
        // Rejects bodies that look like HTML even with status 200: an HTML content type, a leading
        // "<", or a doctype or html tag within the first 20 characters.
        if (contentType.contains("html", ignoreCase = true) || raw.startsWith("<") ||
            raw.take(20).contains("<!DOCTYPE", ignoreCase = true) ||
            raw.take(20).contains("<html", ignoreCase = true)
        ) {
            throw IllegalStateException("$name HTML yanıt. Dosya alınmadı.")
        }
        val json = try {
            JSONObject(raw)
        } catch (e: Throwable) {
            throw IllegalStateException("$name JSON değil. Dosya alınmadı.")
        }
        // A missing "ok" counts as failure. "message" is preferred, with "error" as the fallback.
        if (!json.optBoolean("ok", false)) {
            val msg = json.optString("message").ifBlank { json.optString("error") }.trim()
            val safe = redact(msg, key)
            throw IllegalStateException(if (safe.isBlank()) "$name reddedildi." else "$name: $safe")
        }
        // Only an explicit false fails. `{"ok":true}` passes, while `{"ok":true,"stored":false}`
        // throws.
        if (json.has("stored") && !json.isNull("stored") && !json.optBoolean("stored", false)) {
            throw IllegalStateException("$name sunucuda saklanmadı.")
        }
    }

    private fun uploadFail(name: String, code: Int, raw: String): String {
        val why = when (code) {
            401, 403 -> "yetkisiz (HTTP $code)"
            404 -> "adres yok (HTTP 404)"
            408, 504 -> "zaman aşımı (HTTP $code)"
            429 -> "çok fazla deneme (HTTP 429)"
            else -> "HTTP $code"
        }
        // For example, status 401 with body "denied" on x.csv gives "x.csv yetkisiz (HTTP 401).
        // denied". The body is cut to 160 characters and newlines become spaces.
        val body = raw.take(160).replace('\n', ' ').trim()
        return if (body.isBlank()) "$name $why. Gönderilmedi." else "$name $why. $body"
    }

    private fun redact(text: String, key: String): String {
        // The guard stops an empty key from matching at every position.
        if (key.isBlank() || text.isBlank()) return text
        return text.replace(key, "•••")
    }

    companion object {
        @Throws(IOException::class)
        fun gzip(raw: ByteArray): ByteArray = ByteArrayOutputStream().use { out ->
            GZIPOutputStream(out).use { it.write(raw) }
            // The GZIP stream is closed first so its trailer is in the buffer before it is copied.
            out.toByteArray()
        }
    }
}
