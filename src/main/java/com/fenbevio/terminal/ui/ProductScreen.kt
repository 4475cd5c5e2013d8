/*
 * Draws the product query screen from ProductViewModel's state: a search panel with Fenbevio and
 * competitor tabs, an optional barcode camera, a status row, then catalogue and competitor hits as
 * cards, and a pager. Each control calls back into the view model (setMode, setQuery, search,
 * setScanning, setPassive, openAi, zoom), and the screen redraws from whatever state comes back.
 * The mode sets the accent colour for the whole page: green for the catalogue and deep orange for
 * competitors. Two dialogs can sit over the list: the Fenbevio AI dialog, and an image zoom shown
 * whenever zoomUrl is set.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenbevio.terminal.model.CompetitorHit
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.share.formatKg
import com.fenbevio.terminal.share.money

/**
 * Ürün sorgu: Fenbevio kataloğunda ya da rakip marketlerde arama, barkod okutma, sayfalar, pasif
 * ürünler, büyük görsel ve Fenbevio AI. initialCode is the code scanned on the home screen
 * (route product:<code>); it is searched as a scan when the screen opens.
 */
@Composable
fun ProductScreen(onBack: () -> Unit, initialCode: String?, vm: ProductViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    LaunchedEffect(initialCode) {
        // A recreated screen keeps its view model, so the same code is not searched twice.
        if (initialCode != null && vm.ui.value.query != initialCode) vm.onScanned(initialCode)
    }
    val accent = if (ui.mode == QueryMode.Competitor) FenbevioColors.orangeDeep else FenbevioColors.green
    TerminalScaffold("Ürün Sorgu", onBack) { p ->
        LazyColumn(
            Modifier.fillMaxSize().padding(p).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
        ) {
            item { SearchPanel(vm, ui, accent) }
            // The camera is in the list only while ui.scanning is true; each code it reads goes to
            // vm.onScanned, the same path the opening code takes.
            if (ui.scanning) item { BarcodeCamera(onResult = vm::onScanned, modifier = Modifier.fillMaxWidth()) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (ui.loading) CircularProgressIndicator(Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
                    Text(ui.status, color = FenbevioColors.muted, fontSize = 13.sp)
                }
            }
            // Catalogue hits come first and competitor hits after them; an empty list adds no
            // cards.
            items(ui.hits) { hit -> ProductCard(hit, vm::zoom) }
            items(ui.rivals) { hit -> RivalCard(hit, vm::zoom) }
            if (ui.totalPages > 1) item { ProductPagerItem(vm, ui) }
        }
    }
    if (ui.aiOpen) FenbevioAiDialog(vm, ui)
    // Composed after the AI dialog, so an image opened from an AI answer shows above it.
    ui.zoomUrl?.let { zoom ->
        Dialog(onDismissRequest = vm::closeZoom) {
            Surface(shape = RoundedCornerShape(16.dp), color = FenbevioColors.surface) { ZoomContent(zoom, vm, ui) }
        }
    }
}

/**
 * A white rounded card holding the mode tabs, the query field, the search and scan buttons, and
 * the passive and AI buttons; accent colours the field and the search button for the current mode.
 */
