package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.EncoreStoreProfile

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
}
