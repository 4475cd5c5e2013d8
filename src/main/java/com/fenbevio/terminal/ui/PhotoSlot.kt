package com.fenbevio.terminal.ui

import android.graphics.Bitmap

/** Bir fotoğraf slotu; bitmap'i ve base64 karşılığını birlikte tutar. */
internal data class PhotoSlot(val bitmap: Bitmap, val base64: String)
