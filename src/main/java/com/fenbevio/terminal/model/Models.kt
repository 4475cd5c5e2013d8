/*
 * Maps a product search hit onto a WatchCode.
 */
package com.fenbevio.terminal.model

/**
 * Barcodes, passive and discontinued flags, weight fields, shortCodes, extras and statusTag are
 * not passed on.
 */
fun ProductHit.asWatchCode(): WatchCode =
    WatchCode(
        code,
        name = name,
        price = price,
        unit = unit,
        imageUrl = imageUrl,
        promoName = promoName,
        promoPrice = promoPrice,
        promoStart = promoStart,
        promoEnd = promoEnd,
    )
