package com.fenbevio.terminal.settings

import android.content.Context
import android.os.Environment
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.data.buildEncoreJson
import com.fenbevio.terminal.model.Defaults
import com.fenbevio.terminal.ui.DataScreen
import com.fenbevio.terminal.ui.DataViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn
import standin.UploadServer

@RunWith(RobolectricTestRunner::class)
class DataScreenTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()
    private val repo = SettingsRepository(ApplicationProvider.getApplicationContext<Context>())
    /**
     * The same view model is passed to DataScreen, so press can poll its ui state directly instead
     * of only reading the screen.
     */
    private val vm = DataViewModel(ApplicationProvider.getApplicationContext())

    private fun press(button: String, thenShows: String) {
        compose.onNodeWithText(button).performScrollTo()
        // The condition waits for two things: the view model is no longer busy and its status
        // contains the expected text. Only then is the text required on screen, matched as a
        // substring.
        compose.holdingClock({ vm.ui.value.run { !busy && thenShows in status } }) { compose.onNodeWithText(button).performClick() }
        compose.onNodeWithText(thenShows, substring = true).assertExists()
    }

    @Test
    fun downloadsTheDataFilesAndUploadsThemWithTheKey() {
        runBlocking {
            // The settings are stored before setContent, so the screen reads these logins and this
            // key when it is first composed.
            repo.update {
                it.copy(encore = it.encore.copy(email = "store@terminal.example", password = "encore-5003"),
                    portal = it.portal.copy(magazaKodu = "5003", sifre = "portal-5003"), uploadKey = "upload-key-5003")
            }
        }
        compose.setContent { DataScreen(onBack = {}, onSettings = {}, vm = vm) }
        press("İndir", "İndirildi. Dosyalar Downloads/terminal klasöründe.")
        compose.onNodeWithText("Dosya yöneticisinde: Downloads/terminal").assertExists()
        compose.onNodeWithText("aktif.csv — telefonda", substring = true).assertExists()

        // On disk the folder is Download/terminal, while the messages on screen say
        // Downloads/terminal.
        val downloads = File(Environment.getExternalStorageDirectory(), "Download/terminal")
        val names = listOf("5003.xml", "aktif.csv", "encore-sync.json")
        // The files are read in the order of names, so files[i] can be compared by index with
        // received[i] further down.
        val files = names.map { File(downloads, it).readBytes() }
        assertTrue(String(files[0]).contains("<EAN11>8690000000012</EAN11>"))
        val csv = String(files[1])
        // The promotion name holds a comma, so the CSV must wrap that field in double quotes.
        assertTrue(csv, csv.startsWith("PromosyonNo,Promosyon,") && csv.contains("\"Yoğurt Günleri, 2 al 1 öde\""))
        assertFalse(csv, csv.contains("Yaz Fırsatı") || csv.contains("Gelecek Kampanya"))
        val sync = JSONObject(String(files[2]))
        assertEquals("5003", sync.getString("storeCode"))
        val milk = sync.getJSONArray("catalogUpdates").getJSONObject(0)
        // The price must be the number 32.5, a Double, for listOf equality to hold; the text
        // "32.5" would not match.
        assertEquals(listOf("1000012", "8690000000012", 32.5), listOf(milk.get("code"), milk.get("barcode"), milk.get("price")))

        press("Yükle", "Sunucuya alındı (3 dosya).")
        val received = StandIn.server<UploadServer>("api.store-terminal.example").received
        assertEquals(names, received.map { it.name })
        assertEquals(setOf("5003"), received.map { it.store }.toSet())
        // All three uploads carry one batch id, so the set of batch ids has exactly one element.
        assertEquals(1, received.map { it.batch }.toSet().size)
        assertTrue(received.indices.all { received[it].bytes.contentEquals(files[it]) })

        runBlocking { repo.update { it.copy(uploadKey = "yanlis") } }
        press("Yükle", "5003.xml yetkisiz (HTTP 401)")
        // The server still holds exactly 3 files, so the upload refused with 401 added nothing.
        assertEquals(3, received.size)
    }

    @Test
    fun aCatalogPriceGivenAsTextStillBuildsTheSyncBody() {
        val catalog = JSONArray("""[{"code":"1","price":"12,50"},{"code":"2","price":""}]""")
        // "12,50" uses a comma as the decimal mark and is read as 12.5. The empty string becomes
        // JSONObject.NULL rather than 0 or a parse error.
        val rows = JSONObject(buildEncoreJson(Defaults.settings().encore, catalog, "2026-12-17", null, null, emptyList()))
            .getJSONArray("catalogUpdates")
        assertEquals(listOf(12.5, JSONObject.NULL), listOf(rows.getJSONObject(0).get("price"), rows.getJSONObject(1).get("price")))
    }
}
