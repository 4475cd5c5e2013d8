// Stand-in for the store portal (https://portal.retail.example): the login by store code and password
// with its anti-forgery token, and the home page.
package standin

import java.util.UUID

class Portal : Server {
    private val sessions = Sessions<Account>(".AspNetCore.Session")
    private val tokens = Sessions<String>(".AspNetCore.Antiforgery.portal")

    override fun handle(req: Req): Resp {
        val who = sessions.of(req)
        return when {
            req.path == "/" && req.method == "POST" -> login(req)
            who == null -> loginPage(null)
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
