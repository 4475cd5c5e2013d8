package com.fenbevio.terminal.skt

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.data.SktSessionStore
import com.fenbevio.terminal.net.SktApi
import com.fenbevio.terminal.net.SktPortalResult
import com.fenbevio.terminal.net.sktDisplayDate
import com.fenbevio.terminal.net.sktPortalResult
import com.fenbevio.terminal.net.sktStoreDate
import com.fenbevio.terminal.net.sktToday
import com.fenbevio.terminal.ui.SktFiyatScreen
import com.fenbevio.terminal.ui.SktFiyatViewModel
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Portal
import standin.Skt
import standin.StandIn

// A tall screen, so that every card of the list is composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SktFiyatTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * vm is assigned only inside screen(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: SktFiyatViewModel
    /**
     * The getter looks the store up again on every access, and getValue throws if store "5003" is
     * missing.
     */
    private val skt get() = StandIn.server<Skt>("api.terminal.example").stores.getValue("5003")
    /**
     * today is fixed once per test instance, and the seeded dates and the expected dates are both
     * computed from it.
     */
    private val today = sktToday()

    /**
     * Clearing the saved session keeps a login stored by an earlier test from resuming here.
     */
    @Before
    fun freshSession() = runBlocking { SktSessionStore(app).clear() }

    private fun screen() = compose.setContent {
        vm = viewModel()
        SktFiyatScreen(onBack = {})
    }

    /** Main-thread work runs only while the test idles the main looper, so each check idles it first. */
    private fun until(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) { compose.waitForIdle(); condition() }

    /**
     * Unlike until, this matches the text as a substring and is satisfied by one or more nodes.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun loggedIn(vararg rows: Triple<String, String, Long>) {
        // Each Triple is a group, a code and a number of days after today. Row ids follow the
        // vararg index as s0, s1 and so on, which is why vm.delete("s0") refers to the first row
        // passed.
        rows.forEachIndexed { i, (group, code, days) ->
            skt.rows += JSONObject().put("id", "s$i").put("group", group).put("code", code).put("name", "Yağlı Şişe $code")
                .put("imageUrl", "/api/v1/images/$code.png").put("date", sktStoreDate(today.plusDays(days)))
        }
        screen()
        // Logging in through the view model skips the login form; runOnIdle calls it once
        // composition has settled.
        compose.runOnIdle { vm.login("5003", "5003") }
        until { vm.ui.value.loggedIn }
    }

    @Test
    fun logsInWithTheStoreCodeAndResumesTheSession() {
        screen()
        compose.onNodeWithText("Mağaza kodu").performTextInput("5003")
        compose.onNodeWithText("Şifre").performTextInput("1234")
        compose.onNodeWithText("Giriş").performClick()
        waitFor("Şifre hatalı.")
        // performTextInput appends text, so the store code field becomes "50039", which the server
        // does not know.
        compose.onNodeWithText("Mağaza kodu").performTextInput("9")
        compose.onNodeWithText("Giriş").performClick()
        waitFor("Bu mağaza kodu kayıtlı değil.\nhttps://wa.me/900000000000")
        // Both fields are cleared before typing, otherwise the new text would be appended to what
        // is already there.
        compose.onNodeWithText("Mağaza kodu").performTextClearance()
        compose.onNodeWithText("Mağaza kodu").performTextInput("5003")
        compose.onNodeWithText("Şifre").performTextClearance()
        compose.onNodeWithText("Şifre").performTextInput("5003")
        compose.onNodeWithText("Giriş").performClick()
        waitFor("Sample Store / Central (5003)")
        // The wait ensures the session has been written before a second view model is built.
        until { runBlocking { SktSessionStore(app).read() } != null }
        // This view model is never asked to log in. It reaches loggedIn and the store name only by
        // resuming the saved session.
        val again = SktFiyatViewModel(app)
        until { again.ui.value.loggedIn && again.ui.value.storeName == "Sample Store / Central (5003)" }
    }

    @Test
    fun scansACodeAndSavesItsDate() {
        loggedIn()
        // The scanned code has spaces around it and still resolves to the product saved as 1000012
        // under the group "sutluk".
        compose.runOnIdle { vm.selectScanGroup("sutluk"); vm.onScanned(" 8690000000012 ") }
        waitFor("Kaydet")
        compose.onNodeWithText("Tam Yağlı Süt 1 L").assertExists()
        compose.onNodeWithText("${today.year + 1}").performClick()
        compose.onNodeWithText("Kaydet").performClick()
        waitFor("Eklendi")
        // The same saved date appears as 01/01/year on screen, while the server row stores it as
        // year/01/01.
        compose.onNodeWithText("01/01/${today.year + 1}").assertExists()
        val row = skt.rows.single()
        // The server row keeps an absolute image address ending in the product code, not a
        // relative path.
        assertEquals(listOf("sutluk", "1000012", "${today.year + 1}/01/01", "https://api.shopterminal.example/api/v1/images/1000012.png"),
            listOf(row["group"], row["code"], row["date"], row["imageUrl"]))
    }

    @Test
    fun findsAProductByNameForADate() {
        loggedIn()
        compose.onNodeWithText("Ürün ara").performClick()
        compose.onNodeWithText("Ürün adı veya barkod").performTextInput("süt")
        compose.onNodeWithText("Ara").performClick()
        // The search for "süt" yields 12 products spread over 2 pages.
        waitFor("12 ürün · Sayfa 1 / 2")
        compose.onNodeWithText("Sütlaç 150 g").performClick()
        waitFor("Kaydet")
        assertEquals("1000067", vm.ui.value.pending?.code)
    }

    @Test
    fun aDateIsNeverEarlierThanToday() {
        loggedIn()
        compose.runOnIdle { vm.onScanned("1000029") }
        until { vm.ui.value.pending != null }
        // Moving to a year before the current one and then to an earlier month still leaves the
        // pending date at today.
        compose.runOnIdle { vm.setYear(today.year - 1); vm.setMonth(today.monthValue - 1) }
        val pending = vm.ui.value.pending!!
        assertEquals(sktToday(), java.time.LocalDate.of(pending.year, pending.month, pending.day))
    }

    @Test
    fun anUnknownOrAmbiguousCodeOpensNoDate() {
        loggedIn()
        // An unknown code gives a not-found message, and a word matching several products gives a
        // message of its own. Neither result opens a pending date.
        compose.runOnIdle { vm.onScanned("7777777") }
        waitFor("Ürün bulunamadı")
        compose.runOnIdle { vm.onScanned("Süt") }
        waitFor("Birden fazla ürün bulundu")
        assertNull(vm.ui.value.pending)
    }

    @Test
    fun deletesALine() {
        loggedIn(Triple("haket", "1000012", 2), Triple("haket", "1000029", 20))
        // sktDisplayDate(sktStoreDate(...)) turns a date into the text the list shows, so this
        // waits until the seeded rows are drawn.
        waitFor(sktDisplayDate(sktStoreDate(today.plusDays(2))))
        // The first ✕ removes the row with code 1000012, as the assertion below confirms.
        compose.onAllNodesWithText("✕")[0].performClick()
        until { vm.ui.value.rows.size == 1 }
        assertEquals(listOf("1000029"), skt.rows.map { it["code"] })
    }

    @Test
    fun sendsAGroupToThePortal() {
        runBlocking { SettingsRepository(app).update { it.copy(portal = it.portal.copy(magazaKodu = "5003", sifre = "portal-5003")) } }
        loggedIn(Triple("haket", "1000012", 2), Triple("haket", "1000029", 30), Triple("genel", "1000036", 1))
        // "(2)" is the number of rows in the Haket group.
        compose.onNodeWithText("Haket (2)").performClick()
        compose.onNodeWithText("Portala gönder").performClick()
        waitFor("Portala gönder · Haket")
        compose.onNodeWithText("Gönder").performClick()
        waitFor("SKT fiyat talebiniz alındı.")
        compose.onNodeWithText("Kapat").performClick()
        waitFor("1 ürün portalda onaylandı.")
        val date = today.plusDays(2).let { "%02d.%02d.%04d".format(it.dayOfMonth, it.monthValue, it.year) }
        // The group holds two rows, but only the row dated 2 days out reaches the portal, with its
        // date formatted as dd.MM.yyyy; the row 30 days out is not sent.
        assertEquals(listOf(Triple("5003", "1000012", date)), StandIn.server<Portal>("portal.retail.example").sktRequests)
    }

    @Test
    fun aProductThePortalRefusesStopsTheSend() {
        runBlocking { SettingsRepository(app).update { it.copy(portal = it.portal.copy(magazaKodu = "5003", sifre = "portal-5003")) } }
        loggedIn(Triple("unkar", "999", 1), Triple("unkar", "1000012", 2))
        compose.runOnIdle { vm.selectFilter("unkar"); vm.openSend() }
        compose.runOnIdle { vm.confirmSend() }
        // The message reads 1/2 because product 999, sent first, is refused, and the send stops
        // there.
        waitFor("1/2 999: Ürün bulunamadı: 999 Sonrakiler gönderilmedi.")
        // The portal recorded no request at all, so 1000012 was not sent after the refusal.
        assertTrue(StandIn.server<Portal>("portal.retail.example").sktRequests.isEmpty())
        // A red message that says the request failed is not read as a confirmation.
        assertEquals(SktPortalResult(false, "Kayıt başarısız"), sktPortalResult(200, "<label style=\"color:red\">Kayıt başarısız</label>"))
    }

    @Test
    fun printsTheListAsPdfPagesByGroup() {
        val codes = listOf("1000012", "1000029", "1000036", "1000043", "1000050", "1000067", "1000074", "1000081", "1000098",
            "1000104", "1000111", "1000128", "1000135", "1000142", "1000159", "1000166", "1000173", "1000180")
        // The same 18 codes are seeded into each of the two groups, 5 and 40 days out, giving 36
        // rows.
        loggedIn(*(codes.map { Triple("haket", it, 5L) } + codes.map { Triple("genel", it, 40L) }).toTypedArray())
        compose.runOnIdle { vm.setPrintImages(true) }
        compose.onNodeWithText("Yazdır").performClick()
        until(20_000) { !vm.ui.value.printing && vm.ui.value.note != null }
        // The share goes out as a chooser intent. The PDF's file name is the last path segment of
        // the wrapped intent's data Uri, and the file lives under cacheDir/share.
        val chooser = shadowOf(app).nextStartedActivity
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data as Uri
        PDDocument.load(File(app.cacheDir, "share/${uri.lastPathSegment}")).use { pdf ->
            val text = PDFTextStripper().getText(pdf)
            // The PDF has one page per group, so 2 pages in all.
            assertEquals(2, pdf.numberOfPages)
            assertTrue(text, text.contains("Haket") && text.contains("Genel") && text.contains("Yağlı Şişe 1000180"))
            // With images switched on, the first page holds one image object for each of its 18
            // rows.
            assertEquals(codes.size, pdf.getPage(0).resources.xObjectNames.count())
        }
    }

    @Test
    fun changesThePasswordAndKeepsTheSession() {
        loggedIn()
        compose.onNodeWithText("Ayarlar").performClick()
        compose.onNodeWithText("Mevcut şifre").performTextInput("1111")
        compose.onNodeWithText("Yeni şifre").performTextInput("yeni-5003")
        compose.onNodeWithText("Şifreyi değiştir").performClick()
        waitFor("Mevcut şifre hatalı.")
        compose.onNodeWithText("Mevcut şifre").performTextClearance()
        compose.onNodeWithText("Mevcut şifre").performTextInput("5003")
        compose.onNodeWithText("Şifreyi değiştir").performClick()
        waitFor("Şifre güncellendi")
        assertEquals("yeni-5003", skt.password)
        // Clearing "tumu" after the password change shows that the session is still valid.
        compose.runOnIdle { vm.closeSettings(); vm.clearList("tumu") }
        waitFor("Liste temizlendi")
    }

    @Test
    fun clearsOneList() {
        loggedIn(Triple("haket", "1000012", 2), Triple("genel", "1000029", 3))
        // Choosing the Haket filter first makes Haket the list that the clear button in Ayarlar
        // names and clears.
        compose.onNodeWithText("Haket (1)").performClick()
        compose.onNodeWithText("Ayarlar").performClick()
        compose.onNodeWithText("Listeyi temizle: Haket").performClick()
        waitFor("Liste temizlendi")
        assertEquals(listOf("genel"), skt.rows.map { it["group"] })
    }

    @Test
    fun aSessionTheServerEndedLogsOut() {
        loggedIn(Triple("haket", "1000012", 2))
        // The password is changed through a separate API session. After that, the screen's next
        // server call reports that its session has ended.
        SktApi().run { changePassword(login("5003", "5003").token, "5003", "baska-5003") }
        compose.runOnIdle { vm.delete("s0") }
        waitFor("Oturum kapandı. Tekrar girin.")
        assertEquals(false, vm.ui.value.loggedIn)
        // The stored session is removed as well, so a new view model would not resume it.
        until { runBlocking { SktSessionStore(app).read() } == null }
    }
}
