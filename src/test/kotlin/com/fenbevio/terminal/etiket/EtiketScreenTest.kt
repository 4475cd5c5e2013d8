package com.fenbevio.terminal.etiket

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.LabelItem
import com.fenbevio.terminal.ui.EtiketScreen
import com.fenbevio.terminal.ui.EtiketViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Portal
import standin.StandIn

// A tall screen, so that the lists and the split boards are composed together.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class EtiketScreenTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Captured inside setContent so that the print test can read the activities the screen starts.
     */
    private lateinit var activity: Activity

    /** Opens the screen on a new list, with the portal login [password] for store 5003. */
    private fun newList(password: String = "portal-5003") {
        // The list's camera is open: the camera permission is granted, as on a device once asked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // update runs inside runBlocking, so these settings are stored before the screen and its
        // view model are composed.
        runBlocking { SettingsRepository(app).update { it.copy(liveQuery = false, portal = it.portal.copy(magazaKodu = "5003", sifre = password)) } }
        // Its own view model: viewModel()'s factory keeps the first test's Application for the whole JVM.
        compose.setContent {
            activity = LocalContext.current as Activity
            EtiketScreen(onBack = {}, vm = EtiketViewModel(app))
        }
        // Each test that calls this starts from an empty new list, not from a saved one.
        compose.onNodeWithText("Yeni Liste").performClick()
    }

    private fun scan(code: String, note: String) {
        // The text field is found as the only node with a set-text action. Submitting it through
        // the IME action runs the scan.
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNode(hasSetTextAction()).performImeAction()
        // Blocks until the expected status shows. The match is by substring, because the status
        // line can carry more than the note.
        waitFor(note)
    }

    /**
     * Polls for up to 15 seconds. A substring match on any node counts.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun scannedCodesFillTheOpenList() {
        newList()
        scan("8690000000012", "✓ Tam Yağlı Süt 1 L")
        scan("8690000000036", "✓ Laktozsuz Süt 1 L")
        // Scanning 8690000000012 a second time gives "Ürün zaten listede" and adds nothing. Four
        // scans with one repeat therefore leave "3 kalem".
        scan("8690000000012", "Ürün zaten listede")
        // A scale label: store, product 1000029 and the price printed on it.
        scan("5003100002925.00", "✓ Fiyat farklı 25.00→31.00")
        // The row shows the label's printed price followed by the current price, 25.00 → 31.00.
        compose.onNodeWithText("1000029 · etiket 25.00 → 31.00").assertExists()
        compose.onNodeWithText("3 kalem").assertExists()
        // The saved list holds the newest scan first: scanned as 12, 36 and 29, it is stored as
        // 1000029, 1000036, 1000012.
        assertEquals(listOf("1000029", "1000036", "1000012"), LocalData(app).loadLabels().first().items.map { it.code })
    }

    @Test
    fun aProductFromSearchJoinsTheList() {
        newList()
        compose.onNodeWithContentDescription("Urun ara").performClick()
        // Once search is open, more than one node has a set-text action. The placeholder text
        // picks out the search field.
        compose.onNode(hasSetTextAction() and hasText("Ürün adı, kodu veya barkod")).performTextInput("laktozsuz")
        compose.onNodeWithText("Ara").performClick()
        waitFor("Laktozsuz Süt 1 L")
        compose.onNodeWithText("Laktozsuz Süt 1 L").performClick()
        waitFor("1 kalem")
        compose.onNodeWithText("1. Laktozsuz Süt 1 L").assertExists()
    }

    @Test
    fun savedListsReopenAndOneIsDeleted() {
        val files = LocalData(app)
        val kept = files.newList()
        val saved = files.newList().let { it.copy(title = "Reyon 3", items = listOf(LabelItem("1000012", "Tam Yağlı Süt 1 L", "8690000000012", scanNo = 1))) }
        // Two lists are created. The second is replaced by a copy titled "Reyon 3" with one item,
        // matched by id, so the stored file holds one untitled list and Reyon 3.
        files.saveLabels(files.loadLabels().map { if (it.id == saved.id) saved else it })
        runBlocking { SettingsRepository(app).update { it.copy(liveQuery = false) } }
        compose.setContent { EtiketScreen(onBack = {}, vm = EtiketViewModel(app)) }
        compose.onNodeWithText("Reyon 3").performClick()
        compose.onNodeWithText("1. Tam Yağlı Süt 1 L").assertExists()
        compose.onAllNodesWithText("Sil")[0].performClick()
        // Checks the stored file, not the screen: after the delete, only the untitled list's id
        // may remain.
        compose.waitUntil(5_000) { files.loadLabels().map { it.id } == listOf(kept.id) }
    }

    @Test
    fun aListsLabelPdfIsFetchedSplitPrintedAndSent() {
        newList()
        scan("8690000000036", "✓ Laktozsuz Süt 1 L")
        scan("8690000000029", "✓ Yarım Yağlı Süt 1 L")
        scan("8690000000012", "✓ Tam Yağlı Süt 1 L")
        compose.onAllNodesWithText("Etiket Bas")[0].performClick()
        // Three scanned items give one page with three labels.
        waitFor("etiket-kucuk.pdf · 1 sayfa · 3 etiket")
        compose.onNodeWithText("Sarı · 2").assertExists()
        // The yellow board keeps scan order, 1000036 then 1000029. The third scan, 1000012, goes
        // to the orange board as the promotion.
        compose.onNodeWithText("1000036, 1000029").assertExists()
        // The promotion's label carries its campaign date.
        compose.onNodeWithText("Turuncu · 1").assertExists()
        compose.onNodeWithText("Kampanyalı: 1").assertExists()
        // A board prints through the portal: its PDF opens in a PDF app.
        compose.onAllNodesWithText("Küçük yazdır")[0].performClick()
        // waitForIdle inside the condition lets pending compose work run before each peek.
        // peekNextStartedActivity does not consume the intent, so the next line still gets it.
        compose.waitUntil(15_000) { compose.waitForIdle(); shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent wraps the PDF viewing intent in EXTRA_INTENT. That inner intent
        // carries the type and the Uri.
        val pdf = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", pdf.type)
        assertEquals("etiket-K.pdf", pdf.data!!.lastPathSegment)
        // A PDF file starts with the bytes "%PDF-". This checks that the shared cache file is an
        // actual PDF.
        assertTrue(File(activity.cacheDir, "share/etiket-K.pdf").readBytes().decodeToString(0, 5) == "%PDF-")
        compose.onNodeWithText("Sarıları gönder").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); StandIn.server<Portal>("portal.retail.example").etiket == listOf("5003" to "1000036", "5003" to "1000029") }
    }

    @Test
    fun thePortalsOwnLabelListsAreFetched() {
        newList()
        scan("8690000000036", "✓ Laktozsuz Süt 1 L")
        compose.onAllNodesWithText("Portala Gönder")[0].performClick()
        waitFor("Kayıtlar başarılı şekilde aktarıldı")
        // Sending the one-item list records exactly one store and code pair on the portal.
        assertEquals(listOf("5003" to "1000036"), StandIn.server<Portal>("portal.retail.example").etiket)
        // The terminal's scans, read back by the portal from the ETIKET table.
        compose.onNodeWithText("Terminalden").performClick()
        waitFor("terminal-etiket.pdf · 1 sayfa · 1 etiket")
        // Tomorrow's labels are the products on promotion; the price changes, those whose SAP price moved.
        compose.onNodeWithText("Ertesi Gün").performClick()
        waitFor("ertesi-gun-etiket.pdf · 1 sayfa · 4 etiket")
        compose.onNodeWithText("Fiyat Değişikliği").performClick()
        waitFor("fiyat-degisikligi.pdf · 1 sayfa · 3 etiket")
        compose.onNodeWithText("Kasaya Fiyat").performClick()
        // The till send asks for confirmation first and names the product count, 3.
        waitFor("3 ürün kasaya gönderilsin mi?")
        compose.onNodeWithText("Gönder").performClick()
        waitFor("3 ürünün fiyatı kasaya gönderildi")
        // The three codes sent for store 5003 are the price-change products, not the scanned item.
        assertEquals(listOf("1000012", "1000135", "1000197"), StandIn.server<Portal>("portal.retail.example").tills["5003"])
    }

    @Test
    fun unknownCodesEmptyListsAndARefusedPortalLogin() {
        // The wrong password only matters once the portal is used: the known barcode below still
        // scans, and only printing reports the failed login.
        newList(password = "wrong")
        // An unknown barcode adds nothing, so the list stays empty for the next check.
        scan("8690000009999", "Ürün bulunamadı")
        // An empty list has nothing to print or send.
        compose.onAllNodesWithText("Portala Gönder")[0].assertIsNotEnabled()
        scan("8690000000036", "✓ Laktozsuz Süt 1 L")
        compose.onAllNodesWithText("Etiket Bas")[0].performClick()
        waitFor("Portal girişi olmadı")
    }
}
