/*
 * Fixed ARGB palette: neutral background, surface, ink and border tones, plus green, orange and
 * scan families with deep, wash or ink variants.
 */
package com.fenbevio.terminal.ui

import androidx.compose.ui.graphics.Color

/** Renk paleti. */
object FenbevioColors {
    val bg = Color(0xFFF3F5F8)
    val surface = Color(0xFFFFFFFF)
    val ink = Color(0xFF172B20)
    val muted = Color(0xFF64748B)
    val border = Color(0xFFDFE7E1)
    val green = Color(0xFF157C36)
    val greenDeep = Color(0xFF115D29)
    val greenWash = Color(0xFFECF7F0)
    val greenInk = Color(0xFF245C37)
    val orange = Color(0xFFEA580C)
    val orangeDeep = Color(0xFFB6490D)
    val orangeWash = Color(0xFFFFF4E9)
    /**
     * Yellow-toned trio for scan areas: background, text and border.
     */
    val scanBg = Color(0xFFFFF9DF)
    val scanInk = Color(0xFF806013)
    val scanBorder = Color(0xFFE7CF77)
    val tabTrack = Color(0xFFF0F5F1)
    val tabIdle = Color(0xFF8A9A8F)
}