@Composable
private fun SearchPanel(vm: ProductViewModel, ui: ProductViewModel.Ui, accent: Color) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(Color.White).border(1.dp, FenbevioColors.border, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Two equal-width tabs sit on the tabTrack background, and the selected one is drawn white
        // on top of it.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(FenbevioColors.tabTrack).padding(4.dp)) {
            ModeTab("Fenbevio", ui.mode == QueryMode.Local, FenbevioColors.green, Modifier.weight(1f)) { vm.setMode(QueryMode.Local) }
            ModeTab("Rakip Fiyatları", ui.mode == QueryMode.Competitor, FenbevioColors.orangeDeep, Modifier.weight(1f)) { vm.setMode(QueryMode.Competitor) }
        }
        // The keyboard search action calls vm.search even while loading; only the Ara button below
        // is disabled then.
        OutlinedTextField(
            value = ui.query,
            onValueChange = vm::setQuery,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Ürün adı, kodu veya barkod") },
            trailingIcon = { SearchPanelClearButton(ui.query, vm::setQuery)() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.search() }),
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                cursorColor = accent,
                focusedBorderColor = accent,
                unfocusedBorderColor = Color(0xFFD4DED7),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
            ),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { vm.search() },
                enabled = !ui.loading,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) { Text("Ara", fontWeight = FontWeight.Bold) }
            // The scan button flips ui.scanning, which shows or hides the camera item in the list;
            // it stays enabled while loading.
            Button(
                onClick = { vm.setScanning(!ui.scanning) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FenbevioColors.scanBg, contentColor = FenbevioColors.scanInk),
            ) { SearchPanelScanLabel(ui.scanning, false).run { invoke() } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passive items are a catalogue filter, so the switch is offered in Fenbevio mode only.
            if (ui.mode == QueryMode.Local) {
                OutlinedButton(onClick = { vm.setPassive(!ui.includePassive) }, shape = RoundedCornerShape(10.dp)) {
                    PassiveButtonLabel(ui.includePassive)
                }
            }
            // Opens the AI dialog with the current query text, which may be empty.
            OutlinedButton(onClick = { vm.openAi(ui.query) }, shape = RoundedCornerShape(10.dp)) {
                Text("Fenbevio AI", color = FenbevioColors.green, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * A selected tab has a white fill and tint-coloured text, an unselected one a transparent fill and
 * tabIdle text; the whole box is the click target.
 */
@Composable
private fun ModeTab(text: String, selected: Boolean, tint: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(if (selected) Color.White else Color.Transparent).clickable(onClick = onClick).padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) tint else FenbevioColors.tabIdle, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

/** Pasif ürün düğmesinin yazısı: açıkken gizlemeyi, kapalıyken göstermeyi önerir. */
@Composable
internal fun PassiveButtonLabel(passive: Boolean) {
    Text(if (passive) "Pasifleri gizle" else "Pasifleri göster", color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold)
}

/**
 * Card for one catalogue hit: price line, optional weight line, promotion tag, status tag and code
 * chips, each line built by joining only the parts that exist.
 */
@Composable
private fun ProductCard(hit: ProductHit, onZoom: (String, String) -> Unit) {
    HitCard(hit.imageUrl, hit.name, onZoom) {
        // Blank parts are dropped, so code "A1" with a blank unit shows just "A1".
        Text(listOf(hit.code, hit.unit).filter { it.isNotBlank() }.joinToString(" · "), color = FenbevioColors.muted, fontSize = 13.sp)
        Text(money(hit.price) ?: "Fiyat yok", color = FenbevioColors.greenInk, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        if (hit.weightKg != null) {
            // listOfNotNull drops any part that comes back null, so a weighed item missing a
            // per-kg price shows only its weight and total.
            Text(listOfNotNull(formatKg(hit.weightKg), money(hit.pricePerKg)?.let { "$it / kg" }, money(hit.lineTotal)).joinToString(" · "), color = FenbevioColors.ink, fontSize = 13.sp)
        }
        hit.promoName?.let { promo ->
            val dates = listOfNotNull(hit.promoStart, hit.promoEnd).joinToString(" – ")
            Tag(listOfNotNull(promo, money(hit.promoPrice), dates.ifBlank { null }).joinToString(" · "), FenbevioColors.orangeDeep, FenbevioColors.orangeWash)
        }
        // The server's status tag names the state itself; without one the flags are spelled out.
        val flags = hit.statusTag.ifBlank { listOfNotNull("Pasif".takeIf { hit.passive }, "Satıştan kalktı".takeIf { hit.discontinued }).joinToString(" · ") }
        // Example: with a blank statusTag, a hit that is both passive and discontinued shows
        // "Pasif · Satıştan kalktı"; with neither flag the string is empty and no tag is drawn.
        if (flags.isNotEmpty()) Tag(flags, Color(0xFF9F1239), Color(0xFFFFE4E6))
        // Chip order is barcodes, then short codes, then each extra as one chip with a single
        // value; only the short-code chip carries the flag that switches colours.
        val chips = buildList {
            if (hit.barcodes.isNotEmpty()) add(ExtraChip("Barkod", hit.barcodes, false))
            if (hit.shortCodes.isNotEmpty()) add(ExtraChip("Kısa kod", hit.shortCodes, true))
            hit.extras.forEach { add(ExtraChip(it.label, listOf(it.value), false)) }
        }
        // Short codes are what the till takes by hand, so they stand out in the scan colours.
        chips.forEach { c ->
            Tag("${c.label}: ${c.codes.joinToString(", ")}", if (c.short) FenbevioColors.scanInk else FenbevioColors.muted, if (c.short) FenbevioColors.scanBg else FenbevioColors.bg)
        }
    }
}

/**
 * Card for one competitor hit: the brand if given, then one row per market with its price.
 */
@Composable
private fun RivalCard(hit: CompetitorHit, onZoom: (String, String) -> Unit) {
    HitCard(hit.imageUrl, hit.name, onZoom) {
        if (hit.brand.isNotBlank()) Text(hit.brand, color = FenbevioColors.muted, fontSize = 13.sp)
        // Cheapest first; a market without a price goes last.
        hit.markets.sortedBy { it.price ?: Double.MAX_VALUE }.forEachIndexed { i, m ->
            Row(Modifier.fillMaxWidth()) {
                Text(m.name, Modifier.weight(1f), color = FenbevioColors.ink, fontSize = 14.sp)
                // Index 0 is the first row after sorting, so the cheapest priced market is bold
                // and orange, and a missing price shows a dash; sortedBy is stable, so markets
                // with equal prices keep their given order.
                Text(money(m.price) ?: "—", color = if (i == 0) FenbevioColors.orangeDeep else FenbevioColors.ink, fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal, fontSize = 14.sp)
            }
        }
    }
}

/** Bir sonuç kartı: dokununca büyüyen görsel, ad ve altında [details]. */
@Composable
private fun HitCard(imageUrl: String?, name: String, onZoom: (String, String) -> Unit, details: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(Color.White).border(1.dp, FenbevioColors.border, shape).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without an image URL the image is left out and the text column takes the full width;
        // tapping the image passes its URL and the hit name to onZoom.
        imageUrl?.let { url ->
            CatalogImage(url, name, Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).clickable { onZoom(url, name) }, ContentScale.Crop)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            details()
        }
    }
}

@Composable
private fun Tag(text: String, fg: Color, bg: Color) {
    Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp))
}

