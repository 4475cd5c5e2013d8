package com.fenbevio.terminal.net

/** PDF boşluk karakteri mi: boşluk, tab, LF, CR, VT, FF. */
internal fun Char.isPdfSpace(): Boolean =
    this == ' ' || this == '\t' || this == '\n' || this == '\r' || this == '\u000b' || this == '\u000c'
