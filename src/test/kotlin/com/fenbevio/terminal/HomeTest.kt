/*
 * Robolectric tests that drive MainActivity from its home menu. Each test taps an entry, checks
 * that the target screen has replaced home, then presses back. Home is recognised by the "Sürüm
 * 5.6.13" text. A destination is recognised by its title and by the "Geri" back arrow that
 * TerminalScaffold draws. Tests that open screens showing promotions first call promotionsLoaded.
 * The tall screen qualifier keeps every menu entry on screen without scrolling.
 */
package com.fenbevio.terminal

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.fenbevio.terminal.ui.PromoViewModel
import com.fenbevio.terminal.ui.ReportViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough that the whole home menu is on screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HomeTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Sends back through the activity's OnBackPressedDispatcher on the UI thread, the same route a
     * system back press takes. It then waits for idle so the next assertion sees the screen after
     * the pop.
     */
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    // The promotion lists write their pages from an IO thread (see ScreenRule.holdingClock): their
    // view models, which the screens share with the activity, load before the screens open.
    private fun promotionsLoaded() {
        // Providers keyed to the activity return the same view model instances that the screens
        // receive.
        val promos = ViewModelProvider(compose.activity)[PromoViewModel::class.java]
        // ensurePromos starts the promotion load here, so it is done before any screen needs it.
        val report = ViewModelProvider(compose.activity)[ReportViewModel::class.java].also { it.ensurePromos() }
        // Each poll idles the main looper so that updates posted from IO threads are applied. The
        // wait ends only when the promo list has stopped loading and the report has a non-empty
        // promo list that is not still loading.
        compose.waitUntil(20_000) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            !promos.ui.value.loading && report.ui.value.promos.isNotEmpty() && !report.ui.value.promosLoading
        }
    }

    /**
     * After the click, the entry must no longer exist as a clickable node, the home text must be
     * gone, and the title plus back arrow must be present. hasClickAction keeps a title that
     * matches the entry text from failing the check. onFirst allows the title text to appear more
     * than once.
     */
    private fun opens(entry: String, title: String) {
        compose.onNodeWithText(entry).performClick()
        compose.onNode(hasText(entry) and hasClickAction()).assertDoesNotExist()
        compose.onNodeWithText("Sürüm 5.6.13").assertDoesNotExist()
        compose.onAllNodesWithText(title).onFirst().assertExists()
        compose.onNodeWithContentDescription("Geri").assertExists()
    }

    @Test
    fun everyHomeEntryOpensItsScreenAndBackReturnsHome() {
        // Pairs of menu entry and expected screen title; for example, "Etiket Listesi" opens a
        // screen titled "Etiket".
        val screens = listOf(
            "Ürün Sorgu" to "Ürün Sorgu", "Promosyonlar" to "Promosyonlar", "Etiket Listesi" to "Etiket",
            "Etiket Ayırıcı" to "Etiket Ayırıcı", "SKT Listesi" to "SKT Listesi", "Mağaza Raporu" to "Mağaza Raporu",
            "Mağaza Adresi Bul" to "Mağaza Adresi Bul", "Arif AI" to "Arif AI", "Verileri Güncelle" to "Verileri Güncelle",
        )
        promotionsLoaded()
        for ((entry, title) in screens) {
            opens(entry, title)
            back()
            compose.onNodeWithText("Sürüm 5.6.13").assertExists()
        }
        // Settings is reached through the "Ayarlar" icon rather than a text entry, so it is
        // checked outside the loop.
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        compose.onNodeWithText("Sürüm 5.6.13").assertDoesNotExist()
        back()
        compose.onNodeWithText("Sürüm 5.6.13").assertExists()
    }

    @Test
    fun theReportMenuOpensEachReportScreen() {
        promotionsLoaded()
        opens("Mağaza Raporu", "Mağaza Raporu")
        opens("Ürün Listesi", "Ürün Listesi")
        opens("Promosyondan Seç", "Promosyondan Seç")
        // Two backs go from Promosyondan Seç to Ürün Listesi and then to the Mağaza Raporu menu.
        back(); back()
        for (entry in listOf("Satış Raporu", "Ciro Raporu")) { opens(entry, entry); back() }
        opens("Mağazalar", "Mağazalar")
        opens("Mağaza Ekle", "Mağaza Ekle")
        // Three backs go from Mağaza Ekle to Mağazalar, then Mağaza Raporu, then home.
        back(); back(); back()
        compose.onNodeWithText("Sürüm 5.6.13").assertExists()
    }

    @Test
    fun theScanButtonOpensTheScanDialogAsksForTheCameraAndKapatClosesIt() {
        compose.onNodeWithContentDescription("Ürün okut").performClick()
        compose.onNodeWithText("Barkod Okut").assertExists()
        // Robolectric's shadow records the last permission request; it must list only CAMERA.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList())
        compose.onNodeWithText("Kapat").performClick()
        compose.onNodeWithText("Barkod Okut").assertDoesNotExist()
        compose.onNodeWithText("Sürüm 5.6.13").assertExists()
    }
}
