/*
 * Downloads the promotion CSV with a GET request to the URL built from Defaults. A basic
 * Authorization header goes out first, and NTLM challenges are answered by an authenticator that
 * builds NtlmEngine messages. A fresh client with long timeouts is made on every call. The body is
 * read once and rejected if the HTTP status fails, if it is an HTML page or if it is blank. Other
 * exceptions are passed through mapNetError.
 */
package com.fenbevio.terminal.net

import android.util.Base64
import com.fenbevio.terminal.model.Defaults

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class PromoClient {

    fun downloadCsv(): String {
        val op = "Promosyon CSV"
        val auth = Credentials.basic(
            "rapor",
            "REPORT_PASSWORD",
        )

        val reportClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.MINUTES)
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .authenticator { _, response ->
                // Type 3 mesajı zaten gönderildiyse tekrar deneme
                if (response.request.header("Authorization")?.contains("TlRMTVNTUAAD") == true)
                    return@authenticator null

                // Only an NTLM challenge is handled. Without one, the authenticator returns null
                // and OkHttp hands back the unauthenticated response.
                val challenge = response.headers("WWW-Authenticate")
                    .firstOrNull { it.equals("NTLM", ignoreCase = true) || it.startsWith("NTLM ", ignoreCase = true) }
                    ?: return@authenticator null
                // A bare "NTLM" challenge gives an empty token and starts the handshake. "NTLM
                // <base64>" carries the server's reply, and substring(4) skips the scheme name.
                val token = if (challenge.length > 4) challenge.substring(4).trim() else ""

                if (token.isEmpty()) {
                    // If the previous request already carried this marker and the server answers
                    // with a bare challenge again, the attempt ends instead of looping.
                    if (response.request.header("Authorization")?.contains("TlRMTVNTUAAB") == true)
                        return@authenticator null
                    val type1 = Base64.encodeToString(
                        NtlmEngine.type1Message(),
                        Base64.NO_WRAP,
                    )
                    response.request.newBuilder()
                        .header("Authorization", "NTLM $type1")
                        .build()
                } else {
                    // The server token is Base64-decoded and passed with the fixed user name and
                    // password to build the final handshake message.
                    val type3 = Base64.encodeToString(
                        NtlmEngine.type3Message(
                            "rapor",
                            "REPORT_PASSWORD",
                            Base64.decode(token, Base64.DEFAULT),
                        ),
                        Base64.NO_WRAP,
                    )
                    response.request.newBuilder()
                        .header("Authorization", "NTLM $type3")
                        .build()
                }
            }
            .build()

        val url = Defaults.PROMO_BASE.toHttpUrl().newBuilder()
            .encodedQuery(Defaults.PROMO_QUERY)
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Authorization", auth)
            .header("User-Agent", "StoreTerminal/1.0")
            .header("Accept", "text/csv, application/octet-stream, */*")
            .get()
            .build()

        try {
            reportClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    httpFailure(op, response.code, body)
                }
                val trimmed = body.trimStart()
                // Only the first 40 characters after leading whitespace are lowercased, which is
                // enough to spot a doctype or html tag.
                val lower = trimmed.take(40).lowercase(Locale.ROOT)
                if (lower.startsWith("<!doctype") || lower.startsWith("<html")) {
                    throw IllegalStateException("Promosyon sunucusu CSV yerine sayfa döndürdü")
                }
                if (body.isBlank()) {
                    throw IllegalStateException("Promosyon listesi boş")
                }
                return body
            }
        } catch (e: IllegalStateException) {
            // Rethrown unchanged, so the messages from the HTML and blank-body checks are not
            // wrapped by mapNetError.
            throw e
        } catch (e: Exception) {
            throw mapNetError(op, e)
        }
    }
}
