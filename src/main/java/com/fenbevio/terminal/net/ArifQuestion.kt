package com.fenbevio.terminal.net

/** One Arif quiz question with its answer options. */
data class ArifQuestion(
    val id: String,
    val title: String,
    val courseName: String,
    val subject: String,
    val options: List<ArifOption>,
)
