package com.fenbevio.terminal.data

import com.fenbevio.terminal.model.EncoreLogin
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private const val SHARED_CODES = "_shared"
private const val LEGACY_CODES = "_legacy"
private const val SHARED_BINDS = "_binds"

/** Encore sync gövdesi. */
internal fun buildEncoreJson(
    login: EncoreLogin,
    catalog: JSONArray,
    day: String,
    ciroKdv: String?,
    ciroNet: String?,
    sales: List<JSONObject>,
): String {
    val updates = JSONArray()
    for (i in 0 until catalog.length()) {
        val p = catalog.optJSONObject(i) ?: continue
        // Drops a trailing dash plus six digits from the name, e.g. "Ayran-123456" becomes
        // "Ayran".
        val name = p.optString("name").replace(Regex("-\\d{6}$"), "").trim()
        val code = p.optString("code")
        val barcode = p.optString("barcode").ifBlank { code }
        // An explicit non-null price wins; otherwise priceStr is parsed with trDouble.
        val price = if (p.has("price") && !p.isNull("price")) {
            p.optDouble("price")
        } else trDouble(p.optString("priceStr"))
        updates.put(JSONObject()
            .put("code", code)
            .put("barcode", barcode)
            .put("name", name)
            .put("price", price ?: JSONObject.NULL)
            .put("maktx", name)
            .put("ean11", barcode)
            .put("unit", p.optString("unit"))
            .put("isActive", p.optBoolean("isActive", true)))
    }
    val salesArr = JSONArray()
    sales.forEach { salesArr.put(it) }
    val ciro = JSONObject().put("date", day)
    // Revenue fields are left out when null; the date is always present.
    if (ciroKdv != null) ciro.put("kdvHaric", ciroKdv)
    if (ciroNet != null) ciro.put("netSatis", ciroNet)
    return JSONObject()
        .put("storeCode", login.storeCode)
        .put("encoreStoreId", login.storeId)
        .put("syncedAt", OffsetDateTime.now(ZoneId.of("Europe/Istanbul")).toString())
        .put("catalogUpdates", updates)
        .put("fullCatalog", updates)
        .put("ciro", ciro)
        .put("salesRows", salesArr)
        .toString()
}

fun trDouble(raw: String?): Double? {
    if (raw.isNullOrBlank()) return null
    val t = raw.trim().replace(" ", "").replace("TL", "", ignoreCase = true)
    val n = when {
        // With both separators, dot is thousands and comma is decimal: "1.234,50 TL" gives 1234.5.
        t.contains(',') && t.contains('.') -> t.replace(".", "").replace(',', '.')
        // A lone comma is the decimal mark: "12,5" gives 12.5. A lone dot stays a decimal point.
        t.contains(',') -> t.replace(',', '.')
        else -> t
    }
    return n.toDoubleOrNull()
}
