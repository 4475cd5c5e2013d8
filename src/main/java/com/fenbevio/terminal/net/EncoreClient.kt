/*
 * Talks to the store back-office web site over one cookie-based session. loginAndEnrich reads the
 * anti-forgery token from the login form, posts the credentials, then confirms the session by
 * loading the dashboard and parses the store profile from it. Every call shares the same cookie
 * jar and HTTP client, so login must succeed before fetchCatalog, findProduct, dashboardTop or
 * salesReport. Those calls post forms with the session cookie and fail when the server answers
 * with the login page. Catalog and product lookups send DataTables-style paging forms; the two
 * report calls return the raw response text.
 */
package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.EncoreLogin
import com.fenbevio.terminal.model.EncoreStoreProfile
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** EncorePOS merkez istemcisi: giriş, katalog, ürün arama, ciro panosu, satış raporu. */
class EncoreClient {

    /**
     * Holds the session for every request; loginAndEnrich clears it first, so cookies from an
     * earlier login cannot make the dashboard check pass.
     */
    private val jar = MemoryCookieJar()
    /**
     * Built around the shared jar, with redirects followed and a 120-second read timeout, which
     * leaves time for large catalog pages.
     */
    private val http: OkHttpClient =
        longClient(jar).newBuilder().followRedirects(true).readTimeout(120, TimeUnit.SECONDS).build()

    /** Giriş dene; hata durumunda istisna fırlatır. */
    fun login(login: EncoreLogin) {
        // Only checks that login succeeds; the parsed profile is thrown away.
        loginAndEnrich(login)
    }

    /** Giriş; mağaza profili dashboard HTML'inden, olmazsa /Store sayfasından okunur. */
    fun loginAndEnrich(login: EncoreLogin): EncoreStoreProfile = try {
        require(login.email.isNotBlank()) { "Encore e-posta boş" }
        require(login.password.isNotBlank()) { "Encore şifre boş" }
        // Clearing here means the anti-forgery cookie and session cookie both come from this
        // attempt.
        jar.clear()
        val base = login.baseUrl.trimEnd(*charArrayOf())
        val loginUrl = "$base/Identity/Account/Login"

        val loginPage = get(loginUrl)
        // The token must go back with the cookie set by the GET above; without it the POST is
        // rejected.
        val token = extractToken(loginPage)
            ?: error("Encore giriş sayfası beklenenden farklı")

        val form = FormBody.Builder()
            .add("Input.Email", login.email.trim())
            .add("Input.Password", login.password)
            .add("__RequestVerificationToken", token)
            .build()

        val posted = http.newCall(
            Request.Builder().url(loginUrl).post(form)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36 FenbevioTerminal/1.0",
                )
                .header("Referer", loginUrl)
                .header("Origin", base)
                .header("Accept", "text/html")
                .build(),
        ).execute().use { resp ->
            if (resp.code == 401 || resp.code == 403) httpFailure("Encore giriş", resp.code)
            // This body is kept only so the message below can tell wrong credentials from other
            // failures.
            resp.body?.string() ?: ""
        }

