package com.fenbevio.terminal.report

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.StoreRecord
import com.fenbevio.terminal.model.WatchCode
import com.fenbevio.terminal.net.awaitCellular
import com.fenbevio.terminal.ui.AddStoreScreen
import com.fenbevio.terminal.ui.CiroReportScreen
import com.fenbevio.terminal.ui.PromoPickScreen
import com.fenbevio.terminal.ui.ReportListScreen
import com.fenbevio.terminal.ui.ReportStoresScreen
import com.fenbevio.terminal.ui.ReportViewModel
import com.fenbevio.terminal.ui.SalesReportScreen
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

// Tall enough that every list row is composed; the view models are made here, since the default
// view-model factory keeps the first test's application.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ReportTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The fourth field is the Encore store id, as the add-store test checks with Harbour's 652.
     */
    private val central = StoreRecord("s1", "Central", "5003", "641", "store@terminal.example", "encore-5003")
    private val harbour = StoreRecord("s2", "Harbour", "5010", "652", "harbour@terminal.example", "encore-5010")
    private val hillside = StoreRecord("s3", "Hillside", "5021", "663", "hillside@terminal.example", "wrong")

    @Before
    fun freshListAndShareRoot() {
        // Deletes rapor-kodlar.json from the files directory before each test, so nothing an
        // earlier test stored there carries over.
        File(app.filesDir, "rapor-kodlar.json").delete()
    }

    /**
     * The selected stores default to all the stores given. Called with no arguments, it clears
     * both the stores and the selection.
     */
    private fun stores(vararg selected: StoreRecord, all: List<StoreRecord> = selected.toList()) = runBlocking {
        SettingsRepository(app).update { it.copy(stores = all, selectedStoreIds = selected.map { s -> s.id }) }
    }

    /**
     * Each code is saved through its own saveSharedWatch call.
     */
    private fun watch(vararg codes: String) = codes.forEach { LocalData(app).saveSharedWatch(WatchCode(it)) }

    /**
     * Idles the main looper before each check, so posted work runs while the test waits, for up to
     * 20 seconds by default.
     */
    private fun until(ms: Long = 20_000, cond: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(android.os.Looper.getMainLooper()).idle(); cond() }

    /**
     * Builds a ReportViewModel and blocks until its ui passes [check], for example once the stored
     * settings are loaded. The default check passes at once.
     */
    private fun vmWithSettings(check: (ReportViewModel.Ui) -> Boolean = { true }) = ReportViewModel(app).also { vm ->
        until { check(vm.ui.value) }
    }

    @Test
    fun watchListSearchAddBindUnbindRemove() {
        compose.setContent { ReportListScreen(onBack = {}, onPick = {}, vm = ReportViewModel(app)) }
        compose.onNodeWithText("Ürün adı, kod veya barkod").performTextInput("süt")
        compose.onNodeWithText("Ara").performClick()
        until { compose.onAllNodesWithText("Tam Yağlı Süt 1 L").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Ekle")[0].performClick()
        compose.onAllNodesWithText("Ekle")[0].performClick()
        compose.onNodeWithText("İzlenen ürünler (2)").assertExists()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        // Two ticked rows bind into "Bağlı grup 1". "Ayır" then removes that group while both
        // products stay watched.
        compose.onNodeWithText("Seçilenleri bağla (2)").performClick()
        compose.onNodeWithText("Bağlı grup 1").assertExists()
        compose.onNodeWithText("Ayır").performClick()
        compose.onNodeWithText("Bağlı grup 1").assertDoesNotExist()
        compose.onAllNodesWithText("Çıkar")[0].performClick()
        compose.onNodeWithText("İzlenen ürünler (1)").assertExists()
        // Removing one of the two products leaves one code in the stored watch list.
        assertEquals(1, LocalData(app).loadSharedWatchCodes().size)
    }

    @Test
    fun watchListRules() {
        watch("1000012")
        val vm = ReportViewModel(app)
        vm.setQuery(" s ")
        vm.search()
        // " s " has one character once trimmed, so the search stops at the length rule.
        assertEquals("En az 2 karakter yazın", vm.ui.value.error)
        vm.togglePicked("1000012")
        vm.bindPicked()
        // Binding needs at least two picked products; one pick gives the error.
        assertEquals("Bağlamak için en az iki ürün seçin", vm.ui.value.error)
    }

    @Test
    fun promoPickAddsAPromotedProduct() {
        val vm = ReportViewModel(app)
        // Holding the clock until promotions have loaded and loading has ended puts the picker's
        // list in place before the first check.
        compose.holdingClock({ vm.ui.value.promos.isNotEmpty() && !vm.ui.value.promosLoading }) { compose.setContent { PromoPickScreen(onBack = {}, vm = vm) } }
        compose.onNodeWithText("promosyonlu ürün", substring = true).assertExists()
        compose.onNodeWithText("Süz").performTextInput("çay")
        // Filtering by "çay" leaves one promoted product. Adding it marks the row "Listede" and
        // stores code 1000166.
        compose.onNodeWithText("Ekle").performClick()
        compose.onNodeWithText("Listede").assertExists()
        assertEquals(listOf("1000166"), LocalData(app).loadSharedWatchCodes().map { it.code })
    }

    @Test
    fun addStoreTakesOnlyAGoodEncoreLogin() {
        stores(central)
        var back = 0
        compose.setContent { AddStoreScreen(onBack = { back++ }, vm = ReportViewModel(app)) }
        compose.onNodeWithText("Encore e-posta").performTextInput("harbour@terminal.example")
        compose.onNodeWithText("Encore şifre").performTextInput("nope")
        compose.onNodeWithText("Kaydet").performClick()
        // A refused login keeps the screen open with its error, and onBack is not called.
        until { compose.onAllNodesWithText("Encore e-posta veya şifre hatalı").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Encore şifre").performTextReplacement("encore-5010")
        compose.onNodeWithText("Kaydet").performClick()
        until { back == 1 }
        val saved = runBlocking { SettingsRepository(app).current() }
        // The user typed only the email and password. The new store's name "Sample Store / Harbour
        // (5010)" and its store id 652 come from the Encore side. The store is appended after
        // Central and selected next to s1.
        assertEquals(listOf("Central", "Sample Store / Harbour (5010)"), saved.stores.map { it.name })
        assertEquals("652", saved.stores.last().encoreStoreId)
        assertEquals(listOf("s1", saved.stores.last().id), saved.selectedStoreIds)
    }

    @Test
    fun storesAreSelectedEditedAndDeleted() {
        stores(central, all = listOf(central, harbour))
        val vm = vmWithSettings { it.settings.stores.size == 2 }
        compose.setContent { ReportStoresScreen(onBack = {}, onAdd = {}, vm = vm) }
        compose.onNodeWithText("Tümünü seç").performClick()
        until { vm.ui.value.settings.selectedStoreIds == listOf("s1", "s2") }
        compose.onNodeWithText("Seçimi kaldır").performClick()
        until { vm.ui.value.settings.selectedStoreIds.isEmpty() }
        // Toggle index 1 is Harbour's row, so the selection becomes s2 alone.
        compose.onAllNodes(isToggleable())[1].performClick()
        until { vm.ui.value.settings.selectedStoreIds == listOf("s2") }
        vm.updateStore("s2", " ", "x", "Liman")
        // A blank email is rejected straight away with the shared message for required fields.
        assertEquals("E-posta, şifre ve mağaza adı gerekli", vm.ui.value.error)
        compose.onAllNodesWithText("Düzenle")[1].performClick()
        compose.onNodeWithText("Mağaza adı").performTextReplacement("Liman Harbour")
        compose.onNodeWithText("Kaydet").performClick()
        until { vm.ui.value.settings.stores.any { it.name == "Liman Harbour" } }
        compose.onAllNodesWithText("Düzenle")[1].performClick()
        compose.onNodeWithText("Sil").performClick()
        until { vm.ui.value.settings.stores.map { it.id } == listOf("s1") }
        // Deleting s2 also drops it from the selection, which leaves the selection empty.
        assertEquals(emptyList<String>(), vm.ui.value.settings.selectedStoreIds)
    }

    @Test
    fun salesReportOverTwoStoresWithItsMatrixImage() {
        stores(central, harbour)
        watch("1000012", "1000289")
        val vm = vmWithSettings { it.settings.selectedStoreIds.size == 2 }
        compose.setContent { SalesReportScreen(onBack = {}, vm = vm) }
        compose.onNodeWithText("Raporu Al").performClick()
        until { vm.ui.value.reports.size == 2 && !vm.ui.value.loading }
        val qty = vm.ui.value.reports.associate { r -> r.storeName to r.products.associate { it.name to it.qty } }
        // The quantities are kept per store: Central sold 5 of the milk and 2 of the noodles,
        // Harbour 1 of each.
        assertEquals(mapOf("Tam Yağlı Süt 1 L" to 5.0, "Köy Eriştesi 500 g" to 2.0), qty["Sample Store / Central (5003)"])
        assertEquals(mapOf("Tam Yağlı Süt 1 L" to 1.0, "Köy Eriştesi 500 g" to 1.0), qty["Sample Store / Harbour (5010)"])
        // The noodles have no catalogue image: the market-price service fills it in.
        until { vm.ui.value.reports.all { r -> r.products.all { it.imageUrl != null } } }
        assertTrue(vm.ui.value.reports[0].products.any { it.imageUrl!!.startsWith("https://api.marketfiyati.org.tr/") })
        // The PNG preview is built after the reports. The test waits until it has a file and is no
        // longer busy.
        until { vm.ui.value.sharePreview.filePath != null && !vm.ui.value.sharePreview.busy }
        val png = File(vm.ui.value.sharePreview.filePath!!)
        assertEquals("satis-magaza-ust.png", png.name)
        assertTrue(BitmapFactory.decodeFile(png.path).width > 0)
        compose.onNodeWithText("WhatsApp ile paylaş").performClick()
        until { vm.ui.value.sharingId == null }
        // With no WhatsApp registered in this test, the share starts as an ACTION_CHOOSER. The
        // inner send intent carries the FileProvider Uri and a text that begins with the two store
        // codes.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://com.fenbevio.personel.fileprovider/share/satis-magaza-ust.png",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Satış raporu\n5003\n5010"))
    }

    @Test
    fun salesReportNeedsStoresAndProducts() {
        stores()
        val vm = vmWithSettings()
        vm.startSales()
        // With no store selected and no products, both lacks are named in one message.
        assertEquals("Mağaza seçilmedi ve ürün listesi boş.", vm.ui.value.error)
        stores(hillside)
        until { vm.ui.value.settings.selectedStoreIds.isNotEmpty() }
        vm.startSales()
        // With a store selected but no watched products, only the product list is named.
        assertEquals("Ürün listesi boş. Önce ürün ekleyin.", vm.ui.value.error)
        watch("1000012")
        vm.startSales()
        until { !vm.ui.value.loading }
        assertEquals("Hillside: Encore e-posta veya şifre hatalı", vm.ui.value.error)
        assertEquals("Hillside: Encore e-posta veya şifre hatalı", vm.ui.value.status)
        // When Hillside's login is refused, both error and status carry the store-prefixed
        // message, and no report is kept.
        assertEquals(emptyList<Any>(), vm.ui.value.reports)
    }

    @Test
    fun ciroReportSharesItsImageToWhatsApp() {
        stores(central, hillside)
        val vm = vmWithSettings { it.settings.selectedStoreIds.size == 2 }
        val whatsApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "com.whatsapp.Send" } }
        // Registering WhatsApp for image sends makes the share start directly in the com.whatsapp
        // package, not through a chooser.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.whatsapp"), whatsApp)
        compose.setContent { CiroReportScreen(onBack = {}, vm = vm) }
        compose.onNodeWithText("Raporu Al").performClick()
        until { !vm.ui.value.loading }
        // One store's wrong Encore login leaves the other's ciro standing.
        assertEquals("Hillside: Encore e-posta veya şifre hatalı", vm.ui.value.error)
        val ciro = vm.ui.value.ciros.single()
        // The ciro values are strings with comma decimals: 526,92 without KDV, 551,62 with KDV,
        // and 3 customers.
        assertEquals(listOf("Sample Store / Central (5003)", "526,92", "551,62", "3"), listOf(ciro.storeName, ciro.kdv, ciro.kdvli, ciro.musteri))
        compose.onNodeWithText("KDV hariç: 526,92 TL").assertExists()
        compose.onNodeWithText("WhatsApp ile paylaş").performClick()
        until { vm.ui.value.sharingId == null }
        val send = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", send.`package`)
        assertEquals("content://com.fenbevio.personel.fileprovider/share/ciro-rapor.png", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertTrue(File(app.cacheDir, "share/ciro-rapor.png").length() > 0)
        // With no app to take the share, the error shows and the next share may start.
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.whatsapp"), "com.whatsapp")
        // With WhatsApp removed and checkActivities on, an intent nothing can take fails to start.
        // The error names the chooser action, and sharingId is cleared again, so a later share can
        // start.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("WhatsApp ile paylaş").performClick()
        until { vm.ui.value.sharingId == null }
        assertTrue(vm.ui.value.error!!.contains(Intent.ACTION_CHOOSER))
    }

    @Test
    fun mobileDataStaysRequestedWhileThePhotoFetchUsesIt() = runBlocking {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val fetch = async { awaitCellular(app).also { assertEquals(1, cm.networkCallbacks.size) } }
        // yield lets the async block start and register its network callback before the callback
        // list is read.
        yield()
        cm.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        fetch.await()
        // The callback count is 1 right after awaitCellular returns inside the async block, and 0
        // once that block has finished. The request outlives the call but not the coroutine that
        // made it.
        assertEquals(0, cm.networkCallbacks.size)
    }

    @Test
    fun ciroNeedsASelectedStore() {
        // The store exists but none is selected, so the screen shows the hint and the report
        // button stays disabled.
        stores(all = listOf(central))
        val vm = vmWithSettings { it.settings.stores.isNotEmpty() }
        compose.setContent { CiroReportScreen(onBack = {}, vm = vm) }
        compose.onNodeWithText("Mağaza seçilmedi. Mağazalar ekranından işaretleyin.").assertExists()
        compose.onNode(hasText("Raporu Al")).assertIsNotEnabled()
    }
}
