package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.ProductHit

/**
 * IT_ORDERS bloklarını canlı sipariş kalemlerine çevirir.
 * Kodu ve adı boş olan bloklar atlanır; sonlu olmayan fiyat null sayılır.
 */
fun parseLiveOrders(xml: String): List<LiveOrder> =
    itemBlocks(xml, "IT_ORDERS").mapNotNull { b ->
        val matnr = tag(b, "MATNR").trim().let { it.trimStart('0').ifBlank { it } }
        val name = tag(b, "MAKTX").trim()
        if (matnr.isBlank() && name.isBlank()) return@mapNotNull null
        LiveOrder(
            ean = tag(b, "EAN11").trim(),
            code = matnr,
            name = name.ifBlank { "—" },
            price = tag(b, "KBETR").trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() },
            unit = tag(b, "MEINS").trim(),
        )
    }

/**
 * Kamera kodunu arama parametresine getirir.
 * 15 ve daha uzun kodlarda ürün kodu 4..11 aralığından alınır;
 * daha kısa biçimler aynen geçer.
 */
fun liveEan(raw: String): String {
    val k = raw.trim()
    // Codes of 15 or more characters give the seven characters at indexes 4 to 10, so
    // "ABCD1234567XYZW" becomes "1234567".
    return if (k.length >= 15) k.substring(4, 11) else k
}

/** Arama anahtarını MATNR biçimine sabitler: rakam süz + 18 hane (baştan sıfırla doldur). */
fun padMatnr(code: String): String {
    val d = code.trim().filter(Char::isDigit)
    if (d.isEmpty()) return ""
    // Digit strings longer than 18 keep only their rightmost 18 digits; "12A3" becomes fifteen
    // zeros followed by "123".
    return d.padStart(18, '0').takeLast(18)
}

/**
 * A blank EAN yields an empty list.
 */
fun LiveOrder.asHit(): ProductHit =
    ProductHit(code, name, price, unit, listOf(ean).filter { it.isNotBlank() }, null, null, null, null, null, false, false)
