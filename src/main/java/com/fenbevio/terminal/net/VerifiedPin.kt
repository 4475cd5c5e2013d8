package com.fenbevio.terminal.net

/** Doğrulanmış konum işareti. */
data class VerifiedPin(
    val embedUrl: String,
    val placeId: String,
    val lat: Double?,
    val lng: Double?,
)
