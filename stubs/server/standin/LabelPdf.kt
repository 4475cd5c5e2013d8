// Stand-in for the portal's label print output: a label PDF drawn with pdfbox the way the portal lays
// its labels out, six to a 595 × 420 page (two columns, three rows), each label's lines from the top of
// its cell (prices large) and its code at the bottom. Turkish letters use the Latin-5 slots of a WinAnsi
// Helvetica, as the portal's PDFs do.
package standin

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSInteger
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment

object LabelPdf {
    /** One label: its code (e.g. "10-1000012") and its lines, top to bottom. */
    class Label(val code: String, val lines: List<String>)

    fun draw(labels: List<Label>): ByteArray {
        // pdfbox-android reads its font metrics through the app's assets.
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        return PDDocument().use { doc ->
            val font = latin5Helvetica()
            for (page in labels.chunked(6).ifEmpty { listOf(emptyList()) }) {
                val pdfPage = PDPage(PDRectangle(595f, 420f)).also(doc::addPage)
                PDPageContentStream(doc, pdfPage).use { s ->
                    fun text(x: Float, y: Float, size: Float, t: String) {
                        s.beginText(); s.setFont(font, size); s.newLineAtOffset(x, y); s.showText(t); s.endText()
                    }
                    page.forEachIndexed { i, label ->
                        val x = 20f + i % 2 * 297.5f
                        val top = 420f - i / 2 * 140f
                        label.lines.forEachIndexed { n, line ->
                            text(x, top - 28f - n * 18f, if (line.first().isDigit() || line.startsWith(",")) 20f else 10f, line)
                        }
                        text(x, top - 128f, 8f, label.code)
                    }
                }
            }
            ByteArrayOutputStream().also(doc::save).toByteArray()
        }
    }

    private fun latin5Helvetica(): PDType1Font {
        val differences = COSArray()
        listOf(208 to "Gbreve", 221 to "Idotaccent", 222 to "Scedilla", 240 to "gbreve", 253 to "dotlessi", 254 to "scedilla").forEach { (code, name) ->
            differences.add(COSInteger.get(code.toLong())); differences.add(COSName.getPDFName(name))
        }
        val encoding = COSDictionary().apply {
            setItem(COSName.TYPE, COSName.ENCODING)
            setItem(COSName.BASE_ENCODING, COSName.WIN_ANSI_ENCODING)
            setItem(COSName.DIFFERENCES, differences)
        }
        return PDType1Font(COSDictionary().apply {
            setItem(COSName.TYPE, COSName.FONT)
            setItem(COSName.SUBTYPE, COSName.TYPE1)
            setName(COSName.BASE_FONT, "Helvetica")
            setItem(COSName.ENCODING, encoding)
        })
    }
}
