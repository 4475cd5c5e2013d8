package com.fenbevio.terminal.ui

import androidx.compose.ui.graphics.Color

/** Promo badge label with its foreground and background colors. */
internal data class PromoState(val label: String, val fg: Color, val bg: Color)
