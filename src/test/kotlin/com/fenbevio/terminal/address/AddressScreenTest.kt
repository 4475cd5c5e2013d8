/*
 * Tests the store address search screen on its own through ScreenRule, against the store files
 * served for "stores.example". StandInRule seeds those files afresh for each test. Each search
 * replaces the query text and waits for the status line. The map links are read back from the
 * intent that Robolectric recorded as started. The tests cover Turkish letter folding, paging, the
 * three map-link cases, and a failed load followed by a retry.
 */
package com.fenbevio.terminal.address

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.ui.AddressScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import standin.Stores

@RunWith(RobolectricTestRunner::class)
class AddressScreenTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()

    /**
     * Waits up to 10 s for the status text for this query, so later steps run against the new
     * results.
     */
    private fun search(query: String, status: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(status)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Scrolls first because the map buttons can be below the visible part of the list.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Takes the next activity the app started from Robolectric's queue and returns its data URI.
     */
    private fun openedUrl(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString

    @Test
    fun searchFoldsTurkishLettersAndPages() {
        compose.setContent { AddressScreen(onBack = {}) }
        // Plain "KADIKOY" matches store names written "Kadıköy", which gives 2 stores.
        search("KADIKOY", "2 mağaza")
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Kadıköy Moda"))
        list.performScrollToNode(hasText("Kadıköy Fikirtepe"))
        // "50" matches 45 stores, which fill three pages, so the indicator reads "1 / 3".
        search("50", "45 mağaza")
        list.performScrollToNode(hasText("1 / 3"))
        // "›" moves to the next page, where Çankaya Kızılay appears and the indicator reads "2 /
        // 3".
        compose.onNodeWithText("›").performClick()
        list.performScrollToNode(hasText("Çankaya Kızılay"))
        list.performScrollToNode(hasText("2 / 3"))
        search("zzz", "Eşleşen mağaza bulunamadı.")
        // "✕" clears the query, and the screen returns to its search prompt.
        compose.onNodeWithText("✕").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Mağaza kodu veya adı yazarak arayın.")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun verifiedPinsMapTheStoreAndDirectionsOpenTheMapApps() {
        compose.setContent { AddressScreen(onBack = {}) }
        // Store 5003 has a verified pin, so the Google link carries its coordinates and place id.
        search("5003", "1 mağaza")
        compose.onNodeWithText("Bu mağaza için doğrulanmış harita konumu yok.").assertDoesNotExist()
        click("Google Haritalar")
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=41.02561%2C29.01528" +
            "&destination_place_id=ChIJ-5003-uskudar-carsi&travelmode=driving", openedUrl())
        // No pin: directions go to the written address (district spelled as its first store has it).
        search("5002", "1 mağaza")
        // Apple's link carries the address URL-encoded: spaces as "+" and Turkish letters as UTF-8
        // percent escapes.
        click("Apple Haritalar")
        assertEquals("https://maps.apple.com/?daddr=Fahrettin+Kerim+G%C3%B6kay+Cd.+No%3A41%2C+KADIK%C3%96Y%2C+T%C3%BCrkiye&dirflg=d", openedUrl())
        // Neither pin nor coordinates: no map.
        search("5045", "1 mağaza")
        compose.onNodeWithText("Bu mağaza için doğrulanmış harita konumu yok.").assertExists()
    }

    @Test
    fun aFailedLoadIsRetriedAndThePinsAreOptional() {
        // Both files are taken out of the server's file map so the first load fails; the store
        // list is kept so it can be put back.
        val stores = StandIn.server<Stores>("stores.example")
        val list = stores.files.remove("/stores.json")!!
        stores.files.remove("/verified-maps.json")
        compose.setContent { AddressScreen(onBack = {}) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tekrar dene")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Mağazalar yüklenemedi. İnternet bağlantınızı kontrol edip sayfayı yenileyin.").assertExists()
        // The query is typed before the retry, so results for 5003 appear once the load succeeds.
        compose.onNode(hasSetTextAction()).performTextReplacement("5003")
        // Only the store list is restored; without verified-maps.json the pins stay absent.
        stores.files["/stores.json"] = list
        compose.onNodeWithText("Tekrar dene").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("1 mağaza")).fetchSemanticsNodes().isNotEmpty() }
        click("Google Haritalar")
        // Store 5003, which had a pin in the previous test, now gets directions by address, so a
        // missing pin file does not break the screen.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=Hakimiyeti+Milliye+Cd.+No%3A27%2C+%C3%9CSK%C3%9CDAR%2C+T%C3%BCrkiye&travelmode=driving", openedUrl())
    }
}
