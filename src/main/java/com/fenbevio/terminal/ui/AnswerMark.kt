/*
 * Records which answer was picked and whether it was correct.
 */
package com.fenbevio.terminal.ui

data class AnswerMark(
    val pickedId: String,
    val correct: Boolean,
)
