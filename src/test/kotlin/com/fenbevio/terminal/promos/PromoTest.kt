package com.fenbevio.terminal.promos

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.ScreenRule
import com.fenbevio.terminal.StandInRule
import com.fenbevio.terminal.net.PromoClient
import com.fenbevio.terminal.ui.PromoScreen
import com.fenbevio.terminal.ui.PromoViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Reports
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class PromoTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = ScreenRule()

    @Test
    fun listsThePromotionsAndFiltersThemBySearch() {
        val vm = PromoViewModel(ApplicationProvider.getApplicationContext())
        // Holding the clock until loading ends puts the full list on screen before the first count
        // check.
        compose.holdingClock({ !vm.ui.value.loading }) { compose.setContent { PromoScreen(onBack = {}, vm = vm) } }
        compose.onNodeWithText("4 ürün gösteriliyor").assertExists()
        compose.onNodeWithText("Tam Yağlı Süt 1 L").assertExists()
        compose.onNodeWithText("Ürün, kod veya kampanya ara").performTextInput("çay")
        // The filter applies as the text is typed, with no button: 4 products narrow to 1.
        compose.onNodeWithText("1 ürün gösteriliyor").assertExists()
        compose.onNodeWithText("Siyah Çay 1 kg").assertExists()
        compose.onNodeWithText("Tam Yağlı Süt 1 L").assertDoesNotExist()
    }

    @Test
    fun theReportCsvNeedsTheRightPasswordAndSomePromotions() {
        val reports = StandIn.server<Reports>("172.23.21.28")
        reports.password = "other"
        assertEquals("Promosyon CSV: HTTP 401 · Unauthorized", runCatching { PromoClient().downloadCsv() }.exceptionOrNull()?.message)
        // The password is set back, so the second call gets past the login and fails only on the
        // empty promotion list.
        reports.password = "REPORT_PASSWORD"
        reports.promotions = emptyList()
        assertEquals("Promosyon listesi boş", runCatching { PromoClient().downloadCsv() }.exceptionOrNull()?.message)
    }
}
