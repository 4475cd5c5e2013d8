// Stand-in for the EncorePOS head-office site (http://encore.terminal.example:9999): the login with its
// anti-forgery token, the dashboard and store pages that name the logged-in store, the product list
// (DataTables JSON, /Product/GetProducts) from the shared catalogue, and the store report's ciro tiles
// and product sales, computed from the sales rows of stubs/data/sales.json.
package standin

import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Encore : Server {
    /**
     * The cookie keeps ASP.NET Core Identity's name, but its value is only a random key into this
     * object's in-memory map, not a protected authentication ticket, so a login lasts only as long
     * as this Encore object.
     */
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
            req.path == "/System/DashboardTop" -> dashboardTop(req, who)
            req.path == "/Report/GetProductSalesReport" -> productSales(req, who)
            else -> Resp.text("not found", 404)
        }
    }

    private fun login(req: Req): Resp {
        // The form token must equal the antiforgery cookie's value exactly; ASP.NET Core's
        // antiforgery issues different cookie and form tokens and validates them as a pair.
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

    // ---- Store report: ciro tiles and product sales from the stored sales rows ---- //

    /** One receipt line: the store's Encore id, its day, receipt number, product, quantity, VAT-free amount, VAT %. */
    private class Sale(val store: String, val day: LocalDate, val receipt: String, val code: String, val qty: Double, val net: Double, val vat: Int)

    /** The seed's rows, their days counted back from today (Istanbul) at each request. */
    private val sales: List<Sale> get() {
        val today = LocalDate.now(ZoneId.of("Europe/Istanbul"))
        val a = JSONArray(seed("sales.json"))
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Sale(o.getString("store"), today.minusDays(o.getLong("daysAgo")), o.getString("receipt"), o.getString("code"),
                o.getDouble("qty"), o.getDouble("net"), o.getInt("vat"))
        }
    }
    private val tr = Locale("tr", "TR")

    /** The rows of the asked store (only the logged-in one may be asked) between begin and end, both dotted or dashed dates. */
    private fun rows(req: Req, who: Account): List<Sale>? {
        if (req.field("stores") != who.encoreStoreId) return null
        val begin = LocalDate.parse(req.field("begin").orEmpty().replace('.', '-'))
        val end = LocalDate.parse(req.field("end").orEmpty().replace('.', '-'))
        return sales.filter { it.store == who.encoreStoreId && !it.day.isBefore(begin) && !it.day.isAfter(end) }
    }

    private fun dashboardTop(req: Req, who: Account): Resp {
        val rows = rows(req, who) ?: return Resp.text("Bu mağazaya yetkiniz yok", 403)
        val net = rows.sumOf { it.net }
        val gross = rows.sumOf { it.net * (100 + it.vat) / 100 }
        fun tile(title: String, count: String) = """<div class="tile"><h6>$title</h6><span class="count">$count</span></div>"""
        return Resp.html("""<div class="row dashboard-top">""" +
            tile("KDV Hariç Ciro", String.format(tr, "%,.2f", net)) + tile("KDV Dahil Ciro", String.format(tr, "%,.2f", gross)) +
            tile("Fiş Sayısı", rows.map { it.receipt }.distinct().size.toString()) + "</div>")
    }

    private fun productSales(req: Req, who: Account): Resp {
        val rows = rows(req, who) ?: return Resp.text("Bu mağazaya yetkiniz yok", 403)
        val wanted = req.field("barcode").orEmpty().trim().let { if (it.isEmpty()) null else Products.byCode(it)?.let(Products::code) ?: it }
        val lines = rows.filter { wanted == null || it.code == wanted }.groupBy { it.code }.map { (code, sold) ->
            val p = Products.byCode(code)
            listOf(code, p?.let(Products::barcodes)?.firstOrNull().orEmpty(), p?.getString("name").orEmpty(), p?.getString("unit").orEmpty(),
                String.format(tr, "%.3f", sold.sumOf { it.qty }).trimEnd('0').trimEnd(','))
                .joinToString("") { "<td>${esc(it)}</td>" }
        }
        return Resp.html("""<table class="table"><thead><tr><th>Kod</th><th>Barkod</th><th>Ürün</th><th>Birim</th><th>Miktar</th></tr></thead><tbody>""" +
            lines.joinToString("") { "<tr>$it</tr>" } + "</tbody></table>")
    }
}
