/*
 * Sends SOAP requests to SAP endpoints over HTTP for four operations: store login, the full
 * product list, the Haket list and a single-item live lookup. Each public method builds an
 * envelope with its values passed through escapeXml, either via rfc006, via rfc099 or inline. It
 * then sends the envelope through post with its own timeout and checks the reply. The RFC_006 and
 * RFC_099 calls throw the first reply message when the first TYPE is "E". Those
 * IllegalStateExceptions pass through unchanged, while other exceptions are passed through
 * mapNetError.
 */
package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.Defaults
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** SAP SOAP istemcisi. */
class SapClient(private val http: OkHttpClient = longClient()) {

    /**
     * Result of a store login. werks is always the trimmed user input, not a value read from the
     * reply. name falls back to that code when NAME1 is blank or no row exists, and bzirk is then
     * empty.
     */
    data class StoreLogin(val werks: String, val name: String, val bzirk: String)

    /** Mağaza girişi — RFC_006. User = mağaza kodu. */
    fun loginStore(user: String, password: String): StoreLogin {
        return try {
            val xml = post(
                Defaults.SAP_FG,
                "urn:sap-com:document:sap:rfc:functions:ZHKM_WS_FG:ZHKM_MOBIL_RFC_006Request",
                rfc006(user, password), 60L
            )
            if (firstType(xml) == "E") error(firstMessage(xml) ?: "Mağaza girişi başarısız")
            // Birden çok bölge satırı dönebilir — önce bu mağazaya (User=WERKS) ait olanı seç.
            val info = itemBlocks(xml, "ET_INFO")
                .firstOrNull { tag(it, "WERKS").equals(user.trim(), true) || tag(it, "WERKS").isBlank() }
                ?: itemBlocks(xml, "ET_INFO").firstOrNull()
            // For user " 1001 ", the first ET_INFO row whose WERKS is 1001 in any case, or is
            // blank, wins. Otherwise the first row is used. With no rows at all, name becomes
            // "1001" and bzirk is empty.
            StoreLogin(
                werks = user.trim(),
                name = info?.let { tag(it, "NAME1") }.orEmpty().ifBlank { user.trim() },
                bzirk = info?.let { tag(it, "BZIRK") }.orEmpty()
            )
        } catch (e: IllegalStateException) {
            // error() throws IllegalStateException, so SAP-reported and validation messages are
            // rethrown as is instead of being caught by the generic branch below.
            throw e
        } catch (e: Exception) {
            throw mapNetError("Mağaza girişi", e)
        }
    }

    /** Ürün listesi — RFC_099 ham SOAP zarfını aynen döndürür.
     *  Okuma zaman aşımı 15 dakika. */
    fun downloadProductsXml(werks: String, password: String, bzirk: String, sapDate: String): String {
        return try {
            val xml = post(
                Defaults.SAP_FG,
                "urn:sap-com:document:sap:rfc:functions:ZHKM_WS_FG:ZHKM_MOBIL_RFC_099Request",
                rfc099(werks, password, bzirk, sapDate), 900L
            )
            if (firstType(xml) == "E") error(firstMessage(xml) ?: "Ürün listesi alınamadı")
            // A reply with no "EAN11" text anywhere, in any case, counts as an empty list even
            // when TYPE is not "E". This is a substring search over the whole envelope, not a
            // parse.
            if (!xml.contains("EAN11", true)) error("Ürün listesi boş döndü")
            // The envelope is returned unparsed, so parsing is left to the caller.
            xml
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            throw mapNetError("Ürün XML", e)
        }
    }

    /** Haket listesi — ZHKM_YNT_MOBIL_WS, RFC_016. */
    @Throws(IOException::class)
    fun downloadHaket(werks: String): String {
        // Unlike the other calls, there is no try/catch here and no TYPE "E" check. Exceptions
        // from post reach the caller unwrapped, and the only reply check is whether an Ean11 or
        // EAN11 substring is present.
        val xml = post(
            Defaults.SAP_YNT,
            "urn:sap-com:document:sap:soap:functions:mc-style:ZHKM_YNT_MOBIL_WS:ZhkmYntMobilRfc016Request",
            """
            <?xml version="1.0" encoding="utf-8"?>
            <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:urn="urn:sap-com:document:sap:soap:functions:mc-style">
              <soapenv:Header/>
              <soapenv:Body>
                <urn:ZhkmYntMobilRfc016>
                  <EtOrders/>
                  <Werks>${escapeXml(werks)}</Werks>
                </urn:ZhkmYntMobilRfc016>
              </soapenv:Body>
            </soapenv:Envelope>
            """.trimIndent(), 600L
        )
        if (!xml.contains("Ean11", true) && !xml.contains("EAN11")) error("Haket listesi boş döndü")
        return xml
    }

