package com.fenbevio.terminal.net

/** An answer option of an Arif question. */
data class ArifOption(val id: String, val title: String, val isCorrect: Boolean)
