// Stand-in for the EncorePOS head-office site (http://encore.terminal.example:9999): the login with its
// anti-forgery token, the dashboard and store pages that name the logged-in store, and the product
// list (DataTables JSON, /Product/GetProducts) from the shared catalogue.
package standin

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Encore : Server {
    private val sessions = Sessions<Account>(".AspNetCore.Identity.Application")
    private val tokens = Sessions<String>(".AspNetCore.Antiforgery.encore")

    override fun handle(req: Req): Resp {
        val who = sessions.of(req)
        return when {
            req.path == "/Identity/Account/Login" && req.method == "GET" -> loginPage(req, null)
            req.path == "/Identity/Account/Login" -> login(req)
            who == null -> Resp.redirect("/Identity/Account/Login")
            req.path == "/System/Dashboard" || req.path == "/Store" -> Resp.html(page(who, "Pano"))
            req.path == "/Product/GetProducts" -> products(req)
            else -> Resp.text("not found", 404)
        }
    }

    private fun login(req: Req): Resp {
        if (tokens.of(req) == null || tokens.of(req) != req.field("__RequestVerificationToken")) return Resp.text("bad token", 400)
        val email = req.field("Input.Email").orEmpty().trim()
        val account = Accounts.all.firstOrNull { it.email.equals(email, true) && it.encorePassword == req.field("Input.Password") }
            ?: return loginPage(req, "Geçersiz giriş denemesi.")
        return sessions.start(Resp.redirect("/System/Dashboard"), account)
    }

    private fun loginPage(req: Req, error: String?): Resp {
        val token = UUID.randomUUID().toString()
        return tokens.start(Resp.html("""<html><head><title>EncorePOS Merkez Giriş</title></head><body>
            <form method="post">${error?.let { "<div class=\"text-danger\">${esc(it)}</div>" }.orEmpty()}
            <input name="Input.Email" value="${esc(req.field("Input.Email").orEmpty())}"/>
            <input name="Input.Password" type="password"/>
            <input name="__RequestVerificationToken" type="hidden" value="$token"/>
            </form></body></html>"""), token)
    }

    /** The product list's DataTables source: statusId 1 lists the active products, -1 all; searched by name or code. */
    private fun products(req: Req): Resp {
        val listed = Products.all.filter { req.field("statusId") == "-1" || !Products.hidden(it) }
        val search = req.field("search[value]").orEmpty()
        val hits = if (search.isBlank()) listed else Products.search(search, true).filter { it in listed }
        val start = req.field("start")?.toIntOrNull() ?: 0
        val rows = hits.drop(start).take(req.field("length")?.toIntOrNull() ?: 10).map { p ->
            JSONObject().put("code", Products.code(p)).put("barcode", Products.barcodes(p).firstOrNull().orEmpty())
                .put("name", p.getString("name")).put("unit", p.getString("unit")).put("isActive", !Products.hidden(p))
                .put("priceStr", String.format(Locale("tr", "TR"), "%,.2f TL", p.getDouble("price")))
        }
        return Resp.json(JSONObject().put("draw", req.field("draw")?.toIntOrNull() ?: 0).put("recordsTotal", listed.size)
            .put("recordsFiltered", hits.size).put("data", JSONArray(rows)).toString())
    }

    private fun page(who: Account, title: String) = """<html><head><title>EncorePOS Merkez · $title</title></head><body>
        <h1>EncorePOS Merkez</h1><span class="user">${esc(who.email)}</span>
        <select id="StoreId"><option value="${who.encoreStoreId}" selected>${esc(who.name)}</option></select>
        </body></html>"""
}
