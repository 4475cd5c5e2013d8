/*
 * Builds a Turkish status phrase for the daily research quota: the count left, or the reset time
 * once it is used up.
 */
package com.fenbevio.terminal.net

/** Daily research quota and its Turkish status phrase. */
data class AiQuota(val remaining: Int, val limit: Int, val resetsAt: String) {
    /**
     * Zero or negative remaining counts as used up.
     */
    fun label(): String = if (remaining <= 0) {
        val reset = formatAiReset(resetsAt)
        // If the formatted reset is empty, the renewal part is left out.
        if (reset.isEmpty()) "Günlük araştırma hakkınız doldu." else "Günlük araştırma hakkınız doldu. Yenilenme: $reset"
    } else {
        "Bugün $remaining / $limit araştırma hakkı"
    }
}
