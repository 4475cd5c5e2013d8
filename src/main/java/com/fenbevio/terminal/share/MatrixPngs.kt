package com.fenbevio.terminal.share

import java.io.File

/** Aynı tablonun iki yönde çizilmiş PNG dosyaları. */
data class MatrixPngs(val storesOnTop: File, val productsOnTop: File)
