package com.fenbevio.terminal.ui

/** Ekranda gösterilen bir işin ilerleme durumu. */
data class LiveJob(
    val title: String,
    val step: String,
    val headline: String,
    val detail: String,
    val done: Int,
    val total: Int,
    /** İşe ait konsol satırları. */
    val lines: List<String> = emptyList(),
)
