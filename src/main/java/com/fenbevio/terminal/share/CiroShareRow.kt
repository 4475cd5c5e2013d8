package com.fenbevio.terminal.share

/** Tek ciro satirinin PNG icin sade hali. */
data class CiroShareRow(
    val storeName: String,
    val kdvHaric: String?,
    val kdvli: String?,
    /** Dönem etiketi; verilmezse "" */
    val dateLabel: String = "",
    /** Satırın bağlı olduğu müşteri; yoksa null */
    val musteri: String? = null
)
