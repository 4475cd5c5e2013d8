/*
 * Holds two Compose colors, ink and wash, as one data-class value with equality and copy.
 */
package com.fenbevio.terminal.ui

import androidx.compose.ui.graphics.Color

internal data class TonePaint(val ink: Color, val wash: Color)
