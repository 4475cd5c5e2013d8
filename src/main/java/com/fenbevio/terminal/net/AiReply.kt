package com.fenbevio.terminal.net

/** Search result: the answer text with its products, records, images and sources. */
data class AiReply(
    val answer: String,
    val matchType: String,
    val conflictingPhotos: Boolean,
    val products: List<AiProduct>,
    val express: List<AiRecord>,
    val rivals: List<AiRecord>,
    val images: List<AiGalleryItem>,
    val sources: List<AiSource>,
)
