package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.AiQuota

/**
 * Fetch the AI usage quota. Best-effort: a failure yields null.
 */
suspend fun ProductViewModel.refreshAiQuota(): AiQuota? =
    runCatching { aiApi.usage() }.getOrNull()
