/*
 * Tests ArifScreen with a real ArifViewModel taken from viewModel() inside setContent, so a test
 * can read vm.ui as well as the semantics tree. The exam and chat data come from the server
 * registered for "portal.example". until polls for up to 10 s and calls waitForIdle on each pass
 * so that view model updates are applied. The tests cover exam filtering, a three-question quiz
 * and its score, a chat answer with images, the server's wait between questions, and retrying a
 * failed load.
 */
package com.fenbevio.terminal.arif

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.net.ArifApi
import com.fenbevio.terminal.ui.ArifScreen
import com.fenbevio.terminal.ui.ArifViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Arif
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class ArifScreenTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()
    /**
     * Assigned during composition in open(), so it can be read only after setContent has run.
     */
    private lateinit var vm: ArifViewModel

    private fun open() {
        compose.setContent { vm = viewModel(); ArifScreen(onBack = {}, vm = vm) }
        // Every test starts once the exam list has finished loading.
        until { !vm.ui.value.loading }
    }

    /** Waits for the network threads, letting the main looper run the view model's updates. */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    /**
     * Substring matching lets short texts such as "Doğru: 1" be found inside longer labels.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The current question, read from the view model, so answers are picked by their isCorrect
     * flag rather than by fixed text.
     */
    private fun card() = vm.ui.value.deck[vm.ui.value.index]

    private fun ask(question: String) {
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(question)
        compose.onNodeWithText("Sor").performClick()
        until { !vm.ui.value.asking }
    }

    @Test
    fun examsLoadWithoutTheDroppedOnesAndFilter() {
        open()
        listOf("Gıda Güvenliği Temel Eğitimi", "Kasa İşlemleri ve İade", "Son Kullanma Tarihi (SKT) Takibi", "Karışık sınav (7 soru)")
            .forEach { assertTrue(it, shown(it)) }
        // Exams with these names must not be listed.
        listOf("Oryantasyon", "Terfi", "Mobil", "Yeni Dönem").forEach { assertTrue(it, !shown(it)) }
        // An all-capitals query still matches "Gıda Güvenliği", while "Kasa İşlemleri" disappears.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("GIDA")
        until { !shown("Kasa İşlemleri") }
        assertTrue(shown("Gıda Güvenliği Temel Eğitimi"))
    }

    @Test
    fun aQuizOfThreeScoresARightAndAWrongPick() {
        open()
        click("Gıda Güvenliği Temel Eğitimi")
        assertTrue(shown("Soru 1 / 3"))
        // A right answer on question 1 raises the count to 1.
        click(card().options.first { it.isCorrect }.title)
        assertTrue(shown("Doğru cevap.") && shown("Doğru: 1"))
        click("Sonraki")
        val wrong = card().options.first { !it.isCorrect }.title
        click(wrong)
        // After a wrong pick, the right option is marked with "✓ ".
        assertTrue(shown("Yanlış cevap.") && shown("✓ " + card().options.first { it.isCorrect }.title))
        // Picking the marked option after a wrong answer does not change the score: the final
        // result is 2 / 3.
        click("✓ " + card().options.first { it.isCorrect }.title)
        // Önceki returns to question 1, and two Sonraki presses reach question 3.
        click("Önceki")
        assertTrue(shown("Soru 1 / 3"))
        click("Sonraki")
        click("Sonraki")
        click(card().options.first { it.isCorrect }.title)
        click("Bitir")
        // 2 right out of 3 shows as %66, so the percentage is cut down rather than rounded to 67.
        assertTrue(shown("2 / 3 doğru") && shown("Başarı: %66"))
        click("Yeniden başla")
        // Restarting goes back to question 1 with no right answers.
        assertTrue(shown("Soru 1 / 3") && shown("Doğru: 0"))
    }

    @Test
    fun aQuestionIsAnsweredWithItsImages() {
        open()
        ask("SKT yaklaşan ürünler hangi etiketle işaretlenir?")
        // The view model's answer is used as the failure message so a mismatch shows what came
        // back.
        assertTrue(vm.ui.value.chatAnswer, shown("Sarı SKT etiketi"))
        assertEquals(listOf("https://portal.example/img/skt-etiketi.png"), vm.ui.value.chatImages)
        // Tapping the thumbnail opens a large view, and tapping that view closes it.
        compose.onNodeWithContentDescription("Görsel 1").performClick()
        compose.onNodeWithContentDescription("Büyük görsel").performClick()
        compose.onNodeWithContentDescription("Büyük görsel").assertDoesNotExist()
        compose.onNodeWithText("Kapat").performClick()
        // Kapat removes the answer from the screen.
        assertTrue(!shown("Sarı SKT etiketi"))
    }

    @Test
    fun aQuestionInsideTheServersWaitIsRefused() {
        open()
        // This direct call starts the server's wait before the screen asks its own question.
        ArifApi().chat("Kasada açılış sırasında ne sayılır?", null) // another terminal asked just now
        ask("Fişsiz iade talebinde ilk adım nedir?")
        // The refused question leaves askWait between 1 and Arif.COOLDOWN seconds.
        assertTrue(shown("Yeni soru için") && vm.ui.value.askWait in 1..Arif.COOLDOWN)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Kasada ne sayılır?")
        // While the wait lasts, the send button shows the seconds left and stays disabled even
        // after new text is typed.
        compose.onNode(hasClickAction() and hasText(" sn", substring = true)).assertIsNotEnabled()
    }

    @Test
    fun examsFailingToLoadCanBeRetried() {
        val server = StandIn.server<Arif>("portal.example")
        val exams = server.data
        // With data set to null the exam load fails; the saved data is put back before the retry.
        server.data = null
        open()
        assertTrue(shown("Sorular yüklenemedi."))
        server.data = exams
        click("Tekrar dene")
        until { shown("Kasa İşlemleri ve İade") }
    }
}
