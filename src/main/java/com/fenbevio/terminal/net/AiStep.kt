package com.fenbevio.terminal.net

/**
 * Each outcome carries an optional AiQuota alongside its own data.
 */
sealed class AiStep {
    /** [waitMs] ms bekleyip yeniden sorulacak. */
    data class Again(val waitMs: Long, val quota: AiQuota?) : AiStep()
    /** Döngü biter; [message] kullanıcıya gösterilir. */
    data class Stop(val message: String, val quota: AiQuota?) : AiStep()
    data class Success(val reply: AiReply, val quota: AiQuota?) : AiStep()
}
