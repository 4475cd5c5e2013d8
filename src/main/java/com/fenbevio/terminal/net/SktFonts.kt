/*
 * Holds a regular and a bold PDFBox font as one pair.
 */
package com.fenbevio.terminal.net

import com.tom_roush.pdfbox.pdmodel.font.PDFont

internal class SktFonts(val regular: PDFont, val bold: PDFont)
