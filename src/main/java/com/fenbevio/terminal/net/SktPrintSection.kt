package com.fenbevio.terminal.net

/** SKT raf etiketi baskı bölümü: başlık ve satırları. */
data class SktPrintSection(
    val title: String,
    val lines: List<SktPrintLine>,
)
