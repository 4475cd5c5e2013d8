package com.fenbevio.terminal.net

/** Image data as base64 together with its MIME type. */
data class AiImage(
    val base64: String,
    val mimeType: String,
)
