package com.fenbevio.terminal.share

/** Önizleme ekranının beslendiği paket: tablo, uyarı notu ve başlık. */
data class MatrixPreviewPack(
    val table: MatrixTable,
    val note: String,
    val caption: String
)
