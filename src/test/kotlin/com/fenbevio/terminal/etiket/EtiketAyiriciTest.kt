package com.fenbevio.terminal.etiket

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.ui.EtiketAyiriciScreen
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One label: its cell on a 2 × 3 page (row from the top, column), code and price lines. */
class Label(val row: Int, val col: Int, val code: String, vararg val lines: String)

/** A label PDF like the portal's: 595 × 420 pages, six labels a page, each text at its place. */
fun labelPdf(vararg pages: List<Label>): ByteArray {
    PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())
    return PDDocument().use { doc ->
        for (labels in pages) {
            val page = PDPage(PDRectangle(595f, 420f)).also(doc::addPage)
            PDPageContentStream(doc, page).use { s ->
                fun text(x: Float, y: Float, size: Float, t: String) {
                    s.beginText(); s.setFont(PDType1Font.HELVETICA, size); s.newLineAtOffset(x, y); s.showText(t); s.endText()
                }
                for (l in labels) {
                    val x = 20f + l.col * 297.5f
                    val top = 420f - l.row * 140f
                    l.lines.forEachIndexed { i, line -> text(x, top - 25f - i * 18f, if (line.first().isDigit() || line.startsWith(",")) 20f else 10f, line) }
                    text(x, top - 125f, 8f, l.code)
                }
            }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }
}

@RunWith(RobolectricTestRunner::class)
class EtiketAyiriciTest {
    @get:Rule val compose = ScreenRule()
    private lateinit var activity: ComponentActivity

    /** Picks [bytes] as a file through the screen's own PDF picker. */
    private fun pick(bytes: ByteArray) {
        val file = File.createTempFile("etiket", ".pdf").apply { writeBytes(bytes) }
        compose.onNodeWithText("PDF Seç").performClick()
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
        pick(labelPdf(
            listOf(
                Label(0, 0, "01-1000012", "Fenbevio", "Tam Yagli Sut", "32", ",50"),
                Label(0, 1, "24-1000036", "Fenbevio", "Laktozsuz Sut", "42", ",00"),
                Label(1, 0, "01-1000043", "Fenbevio", "Sut Tozu", "120", ",00", "99,90"),
                Label(1, 1, "19-1000050", "Manav", "Domates", "24", ",90"),
                Label(2, 0, "01-1000067", "Fenbevio", "Deneme", "0", ",00"),
                Label(2, 1, "01-1000029", "Fenbevio", "Yarim Yagli Sut", "31", ",00"),
            ),
            listOf(Label(0, 0, "01-1000074", "^Fenbevio", "Kasar", "89", ",90")),
        ))
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Sarı · 2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("etiket.pdf · 2 sayfa · 7 etiket").assertExists()
        compose.onNodeWithText("1000012, 1000029").assertExists()
        compose.onNodeWithText("Turuncu · 3").assertExists()
        compose.onNodeWithText("1000036, 1000043, 1000074").assertExists()
        compose.onNodeWithText("Grup Spot: 2 · Çarpılı Fiyat: 1").assertExists()
        compose.onNodeWithText("Manav · 1").assertExists()
        compose.onNodeWithText("Sıfır fiyat · 1").assertExists()
        compose.onNodeWithText("1000067").assertExists()
    }

    @Test
    fun aPdfWithoutLabelsAndAFileThatIsNoPdfAreTold() {
        screen()
        pick(labelPdf(emptyList()))
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("PDF içinde okunabilir metin yok.")).fetchSemanticsNodes().isNotEmpty() }
        pick("Ad;Fiyat\nSüt;32,50\n".toByteArray())
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Geçerli bir PDF dosyası değil.")).fetchSemanticsNodes().isNotEmpty() }
    }
}
