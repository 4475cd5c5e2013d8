package com.fenbevio.terminal.share

/** PNG yön seçimi: mağazalar mı ürünler mi üstte yer alsın. */
enum class MatrixAxis { STORES_ON_TOP, PRODUCTS_ON_TOP }
