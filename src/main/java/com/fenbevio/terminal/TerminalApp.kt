/*
 * Chooses which screen the app shows from a back stack of route strings kept in saveable Compose
 * state. TerminalApp splits the stored string into a route list on every recomposition and draws
 * the screen named by the last route. Each screen gets callbacks that push a route with open or
 * pop one with goBack, and the system back button pops too. A route of the form "product:<code>"
 * carries a scanned code into the product screen.
 */
package com.fenbevio.terminal

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.fenbevio.terminal.ui.AddStoreScreen
import com.fenbevio.terminal.ui.AddressScreen
import com.fenbevio.terminal.ui.ArifScreen
import com.fenbevio.terminal.ui.CiroReportScreen
import com.fenbevio.terminal.ui.DataScreen
import com.fenbevio.terminal.ui.EtiketAyiriciScreen
import com.fenbevio.terminal.ui.EtiketScreen
import com.fenbevio.terminal.ui.HomeScreen
import com.fenbevio.terminal.ui.ProductScreen
import com.fenbevio.terminal.ui.PromoPickScreen
import com.fenbevio.terminal.ui.PromoScreen
import com.fenbevio.terminal.ui.ReportListScreen
import com.fenbevio.terminal.ui.ReportMenuScreen
import com.fenbevio.terminal.ui.ReportStoresScreen
import com.fenbevio.terminal.ui.SalesReportScreen
import com.fenbevio.terminal.ui.SettingsScreen
import com.fenbevio.terminal.ui.SktFiyatScreen

@Composable
internal fun TerminalApp() {
    // The back stack is kept as a '|'-joined route string so it can be saved across recreation.
    var backStackRaw by rememberSaveable { mutableStateOf("home") }
    // Blank segments are dropped and an empty result falls back to ["home"], so last() below
    // always has an element; for example "home|report|report-list" gives three routes with
    // "report-list" on top.
    val backStack = backStackRaw.split('|').filter { it.isNotBlank() }.ifEmpty { listOf("home") }
    // Appends to the list parsed in this composition and writes the joined string back, and that
    // state change recomposes with the new top route.
    fun open(route: String) {
        backStackRaw = (backStack + route).joinToString("|")
    }
    fun goBack() {
        // Popping stops at one entry, so the bottom route stays and back on the first screen
        // changes nothing.
        if (backStack.size > 1) backStackRaw = backStack.dropLast(1).joinToString("|")
    }

    // The handler is always enabled, so every back press goes to goBack, even on the first screen.
    BackHandler(enabled = true) { goBack() }

    // The second product label equals any route starting with "product:", because removePrefix and
    // re-adding rebuild the same string. For "product:869123" the screen gets initialCode
    // "869123", while "product" or "product:" gives null. Unknown routes, including "home", show
    // HomeScreen.
    when (val current = backStack.last()) {
        "data" -> DataScreen(
            onBack = { goBack() },
            onSettings = { open("settings") }
        )
        "adres" -> AddressScreen(onBack = { goBack() })
        "arif" -> ArifScreen(onBack = { goBack() })
        "product", "product:" + current.removePrefix("product:") -> ProductScreen(
            onBack = { goBack() },
            initialCode = current.startsWith("product:").takeIf { it }?.let { current.removePrefix("product:") }?.takeIf { it.isNotBlank() }
        )
        "promos" -> PromoScreen(onBack = { goBack() })
        "report" -> ReportMenuScreen(
            onBack = { goBack() },
            onList = { open("report-list") },
            onAdd = { open("report-stores") },
            onSales = { open("report-sales") },
            onCiro = { open("report-ciro") },
        )
        "report-list" -> ReportListScreen(onBack = { goBack() }, onPick = { open("report-pick") })
        "report-pick" -> PromoPickScreen(onBack = { goBack() })
        "report-stores" -> ReportStoresScreen(onBack = { goBack() }, onAdd = { open("report-add") })
        "report-add" -> AddStoreScreen(onBack = { goBack() })
        "report-sales" -> SalesReportScreen(onBack = { goBack() })
        "report-ciro" -> CiroReportScreen(onBack = { goBack() })
        "etiket" -> EtiketScreen(onBack = { goBack() })
        "etiket-ayirici" -> EtiketAyiriciScreen(onBack = { goBack() })
        "skt" -> SktFiyatScreen(onBack = { goBack() })
        "settings" -> SettingsScreen(onBack = { goBack() })
        else -> HomeScreen(
            onProduct = { open("product") },
            onProductScan = { code -> open("product:$code") },
            onAddress = { open("adres") },
            onArif = { open("arif") },
            onPromos = { open("promos") },
            onReport = { open("report") },
            onEtiket = { open("etiket") },
            onEtiketAyirici = { open("etiket-ayirici") },
            onSkt = { open("skt") },
            onData = { open("data") },
            onSettings = { open("settings") },
        )
    }
}
