package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.EncoreStoreProfile
import org.json.JSONObject

/** EncorePOS merkez sayfalarından okunan alanlar. */
object EncoreParser {
    private val selectedStore =
        Regex("""<option[^>]*value="(\d+)"[^>]*\bselected\b[^>]*>\s*([^<]*?)\s*</option>""", RegexOption.IGNORE_CASE)
    private val trailingCode = Regex("""\((\d+)\)\s*$""")

    /**
     * Mağaza seçicisindeki seçili mağaza: değeri Encore mağaza no, metni mağaza adı; mağaza kodu adın
     * sonundaki parantezden, yoksa e-postanın başındaki rakamlardan okunur.
     */
    fun parseDashboardProfile(html: String, email: String): EncoreStoreProfile? {
        val m = selectedStore.find(html) ?: return null
        val name = m.groupValues[2]
        val code = trailingCode.find(name)?.groupValues?.get(1)
            ?: email.substringBefore('@').takeWhile { it.isDigit() }
        return EncoreStoreProfile(encoreStoreId = m.groupValues[1], storeCode = code, name = name)
    }

    /** Ciro panosundaki kutunun değeri: başlığından sonraki `count` alanı; boşsa null. */
    private fun dashboardTile(html: String, title: String): String? =
        Regex("""${Regex.escape(title)}\s*</[^>]+>\s*<[^>]*class="count"[^>]*>\s*([^<]*?)\s*<""")
            .find(html)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

    fun parseKdvSiz(html: String): String? = dashboardTile(html, "KDV Hariç Ciro")
    fun parseKdvli(html: String): String? = dashboardTile(html, "KDV Dahil Ciro")
    fun parseFisSayisi(html: String): String? = dashboardTile(html, "Fiş Sayısı")

    private val tableRow = Regex("""<tr[^>]*>(.*?)</tr>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val tableCell = Regex("""<td[^>]*>(.*?)</td>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /**
     * Ürün satış raporu tablosunun [code] koduna ya da barkoduna ait satırları: hücreler sırayla kod,
     * barkod, ad, birim, miktar (Türkçe sayı biçimi).
     */
    fun parseProductSalesRows(html: String, code: String): List<JSONObject> =
        tableRow.findAll(html).mapNotNull { row ->
            val cells = tableCell.findAll(row.groupValues[1]).map { unescape(it.groupValues[1].trim()) }.toList()
            if (cells.size < 5 || (!cells[0].equals(code.trim(), true) && !cells[1].equals(code.trim(), true))) return@mapNotNull null
            JSONObject().put("code", cells[0]).put("barcode", cells[1]).put("name", cells[2]).put("unit", cells[3]).put("qty", cells[4])
        }.toList()

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
}