    @Throws(IOException::class)
    private fun post(url: String, action: String, body: String, readSeconds: Long): String {
        // Builds a derived client with both read and write timeouts set to readSeconds (for
        // example 900 for the product list), so the shared http client keeps its own settings.
        val client = http.newBuilder()
            .readTimeout(readSeconds, TimeUnit.SECONDS).writeTimeout(readSeconds, TimeUnit.SECONDS).build()
        val req = Request.Builder()
            .url(url)
            .header("Content-Type", "text/xml; charset=utf-8")
            .header("SOAPAction", "\"$action\"")
            .post(body.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .build()
        // The body is read before the status check so the error text can be passed to httpFailure.
        // use closes the response on every path.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) httpFailure("SAP", resp.code, text)
            return text
        }
    }

    /**
     * Login envelope: I_MAGAZA_BS is always the fixed value X, and ET_RETURN and ET_INFO are sent
     * as empty elements. loginStore reads ET_INFO rows back from the reply.
     */
    private fun rfc006(user: String, password: String) = """
        <?xml version="1.0" encoding="utf-8"?>
        <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:urn="urn:sap-com:document:sap:rfc:functions">
          <soapenv:Header/>
          <soapenv:Body>
            <urn:ZHKM_MOBIL_RFC_006>
              <I_USER>${escapeXml(user)}</I_USER>
              <I_PASSWORD>${escapeXml(password)}</I_PASSWORD>
              <I_MAGAZA_BS>X</I_MAGAZA_BS>
              <ET_RETURN/>
              <ET_INFO/>
            </urn:ZHKM_MOBIL_RFC_006>
          </soapenv:Body>
        </soapenv:Envelope>
    """.trimIndent()

    /** Canlı sorgu — RFC_099 EAN ile sorgulanır; satır EAN veya MATNR ile seçilir. */
    fun liveItem(werks: String, password: String, bzirk: String, ean: String, matnr: String): LiveOrder? {
        return try {
        val xml = post(
            Defaults.SAP_FG,
            "urn:sap-com:document:sap:rfc:functions:ZHKM_WS_FG:ZHKM_MOBIL_RFC_099Request",
            rfc099(werks, password, bzirk, "", ean, ""), 12L)
        if (firstType(xml) == "E") error(firstMessage(xml) ?: "Canlı sorgu başarısız")
        val rows = parseLiveOrders(xml)
        val wantEan = ean.filter(Char::isDigit)
        // Normalises both keys for matching. For example, ean "869 0123" becomes "8690123" and
        // matnr "000045" becomes "45".
        val wantCode = matnr.trim().trimStart('0')
        // A blank wanted value never matches. If no row matches, the first row is returned, or
        // null when the reply has no rows.
        return rows.firstOrNull {
            (wantEan.isNotBlank() && it.ean.filter(Char::isDigit) == wantEan) ||
            (wantCode.isNotBlank() && it.code.trimStart('0') == wantCode)
        } ?: rows.firstOrNull()
        } catch (e: IllegalStateException) { throw e }
          catch (e: Exception) { throw mapNetError("Canlı sorgu", e) }
    }

    /**
     * Shared by the product download and the live lookup. werks is sent twice, inside IS_USER and
     * as a top-level WERKS element, and the default empty arguments produce empty I_EAN11 and
     * I_MATNR elements.
     */
    private fun rfc099(werks: String, password: String, bzirk: String, tarih: String,
                       ean: String = "", matnr: String = "") = """
        <?xml version="1.0" encoding="utf-8"?>
        <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:urn="urn:sap-com:document:sap:rfc:functions">
          <soapenv:Header/>
          <soapenv:Body>
            <urn:ZHKM_MOBIL_RFC_099>
              <ET_RETURN/>
              <FIYAT_TABLO/>
              <IS_USER>
                <item>
                  <WERKS>${escapeXml(werks)}</WERKS>
                  <PASSWORD>${escapeXml(password)}</PASSWORD>
                  <BZIRK>${escapeXml(bzirk)}</BZIRK>
                </item>
              </IS_USER>
              <IT_ORDERS/>
              <I_EAN11>${escapeXml(ean)}</I_EAN11>
              <I_MATNR>${escapeXml(matnr)}</I_MATNR>
              <I_TARIH>${escapeXml(tarih)}</I_TARIH>
              <WERKS>${escapeXml(werks)}</WERKS>
            </urn:ZHKM_MOBIL_RFC_099>
          </soapenv:Body>
        </soapenv:Envelope>
    """.trimIndent()
}
