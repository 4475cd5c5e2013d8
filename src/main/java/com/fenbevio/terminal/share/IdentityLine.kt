package com.fenbevio.terminal.share

/** Kimlik satırı: kod ve kaydırılmış ad satırları. */
internal class IdentityLine(
    /** wrap edilmiş ad satırları */
    val lines: List<String>,
    val code: String,
    val block: Int
)
