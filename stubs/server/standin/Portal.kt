// Stand-in for the store portal (https://portal.retail.example): the login by store code and password
// with its anti-forgery token, and the home page.
// Label pages (Etiket): the store's label list (EtiketBasim: add, clear, the terminal's scans from the
// ETIKET table, the price changes of a day, print), next-day labels (Ertesi Gün) and their manual list,
// price changes (Fiyat Değişiklikleri), prices to the tills (Kasa Fiyat); labels print as PDFs drawn from
// the catalogue (LabelPdf). The ETIKET table is the one the SQL Server stand-in (SqlServer.kt) writes.
package standin

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Portal : Server {
    private val sessions = Sessions<Account>(".AspNetCore.Session")
    private val tokens = Sessions<String>(".AspNetCore.Antiforgery.portal")

    override fun handle(req: Req): Resp {
        val who = sessions.of(req)
        return when {
            req.path == "/" && req.method == "POST" -> login(req)
            who == null -> loginPage(null)
            req.path.startsWith("/Etiket") || req.path.startsWith("/KasaFiyat") -> labels(req, who)
            req.path == "/" || req.path == "/Home" -> Resp.html(home(who))
            req.path == "/SKTFiyatIstek" -> sktPage(null)
            req.path == "/SKTFiyatIstek/Gonder" && req.method == "POST" -> sktSend(req, who)
            else -> Resp.text("not found", 404)
        }
    }

    private fun login(req: Req): Resp {
        if (tokens.of(req) == null || tokens.of(req) != req.field("__RequestVerificationToken")) return loginPage("Oturum süresi doldu")
        val account = Accounts.byCode(req.field("MagazaKodu").orEmpty())?.takeIf { it.portalPassword == req.field("Sifre") }
            ?: return loginPage("Mağaza kodu veya şifre hatalı")
        return sessions.start(Resp.redirect("/Home"), account)
    }

    private fun loginPage(error: String?): Resp {
        val token = UUID.randomUUID().toString()
        return tokens.start(Resp.html("""<html><body><form method="post" action="/">
            ${error?.let { "<label style=\"color:red\">${esc(it)}</label>" }.orEmpty()}
            <input name="MagazaKodu"/><input name="Sifre" type="password"/>
            <input name="__RequestVerificationToken" type="hidden" value="$token"/>
            </form></body></html>"""), token)
    }

    // ── Label pages (Etiket) ─────────────────────────────────────────────────────────────────────

    /** The ETIKET table (WERKS, EAN11): codes the terminal pushed for each store. */
    val etiket: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    /** Each store's label list (EtiketBasim) and manual next-day list, as product codes in order. */
    private val labelList = ConcurrentHashMap<String, MutableList<String>>()
    private val manualList = ConcurrentHashMap<String, MutableList<String>>()
    /** Codes each store sent to its tills. */
    val tills = ConcurrentHashMap<String, MutableList<String>>()
    /**
     * Label-page form tokens go into one set that all stores share. They are never removed and
     * never matched to a cookie, so any token this object has issued passes every later POST.
     * ASP.NET Core's antiforgery ties the form token to the cookie token and to the signed-in
     * user.
     */
    private val formTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun labels(req: Req, who: Account): Resp {
        val list = labelList.getOrPut(who.code) { CopyOnWriteArrayList() }
        val manual = manualList.getOrPut(who.code) { CopyOnWriteArrayList() }
        if (req.method == "POST" && req.field("__RequestVerificationToken") !in formTokens) return Resp.html(etiketPage(list, "Oturum süresi doldu, sayfayı yenileyin"), 400)
        val codes = req.field("").orEmpty().split("\r\n", "\n").map(String::trim).filter(String::isNotEmpty)
        return when (req.path) {
            "/EtiketBasim" -> Resp.html(etiketPage(list, null))
            "/EtiketBasim/Temilze" -> { list.clear(); Resp.html(etiketPage(list, null)) }
            "/EtiketBasim/Ekle" -> Resp.html(etiketPage(list, add(list, codes)))
            "/EtiketBasim/OkutulanUrunleriGetir" ->
                Resp.html(etiketPage(list, add(list, etiket.filter { it.first == who.code }.map { it.second }) ?: "Terminalde okutulan ürün yok".takeIf { list.isEmpty() }))
            "/EtiketBasim/TarihbazliEtiketleriGetir" -> Resp.html(etiketPage(list, add(list, priceChanges())))
            "/EtiketBasim/YazdirGoruntule" -> print(list) { etiketPage(list, it) }
            "/EtiketBasimErtesiGun" -> Resp.html(rowsPage("Ertesi Gün Etiketleri", "/EtiketBasimErtesiGun/Yazdir", nextDay()))
            "/EtiketBasimErtesiGun/Yazdir", "/EtiketFiyatDegisiklikleri/Yazdir" -> print(req.form["SelectedRows"].orEmpty()) { etiketPage(list, it) }
            "/EtiketFiyatDegisiklikleri/FiyatDegisikleriniYenile" -> Resp.html(rowsPage("Fiyat Değişiklikleri", "/EtiketFiyatDegisiklikleri/Yazdir", priceChanges()))
            "/EtiketBasimErtesiGunManuel" -> Resp.html(manualPage(manual, null))
            "/EtiketBasimErtesiGunManuel/Temilze" -> { manual.clear(); Resp.html(manualPage(manual, null)) }
            "/EtiketBasimErtesiGunManuel/Ekle" -> Resp.html(manualPage(manual, add(manual, codes)))
            "/EtiketBasimErtesiGunManuel/YazdirGoruntule" -> print(manual) { manualPage(manual, it) }
            "/KasaFiyatTalepEncore" -> Resp.html(page("Kasa Fiyat Talebi", """<form method="post" action="/KasaFiyatTalepEncore/EncoreFiyatGonder"><textarea name="Urunler"></textarea></form>"""))
            "/KasaFiyatTalepEncore/EncoreFiyatGonder" -> {
                val sent = req.field("Urunler").orEmpty().lines().map(String::trim).filter { Products.byCode(it) != null }
                tills.getOrPut(who.code) { CopyOnWriteArrayList() }.addAll(sent)
                Resp.html(page("Kasa Fiyat Talebi", """<form method="post" action="/KasaFiyatTalepEncore/EncoreFiyatGonder"><textarea name="Urunler"></textarea></form>""" +
                    if (sent.isEmpty()) red("Gönderilecek ürün bulunamadı") else """<label style="color:green">${sent.size} ürünün fiyatı kasaya gönderildi</label>"""))
            }
            else -> Resp.text("not found", 404)
        }
    }

    /** Adds the catalogue products of [codes] (a barcode or code) once each; the unknown ones come back as the page's message. */
    private fun add(list: MutableList<String>, codes: List<String>): String? {
        val unknown = codes.filter { code -> Products.byCode(code)?.let(Products::code)?.also { if (it !in list) list += it } == null }
        return if (unknown.isEmpty()) null else "Ürün bulunamadı: ${unknown.joinToString(", ")}"
    }

    /** Products whose price in SAP differs from the shelf (catalogue) price. */
    private fun priceChanges() = Products.all.filter { !Products.hidden(it) && it.getDouble("livePrice") != it.getDouble("price") }.map(Products::code)

    /** Tomorrow's labels: the products on promotion. */
    private fun nextDay() = Products.all.filter { !Products.hidden(it) && it.has("promotion") }.map(Products::code)

    private fun print(codes: List<String>, empty: (String) -> String): Resp =
        if (codes.isEmpty()) Resp.html(empty("Yazdırılacak etiket yok"))
        else Resp.bytes(LabelPdf.draw(codes.mapNotNull(Products::byCode).map(::label)), "application/pdf")

    /** A product's shelf label: manav (produce) codes start 19, the rest 10; a promotion shows its price, the old one and its end. */
    private fun label(p: JSONObject): LabelPdf.Label {
        fun price(v: Double) = String.format(Locale.US, "%.2f", v).replace('.', ',')
        val promo = p.optJSONObject("promotion")
        val now = price(promo?.getDouble("price") ?: p.getDouble("livePrice"))
        val lines = listOf(p.optString("brand").ifBlank { "Fenbevio" }, p.getString("name"), now.substringBefore(','), "," + now.substringAfter(',')) +
            listOfNotNull(promo?.let { price(p.getDouble("livePrice")) }, promo?.let { "Kamp. Bit. Tarihi ${it.getString("endsAt")}" })
        return LabelPdf.Label((if (p.has("weighing") || Products.barcodes(p).isEmpty()) "19-" else "10-") + Products.code(p), lines)
    }

    private fun token() = UUID.randomUUID().toString().also { formTokens += it }

    private fun red(text: String) = """<label style="color:red">${esc(text)}</label>"""

    private fun page(title: String, body: String) = """<html><body><h1>${esc(title)}</h1>
        <input name="__RequestVerificationToken" type="hidden" value="${token()}"/>$body</body></html>"""

    private fun etiketPage(list: List<String>, message: String?) = page("Etiket Basım", """
        <form method="post" action="/EtiketBasim/Ekle"><textarea name="UrunKod" id="UrunKod"></textarea><input name="SelectedValue"/></form>
        ${message?.let(::red).orEmpty()}<table>${list.joinToString("") { "<tr><td>$it</td><td><a href=\"/EtiketBasim/Delete/$it\">Sil</a></td></tr>" }}</table>""")

    private fun manualPage(list: List<String>, message: String?) = page("Manuel Etiket", """
        <form method="post" action="/EtiketBasimErtesiGunManuel/Ekle"><textarea name="UrunKod"></textarea><input name="SelectedValue"/></form>
        <form method="post" action="/EtiketBasimErtesiGunManuel/Temilze"></form><form method="post" action="/EtiketBasimErtesiGunManuel/YazdirGoruntule"></form>
        ${message?.let(::red).orEmpty()}<table id="tablo1">${list.joinToString("") { "<tr><td>$it</td></tr>" }}</table>""")

    private fun rowsPage(title: String, action: String, codes: List<String>) = page(title, """<form method="post" action="$action">
        <select name="SelectedValueSQL"><option value="K">Küçük</option></select>
        ${codes.joinToString("") { "<input type=\"checkbox\" name=\"SelectedRows\" value=\"$it\" checked/>" }}</form>""")

    private fun home(who: Account) = """<html><body><nav class="sidebar">
        <a href="/EtiketBasim">Etiket Basım</a><a href="/EtiketBasimErtesiGun">Ertesi Gün</a>
        <a href="/SKTFiyatIstek">SKT Fiyat İstek</a><a href="/KasaFiyatTalepEncore">Kasa Fiyat</a>
        </nav><h1>${esc(who.name)}</h1></body></html>"""

    // SKT price request form (/SKTFiyatIstek), which PortalClient.gonderSkt fills and posts.
    /** SKT price requests the portal took: store code, product code and the date as sent (dd.MM.yyyy). */
    val sktRequests = mutableListOf<Triple<String, String, String>>()

    private fun sktPage(message: String?): Resp {
        val token = UUID.randomUUID().toString()
        return tokens.start(Resp.html("""<html><body>${message.orEmpty()}<form method="post" action="/SKTFiyatIstek/Gonder">
            <input name="urunKod"/><input name="SktStokMiktar"/><input name="partiNo"/><input name="SKT"/><input name="TalepEdilenFiyat"/>
            <input name="__RequestVerificationToken" type="hidden" value="$token"/>
            </form></body></html>"""), token)
    }

    private fun sktSend(req: Req, who: Account): Resp {
        if (tokens.of(req) == null || tokens.of(req) != req.field("__RequestVerificationToken")) return sktPage(sktError("Oturum süresi doldu"))
        val code = req.field("urunKod").orEmpty().trim()
        val date = runCatching { java.time.LocalDate.parse(req.field("SKT").orEmpty(), java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrNull()
        val error = when {
            Products.byCode(code) == null -> "Ürün bulunamadı: ${esc(code)}"
            date == null -> "SKT tarihi okunamadı"
            date.isBefore(java.time.LocalDate.now(java.time.ZoneId.of("Europe/Istanbul"))) -> "SKT tarihi geçmiş olamaz"
            else -> null
        }
        if (error != null) return sktPage(sktError(error))
        synchronized(sktRequests) { sktRequests += Triple(who.code, code, req.field("SKT").orEmpty()) }
        return sktPage("<label style=\"color:green\">SKT fiyat talebiniz alındı.</label>")
    }

    private fun sktError(text: String) = "<div class=\"validation-summary-errors\"><ul><li>$text</li></ul></div>"
}
