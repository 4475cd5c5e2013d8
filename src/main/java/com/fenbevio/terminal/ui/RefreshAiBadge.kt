package com.fenbevio.terminal.ui

/** Re-read the badge from the server; null on failure. */
internal suspend fun ProductViewModel.refreshAiBadge(): String? =
    runCatching { aiApi.badge() }.getOrNull()
