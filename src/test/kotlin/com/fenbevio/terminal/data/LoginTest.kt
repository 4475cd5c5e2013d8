package com.fenbevio.terminal.data

import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.net.EncoreClient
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

    @Test
    fun nothingLeavesThisMachine() {
        // Only the base URL and the credentials change from the default settings; the refused
        // entry reads port 80 because the http URL gives no port.
        val login = com.fenbevio.terminal.model.Defaults.settings().encore.copy(baseUrl = "http://elsewhere.example", email = "a@b", password = "x")
        val error = runCatching { EncoreClient().loginAndEnrich(login) }.exceptionOrNull()
        assertTrue(error?.message, error?.message.orEmpty().startsWith("Encore giriş:"))
        assertEquals(listOf("elsewhere.example:80"), StandIn.refused)
    }
}
