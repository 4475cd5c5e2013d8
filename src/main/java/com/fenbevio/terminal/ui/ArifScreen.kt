/*
 * Arif AI: the training portal's exams as a quiz, and questions to Arif. ArifScreen collects the state
 * of ArifViewModel and draws its pane (Setup: the exam list with its filter and the mixed quiz; Quiz:
 * one QuizCard at a time; Done: the score), then the chat answer with its images and the ask box under
 * it, and the zoomed image over everything.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenbevio.terminal.net.ArifApi
import com.fenbevio.terminal.net.ArifExam

/**
 * Draws in this order: the status line, then one pane body chosen by the when below, then the chat
 * panel and ask box under the scrolling column, and last the zoom dialog, which sits outside the
 * scaffold so it covers everything.
 */
@Composable
fun ArifScreen(onBack: () -> Unit, vm: ArifViewModel = viewModel()) {
    // Every change to vm.ui recomposes the screen, and every pane below reads this one snapshot.
    val ui by vm.ui.collectAsState()
    TerminalScaffold("Arif AI", onBack) { p ->
        Column(Modifier.fillMaxSize().padding(p)) {
            // weight(1f) gives this column only the height left after the chat panel and ask box,
            // so those two stay visible while the quiz scrolls.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The status line shows whenever it is non-blank, also above the retry button, and
                // takes the error color only when ui.failed is set.
                if (ui.status.isNotBlank()) Text(ui.status, fontSize = 13.sp,
                    color = if (ui.failed) MaterialTheme.colorScheme.error else FenbevioColors.muted)
                // Order matters: loading wins over failed, and failed wins over the pane, so a
                // pane is drawn only when neither flag is set.
                when {
                    ui.loading -> CircularProgressIndicator(color = FenbevioColors.green)
                    ui.failed -> BigButton("Tekrar dene", vm::reload)
                    ui.pane == ArifPane.Setup -> ArifSetup(ui, vm)
                    ui.pane == ArifPane.Quiz -> ArifQuiz(ui, vm)
                    else -> ArifDone(ui, vm)
                }
            }
            // The chat panel appears only while chatOpen is set; the ask box is always drawn.
            if (ui.chatOpen) ArifChatPanel(ui, vm)
            ArifAskBox(ui, vm)
        }
    }
    // Dismissing the dialog and tapping the picture both clear the zoom through setZoom(null).
    ui.zoom?.let { url ->
        Dialog(onDismissRequest = { vm.setZoom(null) }) {
            AsyncImage(model = url, contentDescription = "Büyük görsel", contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .clickable { vm.setZoom(null) })
        }
    }
}

/** The exams whose folded title holds the folded filter, and the mixed quiz over all of them. */
@Composable
private fun ArifSetup(ui: ArifViewModel.Ui, vm: ArifViewModel) {
    // The filter is trimmed and folded the same way as each title, so matching compares folded
    // forms and not the raw text.
    val key = ArifApi.fold(ui.filter.trim())
    val shown = ui.exams.filter { ArifApi.fold(it.activityTitle).contains(key) }
    OutlinedTextField(ui.filter, vm::setFilter, Modifier.fillMaxWidth(), singleLine = true,
        placeholder = { Text("Eğitim ara") }, shape = RoundedCornerShape(10.dp))
    if (ui.notice.isNotBlank()) Text(ui.notice, color = FenbevioColors.orangeDeep, fontSize = 13.sp)
    // The count sums questions over every exam, not only the ones the filter shows; exams of 10
    // and 5 questions give "Karışık sınav (15 soru)".
    BigButton("Karışık sınav (${ui.exams.sumOf { it.questions.size }} soru)", { vm.start("mix") })
    if (shown.isEmpty()) Text("Eşleşen eğitim bulunamadı.", color = FenbevioColors.muted, fontSize = 13.sp)
    // Each row starts its own exam by its activityId as a string, while the mixed quiz passes the
    // key "mix".
    shown.forEach { ex -> ArifExamRow(ex) { vm.start(ex.activityId.toString()) } }
}

@Composable
private fun ArifExamRow(exam: ArifExam, onStart: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Clip, background and border use the same shape before clickable, so the click ripple stays
    // inside the rounded corners and the padding sits inside the clickable area.
    Column(Modifier.fillMaxWidth().clip(shape).background(Color.White)
        .border(1.dp, FenbevioColors.border, shape).clickable(onClick = onStart).padding(14.dp)) {
        Text(exam.activityTitle, color = FenbevioColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("${exam.questions.size} soru", color = FenbevioColors.muted, fontSize = 12.sp)
    }
}

@Composable
private fun ArifQuiz(ui: ArifViewModel.Ui, vm: ArifViewModel) {
    // If the index is outside the deck, the quiz pane draws nothing.
    val card = ui.deck.getOrNull(ui.index) ?: return
    // mark is null while the current card has no recorded answer; it drives the Next button and
    // the card's colors.
    val mark = ui.answers[ui.index]
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // The index is zero-based, so index 0 of a 12-card deck reads "Soru 1 / 12".
        Text("Soru ${ui.index + 1} / ${ui.deck.size}", color = FenbevioColors.muted, fontSize = 13.sp)
        Text("Doğru: ${ui.correctCount}", color = FenbevioColors.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    ArifQuestionCard(card, mark, vm::pick)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = vm::prev, enabled = ui.index > 0, shape = RoundedCornerShape(12.dp)) { Text("Önceki") }
        // Next is enabled once the card is answered, or at once for a card without options; on the
        // last card the same button reads "Bitir".
        Button(onClick = vm::next, enabled = mark != null || card.options.isEmpty(), modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(FenbevioColors.green), shape = RoundedCornerShape(12.dp)) {
            Text(if (ui.index + 1 >= ui.deck.size) "Bitir" else "Sonraki")
        }
    }
    TextButton(onClick = vm::toSetup) { Text("Eğitim listesine dön", color = FenbevioColors.muted) }
}

