package com.fenbevio.terminal.net

/** A numbered source. */
data class AiSource(val index: Int, val title: String, val url: String)
