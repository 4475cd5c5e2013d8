package com.fenbevio.terminal.ui

import androidx.compose.ui.graphics.Color

/** Renk paleti. */
object FenbevioColors {
    /**
     * Every value is 0xAARRGGBB with alpha FF, so all colors are fully opaque.
     */
    val Bg = Color(0xFFF3F5F8)
    val Surface = Color(0xFFFFFFFF)
    val Ink = Color(0xFF172B20)
    val Muted = Color(0xFF64748B)
    val Border = Color(0xFFDFE7E1)
    val Green = Color(0xFF157C36)
    val GreenDeep = Color(0xFF115D29)
    val GreenWash = Color(0xFFECF7F0)
    val GreenInk = Color(0xFF245C37)
    val Orange = Color(0xFFEA580C)
    val OrangeDeep = Color(0xFFB6490D)
    val OrangeWash = Color(0xFFFFF4E9)
    val ScanBg = Color(0xFFFFF9DF)
    val ScanInk = Color(0xFF806013)
    val ScanBorder = Color(0xFFE7CF77)
    val TabTrack = Color(0xFFF0F5F1)
    val TabIdle = Color(0xFF8A9A8F)
}
