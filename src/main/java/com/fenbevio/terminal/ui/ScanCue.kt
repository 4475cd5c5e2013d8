package com.fenbevio.terminal.ui

/** Barkod / tartı taramasına uygun bip + titreşim. */
enum class ScanCue {
    SCAN,

    MISMATCH,

    ALREADY,

    ERROR,

    OK,

    /**
     * Plays no tone and no vibration.
     */
    NONE,
}
