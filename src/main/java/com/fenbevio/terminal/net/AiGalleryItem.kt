/*
 * Gallery image from an AI reply; sourceUrl is null when blank or absent.
 */
package com.fenbevio.terminal.net

data class AiGalleryItem(
    val url: String,
    val title: String,
    val sourceUrl: String?,
)
