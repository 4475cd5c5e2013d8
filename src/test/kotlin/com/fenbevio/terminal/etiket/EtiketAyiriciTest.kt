/*
 * Drives the label-splitter screen under Robolectric. Each test composes the screen, which also
 * captures its activity, then feeds a file back through the screen's own "PDF Seç" picker as an
 * activity result, and waits for the screen's result texts. The first test checks how seven drawn
 * labels are grouped. The second checks the messages for a PDF with no text and for a file that is
 * not a PDF. screen() must run before pick(), since pick() needs the activity that screen() sets.
 */
package com.fenbevio.terminal.etiket

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.ui.EtiketAyiriciScreen
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LabelPdf

@RunWith(RobolectricTestRunner::class)
class EtiketAyiriciTest {
    @get:Rule val compose = ScreenRule()
    /**
     * Set by screen() from the composition's LocalContext. If pick() is called before screen(),
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: ComponentActivity

    /** Picks [bytes] as a file through the screen's own PDF picker. */
    private fun pick(bytes: ByteArray) {
        val file = File.createTempFile("etiket", ".pdf").apply { writeBytes(bytes) }
        compose.onNodeWithText("PDF Seç").performClick()
        // The button click must already have started an activity for result.
        // nextStartedActivityForResult consumes that request, and receiveResult answers it with
        // RESULT_OK and the temp file's Uri, as a document picker would.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun screen() = compose.setContent {
        activity = LocalContext.current as ComponentActivity
        EtiketAyiriciScreen(onBack = {})
    }

    @Test
    fun splitsAPickedLabelPdfIntoItsGroups() {
        screen()
        // Local helper that pairs a label's code with its printed lines, in the order
        // LabelPdf.draw takes them.
        fun label(code: String, vararg lines: String) = LabelPdf.Label(code, lines.toList())
        pick(LabelPdf.draw(listOf(
            label("10-1000012", "Fenbevio", "Tam Yağlı Süt 1 L", "32", ",50"),
            label("24-1000036", "Fenbevio", "Laktozsuz Süt 1 L", "42", ",00"),
            label("10-1000043", "Fenbevio", "Süt Tozu 500 g", "120", ",00", "99,90"),
            label("19-1000203", "Manav", "Domates", "34", ",90"),
            label("10-1000067", "Fenbevio", "Sütlaç 150 g", "0", ",00"),
            label("10-1000029", "Fenbevio", "Yarım Yağlı Süt 1 L", "31", ",00"),
            label("10-1000142", "^Fenbevio", "Kaşar Peyniri 400 g", "175", ",00"),
        )))
        // The split result arrives later than the pick. Waiting up to 10 seconds for one of its
        // group texts keeps the other checks from running against the screen before the result is
        // in.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Sarı · 2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("etiket.pdf · 2 sayfa · 7 etiket").assertExists()
        // The seven labels are expected to tally 2 + 3 + 1 + 1: Sarı holds 1000012 and 1000029;
        // Turuncu holds three, split as Grup Spot 2 and Çarpılı Fiyat 1; Manav holds the Domates
        // label; Sıfır fiyat holds the label printed 0,00.
        compose.onNodeWithText("1000012, 1000029").assertExists()
        compose.onNodeWithText("Turuncu · 3").assertExists()
        compose.onNodeWithText("1000036, 1000043, 1000142").assertExists()
        compose.onNodeWithText("Grup Spot: 2 · Çarpılı Fiyat: 1").assertExists()
        compose.onNodeWithText("Manav · 1").assertExists()
        compose.onNodeWithText("Sıfır fiyat · 1").assertExists()
        compose.onNodeWithText("1000067").assertExists()
    }

    @Test
    fun aPdfWithoutLabelsAndAFileThatIsNoPdfAreTold() {
        screen()
        // An empty label list still makes a PDF, but one with no readable text, and the screen
        // must say so.
        pick(LabelPdf.draw(emptyList()))
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("PDF içinde okunabilir metin yok.")).fetchSemanticsNodes().isNotEmpty() }
        // The second pick on the same screen is CSV text inside a .pdf file. It must be rejected
        // as not a PDF, not read as an empty one.
        pick("Ad;Fiyat\nSüt;32,50\n".toByteArray())
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Geçerli bir PDF dosyası değil.")).fetchSemanticsNodes().isNotEmpty() }
    }
}
