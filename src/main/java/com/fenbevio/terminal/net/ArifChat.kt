package com.fenbevio.terminal.net

/** /api/chat yanıtı: HTTP kodu, cevap, hata, bekleme süresi ve görsel adresleri. */
data class ArifChat(
    val code: Int,
    val answer: String?,
    val error: String?,
    val wait: Int?,
    val images: List<String>
)
