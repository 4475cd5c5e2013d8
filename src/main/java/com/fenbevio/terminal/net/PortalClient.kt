/*
 * Drives the store portal over HTTPS as a logged-in browser session. It logs in, clears and fills
 * label lists, fetches label PDFs, sends product codes to the till price page and submits SKT
 * price requests. login sets base and the client's cookie jar, and every other action depends on
 * that state: it throws "Portal oturumu yok" while base is blank, or, for etiketReachable, returns
 * false. Most actions GET the relevant portal page for its antiforgery token and then POST a form
 * through postRaw, which rejects any final URL that is not https on PortalSsl.HOST. Responses are
 * checked in a recurring order (empty body, login page, status, page type), and portalCall turns
 * failures into IllegalStateException with user-facing Turkish text.
 */
package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.PortalLogin
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Holds one portal session per instance. The cookie jar and base live on between calls, so login
 * must succeed before any other action, and a later login replaces base for all following calls.
 */
class PortalClient {
    /**
     * Handed to longClient, so the client and this class share one jar; login clears it before its
     * first request.
     */
    private val jar = MemoryCookieJar()
    /**
     * Starts from longClient(jar), adds redirect following and a three-minute read timeout, and
     * passes the builder through PortalSsl.configure before build.
     */
    private val http = PortalSsl.configure(longClient(jar).newBuilder()
        .followRedirects(true)
        .readTimeout(3, TimeUnit.MINUTES))
        .build()

    /**
     * Empty until login sets it. The request helpers check it before building any URL and throw
     * "Portal oturumu yok" while it is blank.
     */
    private var base = ""

    /**
     * Logs in in three steps. It GETs the root page to read the form token, POSTs store code,
     * password and that token back to the root, then takes the POST response as the home page
     * unless isPortalLogin still sees a login page. Success returns a fixed Turkish text; any
     * failure is an IllegalStateException passed through portalCall.
     */
    fun login(portal: PortalLogin): String = portalCall {
        jar.clear()
        // A blank baseUrl falls back to a built-in portal address. Every later helper builds its
        // URLs as base plus a path that starts with a slash.
        base = portal.baseUrl.trimEnd(*charArrayOf()).ifBlank { "https://portal.retail.example" }
        val url = runCatching { base.toHttpUrl() }.getOrNull()
        // Fails both for an unparsable address and for one that is not https on PortalSsl.HOST.
        // check throws IllegalStateException, whose non-blank message portalCall keeps.
        check(url != null && isPortalUrl(url)) { "Portal adresi hatal\u0131" }
        // The login form page must be read before the POST, because the POST carries that page's
        // token as __RequestVerificationToken.
        val page = http.newCall(Request.Builder().url("$base/")
            .header("User-Agent", UA)
            .get().build()).execute().use { it.body?.string().orEmpty() }
        // No token in the page stops the login before any credentials are sent.
        val token = extractToken(page)
            ?: throw IllegalStateException("Portal giri\u015f sayfas\u0131 beklenenden farkl\u0131")
        // The store code is trimmed, but the password is sent exactly as given, so surrounding
        // spaces in it are kept.
        val post = FormBody.Builder()
            .add("MagazaKodu", portal.magazaKodu.trim())
            .add("Sifre", portal.sifre)
            .add("__RequestVerificationToken", token)
            .build()
        val after = http.newCall(Request.Builder().url("$base/").post(post)
            .header("User-Agent", UA)
            .header("Referer", "$base/").header("Origin", base)
            .build()).execute().use { it.body?.string().orEmpty() }
        // When the POST answer is still a login page, a GET of /Home decides instead. A non-2xx
        // status there becomes the portalHttpError text.
        val home = if (!isPortalLogin(after)) after else {
            http.newCall(Request.Builder().url("$base/Home")
                .header("User-Agent", UA)
                .get().build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException(portalHttpError(resp.code, body))
                body
            }
        }
        // A login page after both steps is reported as a failed login.
        if (isPortalLogin(home)) throw IllegalStateException("Portal girişi olmadı")
        val ok = home.contains("sidebar", ignoreCase = true) ||
            home.contains("/EtiketBasim", ignoreCase = true) ||
            home.contains("", ignoreCase = true) || home.length > 2000
        if (!ok) throw IllegalStateException("Portal girişi olmadı")
        "Portal giri\u015fi tamam"
    }

    /**
     * Clears the label list through postEtiket, which may return a re-fetched Etiket Basım page
     * when the POST answer is not one. listedCodes of that page must be empty. Otherwise the error
     * names at most eight remaining codes; for example, 10 left shows the first 8.
     */
    fun temizle() = portalCall {
        val html = postEtiket("/EtiketBasim/Temilze", "")
        val left = listedCodes(html)
        if (left.isNotEmpty()) throw IllegalStateException("Liste temizlenmedi. Kalan: ${left.take(8).joinToString(", ")}")
    }

