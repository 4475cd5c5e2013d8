package com.fenbevio.terminal.share

/**
 * Matris grafiğinin satır-sütun modeli: mağaza adları, ürünler ve
 * her ürün için mağaza bazında miktarlar.
 */
data class MatrixTable(
    /** Mağaza adları */
    val storeNames: List<String>,
    /** Sıralı ürün listesi */
    val products: List<MatrixProduct>,
    /** [ürünIndeksi][mağazaIndeksi] miktar */
    val qtyByProduct: List<DoubleArray>,
    /** Dönem başlığı etiketi; verilmezse "" */
    val dateLabel: String = "",
    /** Birbirine bağlı aralıklar; verilmezse boş */
    val bindSpans: List<IntRange> = emptyList()
)
