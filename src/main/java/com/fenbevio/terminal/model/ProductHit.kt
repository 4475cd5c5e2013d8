package com.fenbevio.terminal.model

/** Ürün araması satırı (okutulan kod barcodes içinde). */
data class ProductHit(
    val code: String,
    val name: String,
    val price: Double?,
    val unit: String,
    val barcodes: List<String>,
    val imageUrl: String?,
    val promoName: String?,    // kampanyada ise kampanya adı, yoksa null
    val promoPrice: Double?,   // kampanya birim fiyatı
    val promoStart: String?,
    val promoEnd: String?,
    val passive: Boolean,
    // Mağazadan kaldırılmış ürün.
    val discontinued: Boolean,
    // Tartılı ürünlerde satırdaki ağırlık. null = sabit/birimli (adet veya koli).
    val weightKg: Double? = null,
    val pricePerKg: Double? = null,   // KG başına fiyat
    val lineTotal: Double? = null,    // satır toplamı
    // Aynı ürünün yan kodları.
    val shortCodes: List<String> = emptyList(),
    // Aynı koddan birden fazla satır olduğunda ilki dışındakiler.
    val extras: List<CodeLine> = emptyList(),
    // Durum etiketi (boşsa yok).
    val statusTag: String = "",
)
