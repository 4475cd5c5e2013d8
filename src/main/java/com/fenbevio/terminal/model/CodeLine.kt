package com.fenbevio.terminal.model

/** Ürünün ek bilgi satırı: etiket ve değer. */
data class CodeLine(val label: String, val value: String)
