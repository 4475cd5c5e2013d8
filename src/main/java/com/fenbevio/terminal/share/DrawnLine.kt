package com.fenbevio.terminal.share

import android.graphics.Paint

/** Çizilecek tek satır: metin, boyası ve ardından bırakılacak boşluk. */
data class DrawnLine(val text: String, val paint: Paint, val gapAfter: Int = 4)
