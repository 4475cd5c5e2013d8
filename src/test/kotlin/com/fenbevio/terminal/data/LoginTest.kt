package com.fenbevio.terminal.data

import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.net.EncoreClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val standIn = StandInRule()
    private val repo = SettingsRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun encoreLoginSavesTheStoreItNames() = runBlocking {
        val login = repo.saveEncoreLogin(" store@terminal.example ", "encore-5003")
        assertEquals("641", login.storeId)
        assertEquals("5003", login.storeCode)
        assertEquals("Sample Store / Central (5003)", repo.current().encore.storeName)
        val wrong = runCatching { repo.saveEncoreLogin("store@terminal.example", "nope") }.exceptionOrNull()
        assertEquals("Encore e-posta veya şifre hatalı", wrong?.message)
        assertEquals("encore-5003", repo.current().encore.password)
    }

    @Test
    fun portalLoginIsSavedOnlyWhenThePortalTakesIt() = runBlocking {
        repo.update { it.copy(portal = it.portal.copy(magazaKodu = "", sifre = "")) }
        val wrong = runCatching { repo.savePortalLogin("5003", "nope") }.exceptionOrNull()
        assertEquals("Portal girişi olmadı", wrong?.message)
        assertEquals("", repo.current().portal.magazaKodu)
        repo.savePortalLogin("5003", "portal-5003")
        assertEquals("5003", repo.current().portal.magazaKodu)
    }

    @Test
    fun nothingLeavesThisMachine() {
        val login = com.fenbevio.terminal.model.Defaults.settings().encore.copy(baseUrl = "http://elsewhere.example", email = "a@b", password = "x")
        val error = runCatching { EncoreClient().loginAndEnrich(login) }.exceptionOrNull()
        assertTrue(error?.message, error?.message.orEmpty().startsWith("Encore giriş:"))
        assertEquals(listOf("elsewhere.example:80"), StandIn.refused)
    }
}