/** One question; once picked, the right option shows green and a wrong pick red. */
@Composable
private fun ArifQuestionCard(card: QuizCard, mark: AnswerMark?, onPick: (String) -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(Color.White).border(1.dp, FenbevioColors.border, shape)
        .padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Blank parts are dropped and repeats removed, so title "Hijyen", course "Hijyen" and a
        // blank subject print just "Hijyen".
        Text(listOf(card.exam.activityTitle, card.question.courseName, card.question.subject)
            .filter { it.isNotBlank() }.distinct().joinToString(" · "), color = FenbevioColors.muted, fontSize = 12.sp)
        Text(card.question.title, color = FenbevioColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        card.options.forEach { opt ->
            val (fg, bg) = when {
                mark != null && opt.isCorrect -> FenbevioColors.green to FenbevioColors.greenWash
                mark?.pickedId == opt.id -> WRONG to WRONG_WASH
                else -> FenbevioColors.ink to Color.White
            }
            // Before an answer no option has a sign; after it, the right option gets ✓ and a wrong
            // pick gets ✗.
            val sign = if (mark == null) "" else if (opt.isCorrect) "✓ " else if (mark.pickedId == opt.id) "✗ " else ""
            // Options are clickable only until a mark exists, so an answered card cannot be picked
            // again here; the border takes the text color on colored rows and the plain border
            // color on white ones.
            Text(sign + opt.title, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg)
                    .border(1.dp, if (bg == Color.White) FenbevioColors.border else fg, RoundedCornerShape(10.dp))
                    .clickable(enabled = mark == null) { onPick(opt.id) }.padding(12.dp))
        }
        if (mark != null) Text(if (mark.correct) "Doğru cevap." else "Yanlış cevap.", fontWeight = FontWeight.Bold,
            color = if (mark.correct) FenbevioColors.green else WRONG)
    }
}

@Composable
private fun ArifDone(ui: ArifViewModel.Ui, vm: ArifViewModel) {
    val total = ui.deck.size
    Text("Sınav bitti", color = FenbevioColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text("${ui.correctCount} / $total doğru", color = FenbevioColors.green, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
    // The percentage uses integer division, so it rounds down: 7 of 9 gives 700 / 9 = 77, and an
    // empty deck prints 0 instead of dividing by zero.
    Text("Başarı: %${if (total > 0) ui.correctCount * 100 / total else 0}", color = FenbevioColors.muted)
    BigButton("Yeniden başla", vm::again)
    OrangeButton("Eğitim listesine dön", vm::toSetup)
}

/** The question asked and Arif's answer with its images; an image opens large. */
@Composable
private fun ArifChatPanel(ui: ArifViewModel.Ui, vm: ArifViewModel) {
    // The panel is capped at 300dp and scrolls on its own, so a long answer or many images cannot
    // push the ask box off screen.
    Column(Modifier.fillMaxWidth().heightIn(max = 300.dp).background(FenbevioColors.greenWash)
        .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Arif", color = FenbevioColors.greenInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = vm::closeChat) { Text("Kapat", color = FenbevioColors.muted) }
        }
        Text(ui.chatUser, color = FenbevioColors.muted, fontSize = 13.sp)
        Text(ui.chatAnswer, color = FenbevioColors.ink, fontSize = 15.sp)
        // The bar shows while a question is in flight, under whatever answer text is current.
        if (ui.asking) LinearProgressIndicator(Modifier.fillMaxWidth(), color = FenbevioColors.green)
        // Image descriptions are numbered from 1; tapping an image makes it the zoomed one.
        ui.chatImages.forEachIndexed { i, url ->
            AsyncImage(model = url, contentDescription = "Görsel ${i + 1}", contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(10.dp))
                    .background(Color.White).clickable { vm.setZoom(url) })
        }
    }
}

/** Closed while a question is on its way and while the server's wait runs (shown in seconds). */
@Composable
private fun ArifAskBox(ui: ArifViewModel.Ui, vm: ArifViewModel) {
    Row(Modifier.fillMaxWidth().background(FenbevioColors.surface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field holds up to three lines, and the keyboard's Send action calls vm.ask directly.
        OutlinedTextField(ui.askText, vm::setAsk, Modifier.weight(1f), maxLines = 3,
            placeholder = { Text("Arif'e sorun") }, shape = RoundedCornerShape(10.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), keyboardActions = KeyboardActions(onSend = { vm.ask() }))
        // Sending needs non-blank text, no question in flight and a wait of zero; during a wait of
        // 12 the label reads "12 sn".
        Button(onClick = vm::ask, enabled = ui.askText.isNotBlank() && !ui.asking && ui.askWait == 0,
            colors = ButtonDefaults.buttonColors(FenbevioColors.green), shape = RoundedCornerShape(12.dp)) {
            Text(if (ui.askWait > 0) "${ui.askWait} sn" else "Sor")
        }
    }
}

/**
 * The red text and wash used for a wrong pick and for the wrong-answer verdict.
 */
private val WRONG = Color(0xFFB91C1C)
private val WRONG_WASH = Color(0xFFFEF2F2)
