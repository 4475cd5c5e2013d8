package com.fenbevio.terminal.net

/** One piece of PDF text: its position on the page (x, y from the bottom left), its font size and text. */
data class PdfTextItem(val x: Float, val y: Float, val size: Float, val text: String)
