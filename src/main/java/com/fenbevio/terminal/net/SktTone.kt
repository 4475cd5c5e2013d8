package com.fenbevio.terminal.net

/** Tarih aciliyeti. */
enum class SktTone { FAR, NEAR, SOON }