/** ‹ sayfa / toplam › satırı; düğmeler ilk ve son sayfada kapanır. */
@Composable
internal fun Pager(page: Int, totalPages: Int, enabled: Boolean, accent: Color, onPage: (Int) -> Unit) {
    // Example: on page 1 of 3 the ‹ button is disabled and › calls onPage(2), and on page 3 only ‹
    // works; enabled = false disables both buttons, whatever the page.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = { onPage(page - 1) }, enabled = enabled && page > 1, shape = RoundedCornerShape(8.dp)) {
            Text("‹", color = accent, fontWeight = FontWeight.Bold)
        }
        Text("$page / $totalPages", Modifier.padding(horizontal = 10.dp), color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        OutlinedButton(onClick = { onPage(page + 1) }, enabled = enabled && page < totalPages, shape = RoundedCornerShape(8.dp)) {
            Text("›", color = accent, fontWeight = FontWeight.Bold)
        }
    }
}

/** Katalog görseli (ürün API'sinin verdiği adres); yüklenene kadar açık yeşil bir zemin görünür. */
@Composable
internal fun CatalogImage(rawPath: String, contentDescription: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) {
    // The greenWash background is drawn under the image, so it shows while Coil loads and wherever
    // Fit leaves space around the picture.
    AsyncImage(model = rawPath, contentDescription = contentDescription, modifier = modifier.background(FenbevioColors.greenWash), contentScale = contentScale)
}
