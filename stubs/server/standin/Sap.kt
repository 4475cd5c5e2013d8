// Stand-in for SAP's SOAP services (http://203.0.113.38:8000): the store login (RFC_006) and the product
// list with its prices (RFC_099), either whole or for one EAN (the live price query). The store user is
// the store code and its password the portal password.
package standin

import org.json.JSONObject

class Sap : Server {
    override fun handle(req: Req): Resp {
        val body = req.text
        val action = req.header("SOAPAction").orEmpty()
        return when {
            action.contains("RFC_006") -> login(tag(body, "I_USER"), tag(body, "I_PASSWORD"))
            action.contains("RFC_099") -> products(body)
            else -> Resp.text("unknown SOAP action $action", 500)
        }
    }

    private fun account(user: String, password: String) = Accounts.byCode(user)?.takeIf { it.portalPassword == password }

    private fun login(user: String, password: String): Resp {
        val a = account(user, password) ?: return envelope("RFC_006", ret("E", "Kullanıcı adı veya şifre hatalı") + "<ET_INFO/>")
        return envelope("RFC_006", ret("S", "") + "<ET_INFO><item><WERKS>${a.code}</WERKS><NAME1>${esc(a.name)}</NAME1><BZIRK>B01</BZIRK></item></ET_INFO>")
    }

    private fun products(body: String): Resp {
        val user = tag(body, "IS_USER")
        account(tag(user, "WERKS"), tag(user, "PASSWORD")) ?: return envelope("RFC_099", ret("E", "Oturum açılamadı") + "<IT_ORDERS/>")
        val ean = tag(body, "I_EAN11")
        val rows = if (ean.isBlank()) Products.all.filterNot(Products::hidden) else listOfNotNull(Products.byCode(ean))
        val items = rows.joinToString("") { p ->
            "<item><MATNR>${Products.code(p).padStart(18, '0')}</MATNR><MAKTX>${esc(p.getString("name"))}</MAKTX>" +
                "<EAN11>${Products.barcodes(p).firstOrNull().orEmpty()}</EAN11><KBETR>${price(p)}</KBETR><MEINS>${p.getString("unit")}</MEINS></item>"
        }
        return envelope("RFC_099", ret("S", "") + "<IT_ORDERS>$items</IT_ORDERS>")
    }

    private fun price(p: JSONObject) = String.format(java.util.Locale.US, "%.2f", p.getDouble("livePrice")).replace('.', ',')

    private fun ret(type: String, message: String) = "<ET_RETURN><item><TYPE>$type</TYPE><MESSAGE>${esc(message)}</MESSAGE></item></ET_RETURN>"

    private fun envelope(rfc: String, inner: String) = Resp(200, """<?xml version="1.0" encoding="utf-8"?>
        <soap-env:Envelope xmlns:soap-env="http://schemas.xmlsoap.org/soap/envelope/"><soap-env:Body>
        <n0:ZHKM_MOBIL_${rfc}Response xmlns:n0="urn:sap-com:document:sap:rfc:functions">$inner</n0:ZHKM_MOBIL_${rfc}Response>
        </soap-env:Body></soap-env:Envelope>""".toByteArray(), "text/xml; charset=utf-8")

    private fun tag(xml: String, name: String) =
        Regex("<$name>([\\s\\S]*?)</$name>").find(xml)?.groupValues?.get(1)?.trim()
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&amp;", "&").orEmpty()
}
