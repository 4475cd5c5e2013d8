package com.fenbevio.terminal.net

/** data/exams.json'daki bir sınav ve soruları. */
data class ArifExam(
    val activityId: Int,
    val activityTitle: String,
    val activityUrl: String,
    val questions: List<ArifQuestion>
)
