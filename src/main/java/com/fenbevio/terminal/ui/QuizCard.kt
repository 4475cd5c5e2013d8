package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.ArifExam
import com.fenbevio.terminal.net.ArifOption
import com.fenbevio.terminal.net.ArifQuestion

/** Sınav, soru ve şıklarından oluşan kart. */
data class QuizCard(val exam: ArifExam, val question: ArifQuestion, val options: List<ArifOption>)
