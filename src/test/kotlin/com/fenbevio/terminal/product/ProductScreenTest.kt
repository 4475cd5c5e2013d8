package com.fenbevio.terminal.product

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.ui.ProductScreen
import com.fenbevio.terminal.ui.ProductViewModel
import com.fenbevio.terminal.ui.QueryMode
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AiServer
import standin.ProductServer
import standin.StandIn

// A tall screen, so that every card of a page is composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ProductScreenTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()

    /**
     * With code null the screen opens empty. With a code, the screen searches it on opening, as
     * the barcode test shows.
     */
    private fun open(code: String? = null, live: Boolean = false) {
        runBlocking {
            SettingsRepository(ApplicationProvider.getApplicationContext()).update {
                it.copy(liveQuery = live, portal = it.portal.copy(magazaKodu = "5003", sifre = "portal-5003"))
            }
        }
        compose.setContent { ProductScreen(onBack = {}, initialCode = code) }
    }

    private fun search(query: String) {
        // The query field is the only node with a set-text action. The search runs on the "Ara"
        // click, not on typing.
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithText("Ara").performClick()
    }

    /**
     * Unlike the label tests, this wait needs the whole text to match, within 10 seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens Fenbevio AI on [question], after the screen steps in [before], once the day's quota is shown. */
    private fun openAi(question: String, before: () -> Unit = {}) {
        // [before] runs after the screen is open and before the question is typed. Waiting for the
        // 10 / 10 quota line makes sure the AI panel has loaded its quota before a test sends
        // anything.
        open()
        before()
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithText("Fenbevio AI").performClick()
        waitFor("Bugün 10 / 10 araştırma hakkı")
    }

    @Test
    fun textSearchPagesThroughTwoPages() {
        open()
        search("süt")
        waitFor("12 ürün · Sayfa 1 / 2")
        compose.onNodeWithText("Çilekli Süt 200 ml").assertExists()
        // The next-page "›" may lie beyond the composed area, so the scrollable node is scrolled
        // to it before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("›"))
        compose.onNodeWithText("›").performClick()
        waitFor("12 ürün · Sayfa 2 / 2")
        compose.onNodeWithText("Muzlu Süt 200 ml").assertExists()
        // The server sends it; the app hides a cancelled (IPTAL) item.
        compose.onNodeWithText("Süt İPTAL 5 L").assertDoesNotExist()
    }

    @Test
    fun scannedBarcodeFromHomeIsSearchedWithItsLivePrice() {
        open(code = "8690000000012", live = true)
        waitFor("1 ürün · Sayfa 1 / 1 · Canlı fiyat")
        compose.onNodeWithText("Tam Yağlı Süt 1 L").assertExists()
        // With the live price on, the card shows 33,00 TL. The AI answer further down quotes the
        // catalogue's 32,50 TL for the same product.
        compose.onNodeWithText("33,00 TL").assertExists()
        compose.onNodeWithText("Kısa kod: 12").assertExists()
        compose.onNodeWithText("Süt Haftası · 29,90 TL · 2026-12-01 – 2026-12-31").assertExists()
    }

    @Test
    fun passiveSwitchFindsAPassiveItem() {
        open()
        search("eski süt")
        waitFor("Eşleşen ürün bulunamadı. Başka bir ad veya barkod deneyin.")
        // "eski süt" matches nothing until passive items are shown. Turning the switch on reruns
        // the search, which then finds the passive item with its PASİF badge.
        compose.onNodeWithText("Pasifleri göster").performClick()
        waitFor("Eski Süt Kutusu")
        compose.onNodeWithText("PASİF").assertExists()
        compose.onNodeWithText("Pasifleri gizle").assertExists()
    }

    @Test
    fun competitorModeShowsMarketPrices() {
        open()
        compose.onNodeWithText("Rakip Fiyatları").performClick()
        search("süt")
        // The header reports both counts: the 7 records the market service sent and the total of 9
        // it claimed.
        waitFor("7 ürün · Sayfa 1 / 1 · Market servisinin ilettiği 7 kayıt gösteriliyor (bildirilen toplam: 9).")
        compose.onNodeWithText("Tam Yağlı Süt 1 L").assertExists()
        compose.onNodeWithText("34,90 TL").assertExists()
        // Passive items are a catalogue filter: no switch here.
        compose.onNodeWithText("Pasifleri göster").assertDoesNotExist()
    }

    @Test
    fun aModeChangeDropsTheSearchStillRunning() {
        val vm = ProductViewModel(ApplicationProvider.getApplicationContext())
        // The three calls run inside compose.holdingClock, with the condition that the view
        // model's scope has no child jobs left. Afterwards, neither the dropped search's hits nor
        // its loading flag may remain.
        compose.holdingClock({ vm.viewModelScope.coroutineContext.job.children.none() }) {
            vm.setQuery("süt")
            vm.search()
            vm.setMode(QueryMode.Competitor)
        }
        // Comparing both values as one list puts them both in a single failure message.
        assertEquals(listOf(emptyList<ProductHit>(), false), listOf(vm.ui.value.hits, vm.ui.value.loading))
    }

    @Test
    fun zoomOpensTheImageAndCloses() {
        open()
        search("sütlaç")
        waitFor("1 ürün · Sayfa 1 / 1")
        // A product's image carries its name as content description. Clicking it opens the zoom,
        // and "Kapat" must remove it again.
        compose.onNodeWithContentDescription("Sütlaç 150 g").performClick()
        compose.onNodeWithText("Kapat").performClick()
        compose.onNodeWithText("Kapat").assertDoesNotExist()
    }

    @Test
    fun aiQuestionIsAnsweredFromTheCatalogueAndUsesTheQuota() {
        openAi("tam yağlı süt")
        compose.onNodeWithText("BETA").assertExists()
        compose.onNodeWithText("Gönder").performClick()
        waitFor("1 ürün bulundu. Tam Yağlı Süt 1 L (1000012): 32,50 TL. Süt Haftası kampanyasında 29,90 TL.")
        waitFor("Bugün 9 / 10 araştırma hakkı")
        compose.onNodeWithText("A Market · Tam Yağlı Süt 1 L · 34,90 TL").assertExists()
        // One answered question uses one unit of the quota: the screen goes from 10 to 9, and the
        // server's counter reads 1.
        assertEquals(1, StandIn.server<ProductServer>("api.shopterminal.example").ai.used)
    }

    @Test
    fun aiAnswersAProductWithoutAnImage() {
        openAi("eriştesi")
        compose.onNodeWithText("Gönder").performClick()
        waitFor("1 ürün bulundu. Köy Eriştesi 500 g (1000289): 54,00 TL.")
        // A product without an image gets no image node carrying its name.
        compose.onNodeWithContentDescription("Köy Eriştesi 500 g").assertDoesNotExist()
    }

    @Test
    fun aiShowsThePassiveItemsItAskedForInCompetitorMode() {
        // Both switches are set before the question is typed. The answer must then include the
        // passive item 1000241.
        openAi("eski süt") {
            compose.onNodeWithText("Pasifleri göster").performClick()
            compose.onNodeWithText("Rakip Fiyatları").performClick()
        }
        compose.onNodeWithText("Gönder").performClick()
        waitFor("1 ürün bulundu. Eski Süt Kutusu (1000241): 10,00 TL.")
        compose.onNodeWithText("1000241").assertExists()
    }

    @Test
    fun aiRefusalFromTheServerIsShownAsItsMessage() {
        openAi("süt")
        // The server counter is set to its limit after the screen has shown 10 / 10. The refusal
        // therefore comes from the server, not from the screen's own count.
        StandIn.server<ProductServer>("api.shopterminal.example").ai.used = AiServer.LIMIT
        compose.onNodeWithText("Gönder").performClick()
        waitFor("Günlük araştırma hakkınız doldu.")
        compose.onNodeWithText("Tekrar dene").assertExists()
        // Besides the bare refusal message, a text with the renewal time after "Yenilenme:" must
        // appear within 10 seconds.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Günlük araştırma hakkınız doldu. Yenilenme:", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun emptyQueryIsNotSearched() {
        open()
        // " a " has one character once trimmed, below the minimum of 2. The length message is
        // asserted straight after the click, with no wait.
        search(" a ")
        compose.onNodeWithText("En az 2, en fazla 100 karakter yazın.").assertExists()
    }
}