    /**
     * Sends all codes in one POST joined with CRLF; for example, ["100","200"] becomes
     * "100\r\n200". The result counts how many of the given codes codeVisible finds in the
     * returned page, together with portalHint's text.
     */
    fun ekle(codes: List<String>): EtiketLoad = portalCall {
        val html = postEtiket("/EtiketBasim/Ekle", codes.joinToString("\r\n"))
        EtiketLoad(codes.count { codeVisible(html, it) }, portalHint(html))
    }

    /**
     * Counts like ekle but posts an empty code field to OkutulanUrunleriGetir, so the count is how
     * many of the caller's codes appear in the page the portal returns.
     */
    fun okutulan(codes: List<String>): EtiketLoad = portalCall {
        val html = postEtiket("/EtiketBasim/OkutulanUrunleriGetir", "")
        EtiketLoad(codes.count { codeVisible(html, it) }, portalHint(html))
    }

    /**
     * Answers with a Boolean instead of throwing. No session gives false, and any failure of
     * getEtiketHtml gives false. Only CancellationException is rethrown, so cancellation still
     * propagates; the call is not wrapped in portalCall.
     */
    fun etiketReachable(): Boolean {
        if (base.isBlank()) return false
        return try {
            getEtiketHtml().isNotBlank()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unlike temizle, uses postEtiketVerified, which has no fallback GET. An empty body, a login
     * page or a non-Etiket page fails the call directly.
     */
    fun temizleVerified() = portalCall {
        val html = postEtiketVerified("/EtiketBasim/Temilze", "")
        val left = listedCodes(html)
        if (left.isNotEmpty()) throw IllegalStateException("Liste temizlenmedi. Kalan: ${left.take(8).joinToString(", ")}")
    }

    fun ekleVerified(codes: List<String>): EtiketLoad = portalCall {
        // Rejected before any request, so an empty list never posts an empty Ekle form.
        if (codes.isEmpty()) throw IllegalStateException("Gönderilecek ürün kodu yok")
        val html = postEtiketVerified("/EtiketBasim/Ekle", codes.joinToString("\r\n"))
        EtiketLoad(codes.count { codeVisible(html, it) }, portalHint(html))
    }

    /**
     * Passes an empty value to yazdir, so the same token fetch, POST and PDF check apply.
     */
    fun yazdirKucuk(): ByteArray = yazdir("")

    /**
     * Maps the trimmed, upper-cased value to the SelectedValue field and takes a token from a new
     * Etiket Basım GET. It then posts to YazdirGoruntule with the default /EtiketBasim referer.
     * The bytes must pass pdfOrFail, so an HTML answer becomes an error rather than a returned
     * array.
     */
    fun yazdir(selectedValue: String): ByteArray = portalCall {
        val selected = when (selectedValue.trim().uppercase()) {
            "" -> ""
            "" -> ""
            else -> ""
        }
        val token = freshToken()
        val (code, bytes) = postRaw("/EtiketBasim/YazdirGoruntule", token, mapOf(
            "" to "",
            "SelectedValue" to selected
        ))
        pdfOrFail(code, bytes)
    }

    /**
     * Returns how many codes listedCodes finds after the portal loads the scanned items. Zero is
     * an error whose text is portalHint's message or, when that is blank, a fixed message.
     */
    fun okutulanGetir(): Int = portalCall {
        val html = postEtiketVerified("/EtiketBasim/OkutulanUrunleriGetir", "")
        val found = listedCodes(html)
        if (found.isEmpty()) throw IllegalStateException(portalHint(html).ifBlank { "Terminalde okutulan ürün yok" })
        found.size
    }

    /**
     * Reads the /EtiketBasimErtesiGun page, takes its token and row values, and posts every row
     * back to be printed. onPrinting runs only after a token and at least one row were found, just
     * before the print POST. A caller is therefore never notified when nothing would be printed.
     */
    fun yazdirErtesiGun(
        selectedValue: String,
        onPrinting: () -> Unit = {}
    ): ByteArray = portalCall {
        val selected = when (selectedValue.trim().uppercase()) {
            "" -> ""
            "" -> ""
            else -> ""
        }
        val listHtml = getErtesiGunHtml()
        val token = extractToken(listHtml)
            ?: throw IllegalStateException("Ertesi gün doğrulama anahtarı okunamadı")
        val rows = ertesiGunRows(listHtml)
        if (rows.isEmpty()) throw IllegalStateException("Ertesi gün etiketi yok")
        onPrinting()
        // Each row becomes its own field after the token and SelectedValueSQL, in list order; for
        // example, rows ["7","9"] give SelectedRows=7 then SelectedRows=9.
        val (code, bytes) = postRaw(
            "/EtiketBasimErtesiGun/Yazdir",
            token,
            mapOf("SelectedValueSQL" to selected),
            refererPath = "/EtiketBasimErtesiGun",
            repeated = rows.map { "SelectedRows" to it }
        )
        pdfOrFail(code, bytes)
    }

    /**
     * Fiyat değişiklikleri listesini yeniler, listedeki satırları PDF olarak bastırır.
     */
    fun yazdirFiyatDegisiklik(
        selectedValue: String,
        onPrinting: () -> Unit = {}
    ): ByteArray = portalCall {
        val selected = when (selectedValue.trim().uppercase()) {
            "" -> ""
            "" -> ""
            else -> ""
        }

        // Two tokens are used. This one, from the Etiket Basım page, authorizes the refresh POST,
        // and the page that POST returns supplies the token for printing.
        val etiketHtml = getEtiketHtml()
        val token = extractToken(etiketHtml)
            ?: throw IllegalStateException("Etiket Basım doğrulama anahtarı okunamadı")

        // The refresh answer is itself the price-change list page. It is checked in order: empty
        // bytes, blank text, login page, then status and page type.
        val tarihResp = postRaw(
            "/EtiketFiyatDegisiklikleri/FiyatDegisikleriniYenile",
            token,
            mapOf("" to ""),
            refererPath = "/EtiketBasim"
        )
        if (tarihResp.bytes.isEmpty()) throw IllegalStateException("Fiyat değişiklikleri boş")
        val tarihHtml = String(tarihResp.bytes, Charsets.UTF_8)
        if (tarihHtml.isBlank()) throw IllegalStateException("Fiyat değişiklikleri boş")
        if (isPortalLogin(tarihHtml)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${tarihResp.code})")
        // A non-2xx status or a page that isFiyatDegisiklikPage rejects both fail. When
        // portalHttpError gives only the bare "HTTP <code>" text, a specific message replaces it;
        // for example, 500 with result "HTTP 500" gives "Fiyat değişiklikleri açılmadı (HTTP
        // 500)".
        if (tarihResp.code !in 200..299 || !isFiyatDegisiklikPage(tarihHtml)) {
            val err = portalHttpError(tarihResp.code, tarihHtml)
            throw IllegalStateException(if (err == "HTTP ${tarihResp.code}") "Fiyat değişiklikleri açılmadı (HTTP ${tarihResp.code})" else err)
        }

        val listeToken = extractToken(tarihHtml)
            ?: throw IllegalStateException("Fiyat değişiklikleri okunamadı")
        val rows = ertesiGunRows(tarihHtml)
        // portalCall does not keep an empty message. friendlyPortalError falls back to mapNetError
        // for a blank message, so the caller sees that text instead.
        if (rows.isEmpty()) throw IllegalStateException("")

        onPrinting()
        // The referer is the path the refresh POST finally landed on after redirects. A blank or
        // root path falls back to /EtiketFiyatDegisiklikleri.
        val (code, bytes) = postRaw(
            "/EtiketFiyatDegisiklikleri/Yazdir",
            listeToken,
            mapOf("SelectedValueSQL" to selected),
            refererPath = tarihResp.path.takeIf { it.isNotBlank() && it != "/" }
                ?: "/EtiketFiyatDegisiklikleri",
            repeated = rows.map { "SelectedRows" to it }
        )
        pdfOrFail(code, bytes)
    }

    /**
     * Tarih bazlı etiket listesini getirir; önceki listeye göre yeni eklenen kodları döndürür.
     */
    fun fiyatKodlari(): List<String> = portalCall {
        val etiketHtml = getEtiketHtml()
        // before is read from the page as it currently stands, and after from the date-based list
        // the portal returns. The caller gets only what addedCodes derives from these two lists.
        val before = etiketCodes(etiketHtml)
        val token = extractToken(etiketHtml)
            ?: throw IllegalStateException("Etiket Basım doğrulama anahtarı okunamadı")

        // Sends tarihEtiket() as TarihEtiket with the Etiket Basım token and referer. The answer
        // must itself be a page that isEtiketPage accepts.
        val tarihResp = postRaw(
            "/EtiketBasim/TarihbazliEtiketleriGetir",
            token,
            mapOf(
                "" to "",
                "TarihEtiket" to tarihEtiket(),
                "SelectedValue" to ""
            ),
            refererPath = "/EtiketBasim"
        )
        if (tarihResp.bytes.isEmpty()) throw IllegalStateException("Fiyat değişiklikleri boş")
        val tarihHtml = String(tarihResp.bytes, Charsets.UTF_8)
        if (tarihHtml.isBlank()) throw IllegalStateException("Fiyat değişiklikleri boş")
        if (isPortalLogin(tarihHtml)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${tarihResp.code})")
        if (tarihResp.code !in 200..299 || !isEtiketPage(tarihHtml)) {
            val err = portalHttpError(tarihResp.code, tarihHtml)
            throw IllegalStateException(if (err == "HTTP ${tarihResp.code}") "Fiyat değişiklikleri açılmadı (HTTP ${tarihResp.code})" else err)
        }

        val after = etiketCodes(tarihHtml)
        val added = addedCodes(before, after)
        // No new codes is an error. Its text is portalHint's text when there is any, otherwise an
        // empty message, which portalCall replaces through friendlyPortalError's mapNetError
        // fallback.
        if (added.isEmpty()) {
            val hint = portalHint(tarihHtml)
            throw IllegalStateException(if (hint.isBlank()) "" else hint)
        }
        added
    }

    /**
     * Takes the form token from a fresh GET of /KasaFiyatTalepEncore and sends the codes as a
     * single Urunler field; for example, ["123","456"] gives "123\n456\n".
     */
    fun kasayaAktar(codes: List<String>): String = portalCall {
        if (codes.isEmpty()) throw IllegalStateException("Gönderilecek ürün kodu yok")
        val page = getKasaFiyatHtml()
        val token = extractToken(page)
            ?: throw IllegalStateException("Kasaya fiyat aktarma sayfası okunamadı")
        // Her kod ayrı satırda; liste satır sonuyla biter.
        val urunler = codes.joinToString("\n").let { if (it.endsWith("\n")) it else it + "\n" }
        val sent = postRaw(
            "/KasaFiyatTalepEncore/EncoreFiyatGonder",
            token,
            mapOf("Urunler" to urunler),
            refererPath = "/KasaFiyatTalepEncore"
        )
        // Checks run in order: empty bytes, blank text, login page, red label, then status and
        // page type.
        if (sent.bytes.isEmpty()) throw IllegalStateException("Boş yanıt geldi")
        val posted = String(sent.bytes, Charsets.UTF_8)
        if (posted.isBlank()) throw IllegalStateException("Boş yanıt geldi")
        if (isPortalLogin(posted)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${sent.code})")
        // Text that labelColor finds for "red" becomes the error message verbatim, before the
        // status is looked at.
        val red = labelColor(posted, "red")
        if (red.isNotBlank()) throw IllegalStateException(red)
        val green = labelColor(posted, "green")
        // Success needs a 2xx status plus either a page that isKasaFiyatPage accepts or non-blank
        // green text. For example, HTTP 200 with green text but no till page still passes, while
        // HTTP 500 always fails.
        if (sent.code !in 200..299 || (!isKasaFiyatPage(posted) && green.isBlank())) {
            val fail = portalHttpError(sent.code, posted)
            throw IllegalStateException(if (fail == "HTTP ${sent.code}") "Kasaya aktarılamadı (HTTP ${sent.code})" else fail)
        }
        // Green text, when present, is returned joined with the code count. Otherwise the message
        // is the count alone; for example, 3 codes give "3 kod gönderildi".
        if (green.isNotBlank()) green + "" + codes.size + "" else "${codes.size} kod gönderildi"
    }

    /**
     * Clears the manual next-day list. The answer must pass isManuelPage before manuelListedCodes
     * is checked for leftovers, which are reported as in temizle, at most eight.
     */
    fun temizleErtesiManuel() = portalCall {
        val html = postManuelVerified("/EtiketBasimErtesiGunManuel/Temilze", "")
        val left = manuelListedCodes(html)
        if (left.isNotEmpty()) throw IllegalStateException("Liste temizlenmedi. Kalan: ${left.take(8).joinToString(", ")}")
    }

    /**
     * Posts the codes CRLF-joined to the manual list and counts those that manuelCodeVisible
     * finds. An empty list fails before any request.
     */
    fun ekleErtesiManuel(codes: List<String>): EtiketLoad = portalCall {
        if (codes.isEmpty()) throw IllegalStateException("Gönderilecek ürün kodu yok")
        val html = postManuelVerified("/EtiketBasimErtesiGunManuel/Ekle", codes.joinToString("\r\n"))
        EtiketLoad(codes.count { manuelCodeVisible(html, it) }, portalHint(html))
    }

    /**
     * Follows the same shape as yazdir but for the manual page. Its token comes from
     * freshManuelToken, which may need the next-day page first, and its referer is
     * /EtiketBasimErtesiGunManuel.
     */
    fun yazdirErtesiManuel(selectedValue: String): ByteArray = portalCall {
        val selected = when (selectedValue.trim().uppercase()) {
            "" -> ""
            "" -> ""
            else -> ""
        }
        val token = freshManuelToken()
        val (code, bytes) = postRaw(
            "/EtiketBasimErtesiGunManuel/YazdirGoruntule",
            token,
            mapOf(
                "" to "",
                "SelectedValue" to selected
            ),
            refererPath = "/EtiketBasimErtesiGunManuel"
        )
        pdfOrFail(code, bytes)
    }

    /**
     * Both inputs are trimmed and must be non-blank before any request. The token comes from a
     * checked GET of /SKTFiyatIstek and the fields from sktGonderFields. Every error message
     * raised in this method and in getSktHtml ends with "Gönderilmedi."; a non-empty, non-login
     * answer goes to sktPortalResult with its status.
     */
    fun gonderSkt(urunKod: String, portalDate: String): SktPortalResult = portalCall {
        val code = urunKod.trim()
        val date = portalDate.trim()
        if (code.isBlank() || date.isBlank()) throw IllegalStateException("Ürün kodu ve tarih gerekli. Gönderilmedi.")
        val html = getSktHtml()
        val token = extractToken(html)
            ?: throw IllegalStateException("SKT doğrulama anahtarı okunamadı. Gönderilmedi.")
        val (status, bytes) = postRaw(
            "/SKTFiyatIstek/Gonder",
            token,
            sktGonderFields(code, date),
            refererPath = "/SKTFiyatIstek"
        )
        if (bytes.isEmpty()) throw IllegalStateException("Portal boş yanıt verdi (HTTP $status). Gönderilmedi.")
        val posted = String(bytes, Charsets.UTF_8)
        if (posted.isBlank()) throw IllegalStateException("Portal boş yanıt verdi (HTTP $status). Gönderilmedi.")
        if (isPortalLogin(posted)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP $status). Gönderilmedi.")
        sktPortalResult(status, posted)
    }

    /**
     * Accepts the SKT page only when all of these hold, in this order: the final URL is https on
     * the portal host, the body is non-blank and not a login page, the status is 2xx, and
     * isSktFiyatForm finds the form. A login page served with status 500 therefore reports the
     * login case.
     */
    private fun getSktHtml(): String {
        if (base.isBlank()) throw IllegalStateException("Portal oturumu yok")
        return http.newCall(Request.Builder().url("$base/SKTFiyatIstek")
            .header("User-Agent", UA)
            .header("Accept", "text/html")
            .header("Referer", "$base/Home")
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .get().build()).execute().use { resp ->
            val html = resp.body?.string().orEmpty()
            // resp.request is the last request of any redirect chain, so this checks where the
            // client ended up, not where it started.
            val finalUrl = resp.request.url
            if (!isPortalUrl(finalUrl)) {
                throw IllegalStateException("Portal adresi hatalı")
            }
            if (html.isBlank()) throw IllegalStateException("Portal SKT sayfası boş (HTTP ${resp.code}). Gönderilmedi.")
            if (isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${resp.code}). Gönderilmedi.")
            if (!resp.isSuccessful) {
                val hint = portalHttpError(resp.code, html)
                throw IllegalStateException(
                    if (hint == "HTTP ${resp.code}") "Portal SKT sayfası açılmadı (HTTP ${resp.code}). Gönderilmedi."
                    else "$hint Gönderilmedi."
                )
            }
            if (!isSktFiyatForm(html)) throw IllegalStateException("Portal SKT formu bulunamadı. Gönderilmedi.")
            html
        }
    }

    /** Hataları kullanıcıya gösterilecek portal mesajına çevirir. */
    private fun <T> portalCall(block: () -> T): T {
        // Wraps every public action except etiketReachable, so callers only see
        // IllegalStateException carrying user-facing text.
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // friendlyPortalError keeps a non-blank message, so the original exception is rethrown
            // as is. Only a blank message is replaced, with mapNetError's text.
            val friendly = friendlyPortalError(e)
            if (friendly == e.message) throw e
            throw IllegalStateException(friendly)
        } catch (e: Exception) {
            // Any other exception, such as an IOException from execute, becomes an
            // IllegalStateException with mapNetError's message; the original cause is not
            // attached.
            throw IllegalStateException(friendlyPortalError(e))
        }
    }

    /**
     * Posts with a fresh Etiket Basım token and always returns an Etiket Basım page: the POST
     * answer if it is one, otherwise a second GET of the page.
     */
    private fun postEtiket(path: String, urunKod: String): String {
        val token = freshToken()
        val (code, bytes) = postRaw(path, token, mapOf("" to urunKod, "SelectedValue" to ""))
        val html = String(bytes, Charsets.UTF_8)
        if (isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP $code)")
        // A status not starting with "2" fails only when the body is not an Etiket Basım page. For
        // example, 500 with a valid page still counts, while 404 with an error page throws.
        if (!code.toString().startsWith("2") && !isEtiketPage(html)) {
            throw IllegalStateException(portalHttpError(code, html))
        }
        return if (isEtiketPage(html)) html else getEtiketHtml()
    }

    /**
     * A stricter form of postEtiket. The POST answer itself must be a non-empty Etiket Basım page,
     * with no fallback GET.
     */
    private fun postEtiketVerified(path: String, urunKod: String): String {
        val token = freshToken()
        val (code, bytes) = postRaw(path, token, mapOf("" to urunKod, "SelectedValue" to ""))
        if (bytes.isEmpty()) throw IllegalStateException("Portal boş yanıt verdi (HTTP $code)")
        val html = String(bytes, Charsets.UTF_8)
        if (html.isBlank()) throw IllegalStateException("Portal boş yanıt verdi (HTTP $code)")
        // The login form is detected by its two input names as well as by isPortalLogin, and
        // either one alone is enough to fail.
        val loginForm = html.contains("name=\"MagazaKodu\"") && html.contains("name=\"Sifre\"")
        if (loginForm || isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP $code)")
        if (!isEtiketPage(html)) {
            val err = portalHttpError(code, html)
            throw IllegalStateException(if (err == "HTTP $code") "Etiket Basım yanıtı gelmedi (HTTP $code)" else err)
        }
        return html
    }

    /**
     * Each call does its own GET of /EtiketBasim, so every POST uses a token from a page fetched
     * just before it.
     */
    private fun freshToken(): String =
        extractToken(getEtiketHtml()) ?: throw IllegalStateException("Etiket Basım doğrulama anahtarı okunamadı")

    /**
     * Serves both as the token source and as postEtiket's fallback page. Checks run login page
     * first, then status, then isEtiketPage, whose failure reports portalHint's text when there is
     * any.
     */
    private fun getEtiketHtml(): String {
        if (base.isBlank()) throw IllegalStateException("Portal oturumu yok")
        return http.newCall(Request.Builder().url("$base/EtiketBasim")
            .header("User-Agent", UA)
            .header("Accept", "text/html")
            .header("Referer", "$base/Home")
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .get().build()).execute().use { resp ->
            val html = resp.body?.string().orEmpty()
            if (isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${resp.code})")
            if (!resp.isSuccessful) throw IllegalStateException(portalHttpError(resp.code, html))
            if (!isEtiketPage(html)) {
                val hint = portalHint(html)
                throw IllegalStateException(hint.ifBlank { "Etiket Basım sayfası açılmadı (HTTP ${resp.code})" })
            }
            html
        }
    }

    /**
     * Checks the final host, blank body and login page first. Status and isKasaFiyatPage are then
     * checked together, so either failure yields the portalHttpError text or a fixed fallback.
     */
    private fun getKasaFiyatHtml(): String {
        if (base.isBlank()) throw IllegalStateException("Portal oturumu yok")
        return http.newCall(Request.Builder().url("$base/KasaFiyatTalepEncore")
            .header("User-Agent", UA)
            .header("Accept", "text/html")
            .header("Referer", "$base/Home")
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .get().build()).execute().use { resp ->
            val html = resp.body?.string().orEmpty()
            val finalUrl = resp.request.url
            if (!isPortalUrl(finalUrl)) {
                throw IllegalStateException("Portal adresi hatalı")
            }
            if (html.isBlank()) throw IllegalStateException("Kasaya fiyat aktarma sayfası boş (HTTP ${resp.code})")
            if (isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${resp.code})")
            if (!resp.isSuccessful || !isKasaFiyatPage(html)) {
                val err = portalHttpError(resp.code, html)
                throw IllegalStateException(
                    if (err == "HTTP ${resp.code}") "Kasaya fiyat aktarma sayfası açılmadı (HTTP ${resp.code})" else err
                )
            }
            html
        }
    }

    /** Portal /EtiketBasimErtesiGun etiket listesi sayfası. */
    private fun getErtesiGunHtml(): String {
        if (base.isBlank()) throw IllegalStateException("Portal oturumu yok")
        return http.newCall(Request.Builder().url("$base/EtiketBasimErtesiGun")
            .header("User-Agent", UA)
            .header("Accept", "text/html")
            .header("Referer", "$base/Home")
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .get().build()).execute().use { resp ->
            val html = resp.body?.string().orEmpty()
            val okUrl = isPortalUrl(resp.request.url)
            if (!okUrl) throw IllegalStateException("Portal adresi hatalı")
            val finalPath = resp.request.url.encodedPath.trimEnd(*charArrayOf())
            // Unlike the other page fetches, this also requires the final path to be
            // /EtiketBasimErtesiGun, compared case-insensitively. A redirect elsewhere fails even
            // with HTTP 200.
            if (!finalPath.equals("/EtiketBasimErtesiGun", ignoreCase = true)) {
                throw IllegalStateException("Ertesi gün sayfası açılmadı (HTTP ${resp.code})")
            }
            if (html.isBlank()) throw IllegalStateException("Ertesi gün sayfası boş (HTTP ${resp.code})")
            if (isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${resp.code})")
            if (!resp.isSuccessful) throw IllegalStateException(portalHttpError(resp.code, html))
            if (!isErtesiGunPage(html)) {
                val hint = portalHint(html)
                throw IllegalStateException(hint.ifBlank { "Ertesi gün sayfası açılmadı (HTTP ${resp.code})" })
            }
            html
        }
    }

    /**
     * The page behind this token may come either from a direct GET or from the POST fallback in
     * getManuelHtml.
     */
    private fun freshManuelToken(): String =
        extractToken(getManuelHtml())
            ?: throw IllegalStateException("Manuel yazdırma doğrulama anahtarı okunamadı")

    /**
     * Tries a direct GET first, and the use block returns null instead of throwing when the
     * status, final path or isManuelPage does not fit. Only a wrong host or a login page fails
     * outright; a null result leads to openManuelFromErtesiGun.
     */
    private fun getManuelHtml(): String {
        if (base.isBlank()) throw IllegalStateException("Portal oturumu yok")
        val direct = http.newCall(Request.Builder().url("$base/EtiketBasimErtesiGunManuel")
            .header("User-Agent", UA)
            .header("Accept", "text/html")
            .header("Referer", "$base/EtiketBasimErtesiGun")
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .get().build()).execute().use { resp ->
            val html = resp.body?.string().orEmpty()
            if (!isPortalUrl(resp.request.url)) {
                throw IllegalStateException("Portal adresi hatalı")
            }
            // A blank body skips the login check and falls through to the null result.
            if (html.isNotBlank() && isPortalLogin(html)) {
                throw IllegalStateException("Portal giriş sayfası döndü (HTTP ${resp.code})")
            }
            val path = resp.request.url.encodedPath.trimEnd(*charArrayOf())
            if (!resp.isSuccessful || !path.equals("/EtiketBasimErtesiGunManuel", ignoreCase = true) || !isManuelPage(html)) null
            else html
        }
        if (direct != null) return direct
        return openManuelFromErtesiGun()
    }

    /**
     * Manuel yazdırma sayfasını Ertesi Gün sayfasının anahtarıyla POST atarak açar.
     */
    private fun openManuelFromErtesiGun(): String {
        // The manual page is opened by posting the next-day page's token with an empty
        // SelectedValueSQL, so that page is fetched first.
        val listHtml = getErtesiGunHtml()
        val token = extractToken(listHtml)
            ?: throw IllegalStateException("Ertesi gün doğrulama anahtarı okunamadı")
        val (code, bytes) = postRaw(
            "/EtiketBasimErtesiGunManuel",
            token,
            mapOf("SelectedValueSQL" to ""),
            refererPath = "/EtiketBasimErtesiGun"
        )
        if (bytes.isEmpty()) throw IllegalStateException("Manuel yazdırma sayfası boş (HTTP $code)")
        val html = String(bytes, Charsets.UTF_8)
        if (html.isBlank()) throw IllegalStateException("Manuel yazdırma sayfası boş (HTTP $code)")
        if (isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP $code)")
        if (!isManuelPage(html)) {
            val err = portalHttpError(code, html)
            throw IllegalStateException(if (err == "HTTP $code") "Manuel yazdırma sayfası açılmadı (HTTP $code)" else err)
        }
        return html
    }

    /**
     * Works like postEtiketVerified but uses the manual page's token and referer, and requires
     * isManuelPage as the page type.
     */
    private fun postManuelVerified(path: String, urunKod: String): String {
        val token = freshManuelToken()
        val (code, bytes) = postRaw(
            path, token, mapOf("" to urunKod, "SelectedValue" to ""),
            refererPath = "/EtiketBasimErtesiGunManuel"
        )
        if (bytes.isEmpty()) throw IllegalStateException("Portal boş yanıt verdi (HTTP $code)")
        val html = String(bytes, Charsets.UTF_8)
        if (html.isBlank()) throw IllegalStateException("Portal boş yanıt verdi (HTTP $code)")
        val loginForm = html.contains("name=\"MagazaKodu\"") && html.contains("name=\"Sifre\"")
        if (loginForm || isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP $code)")
        if (!isManuelPage(html)) {
            val err = portalHttpError(code, html)
            throw IllegalStateException(if (err == "HTTP $code") "Manuel yazdırma sayfası gelmedi (HTTP $code)" else err)
        }
        return html
    }

    /**
     * The component functions let callers destructure it, as in val (code, bytes) = postRaw(...);
     * path is read by name where a caller needs it.
     */
    private class PortalPost(val code: Int, val bytes: ByteArray, val path: String) {
        operator fun component1(): Int = code
        operator fun component2(): ByteArray = bytes
        operator fun component3(): String = path
    }

    /** Antiforgery anahtarıyla portal formuna POST atar; yanıt kodu, gövdesi ve son yolu döner. */
    private fun postRaw(
        path: String,
        token: String,
        fields: Map<String, String>,
        refererPath: String = "/EtiketBasim",
        repeated: List<Pair<String, String>> = emptyList()
    ): PortalPost {
        // Form order is the token first, then fields in map insertion order, then repeated pairs
        // in list order. repeated can hold the same key many times, which a Map cannot.
        if (base.isBlank()) throw IllegalStateException("Portal oturumu yok")
        val form = FormBody.Builder().apply {
            add("__RequestVerificationToken", token)
            fields.forEach { (key, value) -> add(key, value) }
            repeated.forEach { (key, value) -> add(key, value) }
        }.build()
        return http.newCall(
            Request.Builder()
                .url("$base$path")
                .post(form)
                .header("User-Agent", UA)
                .header("Referer", "$base$refererPath")
                .header("Origin", base)
                .header("Accept", "text/html,application/pdf,*/*")
                .header("Cache-Control", "no-cache, no-store")
                .header("Pragma", "no-cache")
                .build()
        ).execute().use { resp ->
            val finalUrl = resp.request.url
            // Checked after redirects were followed, so a redirect that leaves https on the portal
            // host throws before the body is read.
            val okUrl = isPortalUrl(finalUrl)
            if (!okUrl) throw IllegalStateException("Portal adresi hatalı")
            // A missing body counts as zero bytes, which callers report as an empty response.
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            // path is the final URL's encoded path, with "/" used when it comes out blank.
            PortalPost(resp.code, bytes, finalUrl.encodedPath.trimEnd(*charArrayOf()).ifBlank { "/" })
        }
    }

    /** PDF doğrula veya portal/HTML hatasını netleştir. */
    private fun pdfOrFail(code: Int, bytes: ByteArray): ByteArray {
        // Checks run in order: empty bytes, a PDF payload returned as is, then the bytes decoded
        // as UTF-8 to explain what came instead.
        if (bytes.isEmpty()) throw IllegalStateException("PDF boş (HTTP $code)")
        if (isPdfPayload(bytes)) return bytes
        val html = String(bytes, Charsets.UTF_8)
        if (html.isBlank()) throw IllegalStateException("PDF boş (HTTP $code)")
        if (isPortalLogin(html)) throw IllegalStateException("Portal giriş sayfası döndü (HTTP $code)")
        // Text that looks like HTML (starting with "<" after leading whitespace, or containing an
        // html or doctype tag in any case) reports portalHint's text or a fixed "PDF gelmedi"
        // message. Other text goes through portalHttpError.
        if (html.trimStart().let { it.startsWith("<") || it.contains("<html", true) || it.contains("<!doctype", true) }) {
            val hint = portalHint(html)
            throw IllegalStateException(hint.ifBlank { "PDF gelmedi (HTTP $code)" })
        }
        val err = portalHttpError(code, html)
        throw IllegalStateException(if (err == "HTTP $code") "PDF gelmedi (HTTP $code)" else err)
    }

    /** Only https addresses on the portal host are accepted, before a request and after redirects. */
    private fun isPortalUrl(url: HttpUrl) = url.isHttps && url.host.equals(PortalSsl.HOST, true)

    /**
     * UA is sent as User-Agent on every request this class makes.
     */
    private companion object {
        const val UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36 RetailTerminal/1.0"
    }
}

/** Portal hatasını kullanıcıya gösterilecek mesaja çevirir; okunur mesajı olan hata olduğu gibi kalır. */
fun friendlyPortalError(e: Throwable): String =
    if (e is IllegalStateException && !e.message.isNullOrBlank()) e.message!!
    else mapNetError("Portal", e).message!!