        // Oturum doğrula
        val dash = get("$base/System/Dashboard")
        // Both tests are needed: the marker text alone could appear on a page that also holds the
        // login form.
        val loggedIn = dash.contains("EncorePOS Merkez") && !isLoginPage(dash)
        check(loggedIn) {
            if (isLoginPage(posted) || isLoginPage(dash)) "Encore e-posta veya şifre hatalı" else "Encore oturumu açılmadı"
        }
        var profile = EncoreParser.parseDashboardProfile(dash, login.email)
        // This is true when the profile is null, its name is null or its name is blank; /Store is
        // then tried, and the first result is kept if /Store yields nothing.
        if (profile?.name?.isBlank() != false) {
            profile = EncoreParser.parseDashboardProfile(get("$base/Store"), login.email) ?: profile
        }
        // Only a null profile fails here; a profile with a blank name is still returned.
        checkNotNull(profile) { "Encore mağaza adı okunamadı" }
    } catch (e: IllegalStateException) {
        // Errors from check, error and checkNotNull reach the caller unchanged; everything else,
        // including IllegalArgumentException from require, goes through mapNetError.
        throw e
    } catch (e: Exception) {
        throw mapNetError("Encore giriş", e)
    }

    /**
     * Tüm ürünleri sayfalı çeker; her sayfadan sonra onPage(çekilen, toplam) çağrılır.
     */
    fun fetchCatalog(login: EncoreLogin, onPage: (fetched: Int, total: Int) -> Unit): JSONArray =
        try {
            val all = JSONArray()
            var start = 0
            val pageSize = 500
            // Starts unbounded so the loop runs until the first response supplies recordsTotal.
            var total = Int.MAX_VALUE
            while (start < total) {
                val form = getProductsForm(start, pageSize)
                val body = postForm(login, "/Product/GetProducts", form)
                val json = JSONObject(body)
                val data = json.optJSONArray("data") ?: JSONArray()
                // Total is re-read on every page. Example: with 1200 records, pages of 500, 500
                // and 200 give onPage calls (500,1200), (1000,1200) and (1200,1200), and the short
                // third page ends the loop.
                total = json.optInt("recordsTotal", data.length())
                if (data.length() == 0) break
                for (i in 0 until data.length()) all.put(data.get(i))
                onPage(all.length(), total)
                start += data.length()
                if (data.length() < pageSize) break
            }
            // An empty result throws IllegalStateException, which the first catch passes through
            // unmapped.
            check(all.length() > 0) { "Encore katalog boş" }
            all
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            throw mapNetError("Encore katalog", e)
        }

    /** Ciro panosu; ham yanıt döner. */
    @Throws(IOException::class)
    fun dashboardTop(login: EncoreLogin, begin: String, end: String): String {
        require(login.storeId.isNotBlank()) { "" }
        val body = FormBody.Builder()
            .add("begin", begin).add("end", end).add("stores", login.storeId)
            .build()
        val raw = postForm(login, "/System/DashboardTop", body)
        if (!raw.contains("count", true) && !raw.contains("", true)) {
            error("Ciro panosu okunamadı")
        }
        return raw
    }

    /** Barkod veya ürün kodu ile ürün kartından tek kayıt bul. */
    fun findProduct(login: EncoreLogin, code: String): JSONObject? {
        val needle = code.trim()
        if (needle.isEmpty()) return null
        for (statusId in listOf("-1", "1")) {
            // Tries status "-1" first, then "1". A failure or a miss with "-1" falls through to
            // "1", and the first match found is returned.
            return runCatching { matchProduct(login, needle, statusId) }.getOrNull() ?: continue
        }
        return null
    }

    private fun matchProduct(login: EncoreLogin, needle: String, statusId: String): JSONObject? {
        // The server search can return loose matches, so only the first 25 rows are checked for
        // exact equality below.
        val form = getProductsForm(0, 25, search = needle, statusId = statusId)
        val body = postForm(login, "/Product/GetProducts", form)
        val data = JSONObject(body).optJSONArray("data") ?: return null
        for (i in 0 until data.length()) {
            val row = data.optJSONObject(i) ?: continue
            val pc = row.optString("code").trim()
            val bc = row.optString("barcode").trim()
            // Matching ignores case and surrounding spaces and accepts either the product code or
            // the barcode.
            if (pc.equals(needle, true) || bc.equals(needle, true)) return row
        }
        return null
    }

    /** Tek günlük ürün satış raporu (begin=end). */
    @Throws(IOException::class)
    fun salesReport(login: EncoreLogin, day: String, productCode: String = ""): String {
        // Using one day for both begin and end limits the report to that day; productCode is sent
        // as the barcode field.
        val body = FormBody.Builder()
            .add("begin", day).add("end", day)
            .add("stores", login.storeId)
            .add("barcode", productCode)
            .add("productId", "")
            .add("salesType", "-1")
            .add("groupByUser", "false")
            .build()
        return postForm(login, "/Report/GetProductSalesReport", body)
    }

    /** DataTables AJAX formu. */
    private fun getProductsForm(
        start: Int,
        length: Int,
        search: String = "",
        statusId: String = "1",
    ): FormBody {
        // Index 0 has an empty data name; order[0][column]=1 sorts by code, and columns 3 and up
        // are marked non-orderable.
        val cols = listOf("", "code", "name", "priceStr", "unit", "vatPercent")
        val b = FormBody.Builder()
            .add("draw", "1")
            .add("start", start.toString())
            .add("length", length.toString())
            .add("search[value]", search)
            .add("search[regex]", "false")
            .add("statusId", statusId)
            .add("brandId", "-1")
            .add("suppliersId", "-1")
            .add("barcode", "")
            .add("productName", "")
            .add("order[0][column]", "1")
            .add("order[0][dir]", "")
        cols.forEachIndexed { i, col ->
            b.add("columns[$i][data]", col)
            b.add("columns[$i][name]", col)
            b.add("columns[$i][searchable]", "true")
            b.add("columns[$i][orderable]", if (i >= 3) "false" else "true")
            b.add("columns[$i][search][value]", "")
            b.add("columns[$i][search][regex]", "false")
        }
        return b.build()
    }

    /**
     * Uses login only for its baseUrl. The headers make the post look like a page-issued AJAX call
     * from the dashboard.
     */
    @Throws(IOException::class)
    private fun postForm(login: EncoreLogin, path: String, body: FormBody): String {
        val base = login.baseUrl.trimEnd(*charArrayOf())
        val req = Request.Builder()
            .url("$base$path")
            .post(body)
            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "application/json, text/html")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36 FenbevioTerminal/1.0",
            )
            .header("Referer", "$base/System/Dashboard")
            .build()
        // The body is read before the status check so the error text can be passed to httpFailure.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) httpFailure("Encore $path", resp.code, text)
            // A 200 response containing the login form means the session expired, reported as
            // IllegalStateException.
            if (isLoginPage(text)) error("Encore oturumu düştü")
            return text
        }
    }

    /**
     * Unlike postForm, this does not reject login pages, because loginAndEnrich inspects them
     * itself.
     */
    @Throws(IOException::class)
    private fun get(url: String): String {
        val req = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36 FenbevioTerminal/1.0",
            )
            .header("Accept", "text/html")
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) httpFailure("Encore", resp.code, text)
            return text
        }
    }
}
