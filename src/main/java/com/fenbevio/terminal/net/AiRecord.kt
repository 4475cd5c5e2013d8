package com.fenbevio.terminal.net

/** A simple entry: a name, an extra line and an optional link. */
data class AiRecord(val name: String, val extra: String, val url: String?)
