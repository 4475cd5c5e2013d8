package com.fenbevio.terminal.share

import android.graphics.Paint

/** Tablo satırı: ad satırları, KDV'siz, KDV'li ve müşteri sütunları ile her birinin boyası. */
internal class CiroTableLine(
    val nameLines: List<String>,
    val kdv: String,
    val kdvli: String,
    /** Müşteri sütunu metni. */
    val musteri: String,
    val kdvPaint: Paint,
    val kdvliPaint: Paint,
    val musteriPaint: Paint,
    val height: Int
)
