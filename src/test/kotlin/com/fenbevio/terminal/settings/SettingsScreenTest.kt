package com.fenbevio.terminal.settings

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.Defaults
import com.fenbevio.terminal.ui.SettingsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new repository is built on every call, so the value comes from the persisted store and not
     * from state held by one instance.
     */
    private fun stored() = runBlocking { SettingsRepository(context).current() }

    private fun open(setup: (AppSettings) -> AppSettings) {
        // Settings are seeded before setContent so that the first composition shows them, and
        // waitForIdle lets that first load settle before any typing starts.
        runBlocking { SettingsRepository(context).update(setup) }
        compose.setContent { SettingsScreen(onBack = {}) }
        compose.waitForIdle()
    }

    /**
     * performTextReplacement overwrites the whole field. Because of that, a value typed earlier in
     * the same test is replaced rather than appended to.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun press(button: String, thenShows: String) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        // onAllNodesWithText with fetchSemanticsNodes returns an empty list while the text is
        // absent, so the wait keeps polling for up to 10 seconds instead of failing at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(thenShows).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun encoreLoginIsSavedOnlyWhenEncoreTakesIt() {
        open { it.copy(encore = it.encore.copy(email = "old@terminal.example", password = "old", storeName = "")) }
        // A single space counts as an empty e-mail.
        type("E-posta", " ")
        press("Encore Kaydet", "E-posta ve şifre gerekli")
        // The surrounding spaces are trimmed before saving, as the stored e-mail checked at the
        // end of this test shows.
        type("E-posta", " store@terminal.example ")
        type("Şifre", "nope")
        press("Encore Kaydet", "Encore e-posta veya şifre hatalı")
        // The refused login leaves the earlier stored password "old" in place.
        assertEquals("old", stored().encore.password)
        type("Şifre", "encore-5003")
        press("Encore Kaydet", "Kaydedildi · Sample Store / Central (5003)")
        compose.onNodeWithText("Sample Store / Central (5003)").assertExists()
        with(stored().encore) { assertEquals(listOf("store@terminal.example", "encore-5003", "641", "5003"), listOf(email, password, storeId, storeCode)) }
    }

    @Test
    fun portalLoginIsSavedOnlyWhenThePortalTakesIt() {
        open { it.copy(portal = it.portal.copy(magazaKodu = "", sifre = "")) }
        type("Mağaza kodu", "5003")
        type("Portal şifresi", "nope")
        press("Portal Kaydet", "Portal girişi olmadı")
        assertEquals("", stored().portal.magazaKodu)
        type("Portal şifresi", "portal-5003")
        press("Portal Kaydet", "Kaydedildi · 5003")
        assertEquals("portal-5003", stored().portal.sifre)
    }

    @Test
    fun portalLoginRefusesAPlainHttpAddress() {
        open { it.copy(portal = it.portal.copy(baseUrl = "http://portal.retail.example", magazaKodu = "", sifre = "")) }
        try {
            type("Mağaza kodu", "5003")
            type("Portal şifresi", "portal-5003")
            press("Portal Kaydet", "Portal adresi hatalı")
            // The plain http address is refused before saving, so the stored portal password stays
            // empty.
            assertEquals("", stored().portal.sifre)
        } finally {
            // The settings store outlives the test, so the address goes back for the tests after it.
            runBlocking { SettingsRepository(context).update { it.copy(portal = Defaults.settings().portal) } }
        }
    }

    @Test
    fun uploadKeyAndLiveQuerySurviveANewRepository() {
        open { it.copy(uploadKey = "", liveQuery = false) }
        // The key is typed with spaces on both sides and is stored trimmed, as the assertion at
        // the end shows.
        type("Anahtar", " upload-key-5003 ")
        press("Anahtarı Kaydet", "Kaydedildi")
        // onNode expects exactly one toggleable node on the screen and fails if it finds zero or
        // more than one.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Idling inside the wait lets the coroutine that saves the toggle run before the store is
        // read again.
        compose.waitUntil(10_000) { compose.waitForIdle(); stored().liveQuery }
        assertEquals("upload-key-5003", stored().uploadKey)
    }

    @Test
    fun fromJsonFallsBackFieldByFieldAndClearsTheOldPortalPassword() {
        val defaults = Defaults.settings()
        // Malformed JSON makes fromJson return the complete defaults.
        assertEquals(defaults, AppSettings.fromJson("{bozuk"))
        val s = AppSettings.fromJson(
            """{"encore":{"email":"","storeId":"9"},"portal":{"magazaKodu":"5003","sifre":"1"},"activeStoreCode":"5010",
               "stores":[{"code":" 5010 ","password":"p"}],"selectedStoreIds":[" a ","","a"]}"""
        )
        // The empty e-mail and the missing password both fall back to their defaults, while
        // storeId "9" is kept.
        assertEquals(listOf(defaults.encore.email, defaults.encore.password, "9"), listOf(s.encore.email, s.encore.password, s.encore.storeId))
        // The portal password "1" is present in the input but still comes back empty; the missing
        // baseUrl takes the default.
        assertEquals(listOf(defaults.portal.baseUrl, "5003", ""), listOf(s.portal.baseUrl, s.portal.magazaKodu, s.portal.sifre))
        val store = s.stores.single()
        // The code " 5010 " is trimmed and used as both id and storeCode. Its password lands in
        // sapPassword, and the missing e-mail takes the default Encore e-mail.
        assertEquals(listOf("5010", "5010", "p", defaults.encore.email), listOf(store.id, store.storeCode, store.sapPassword, store.email))
        assertEquals("5010", s.activeStoreId)
        // [" a ", "", "a"] becomes ["a"]: each entry is trimmed, the blank one is dropped and the
        // duplicate is removed.
        assertEquals(listOf("a"), s.selectedStoreIds)
        // What toJson writes, fromJson reads back whole.
        assertEquals(s, AppSettings.fromJson(s.toJson()))
    }
}
