/*
 * Compose screens for the store report: a menu that routes elsewhere, the watched-product list
 * with search, paging and binding, a promotion picker, store management and store creation. Every
 * screen except the menu takes a ReportViewModel from viewModel(), collects its ui StateFlow, and
 * calls view-model methods on user actions; results come back only through that state. Within one
 * ViewModelStoreOwner, viewModel() returns the same instance, so the screens then share one query,
 * list, selection and error state. The cards share cardModifier, and LiveJobCard and
 * ReportStartCard are building blocks for other screens.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.model.StoreRecord
import com.fenbevio.terminal.model.WatchCode
import com.fenbevio.terminal.share.WatchSegment
import com.fenbevio.terminal.share.money
import com.fenbevio.terminal.share.watchSegments

/** Beyaz, çerçeveli kart. */
internal val cardModifier: Modifier
    get() = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp))
        .border(1.dp, FenbevioColors.border, RoundedCornerShape(16.dp)).padding(14.dp)

/**
 * Holds no state and only forwards clicks to the navigation callbacks; note that the "Mağazalar"
 * button invokes onAdd.
 */
@Composable
fun ReportMenuScreen(onBack: () -> Unit, onList: () -> Unit, onAdd: () -> Unit, onSales: () -> Unit, onCiro: () -> Unit) {
    TerminalScaffold("Mağaza Raporu", onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BigButton("Ürün Listesi", onList)
            BigButton("Satış Raporu", onSales)
            BigButton("Ciro Raporu", onCiro)
            OrangeButton("Mağazalar", onAdd)
        }
    }
}

/** İzlenen ürün listesi: arama, ekleme, çıkarma, seçip bağlama. */
@Composable
fun ReportListScreen(onBack: () -> Unit, onPick: () -> Unit, vm: ReportViewModel = viewModel()) {
    // Collected as Compose state, so every emission of vm.ui recomposes the whole list.
    val s by vm.ui.collectAsState()
    // The Unit key runs this once each time the screen enters composition, so the watch list is
    // reloaded on every visit rather than on every recomposition.
    LaunchedEffect(Unit) { vm.refreshWatch() }
    TerminalScaffold("Ürün Listesi", onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                // Typing only updates the query in the view model; no search starts until the
                // button is pressed.
                OutlinedTextField(s.query, vm::setQuery, Modifier.fillMaxWidth(), label = { Text("Ürün adı, kod veya barkod") }, singleLine = true, shape = RoundedCornerShape(12.dp))
            }
            // Disabling the button while a search is running keeps a second request from starting
            // on top of the first.
            item { BigButton(if (s.searching) "Aranıyor…" else "Ara", { vm.search() }, enabled = !s.searching) }
            item { OrangeButton("Promosyondan Seç", onPick) }
            s.error?.let { err -> item { Text(err, color = MaterialTheme.colorScheme.error) } }
            // LazyColumn keys must be unique, so codes must not repeat within searchHits; the
            // "hit-" prefix keeps these keys apart from any other keyed item in this list.
            items(s.searchHits, key = { "hit-" + it.code }) { hit ->
                val listed = s.list.any { it.code.equals(hit.code, true) }
                HitRow(hit, if (listed) "Listede" else "Ekle", !listed) { vm.addHit(hit) }
            }
            // The pager appears only when there is more than one page. For page 1 of 3, Önceki is
            // disabled and Sonraki calls search(2); both buttons are also disabled while a search
            // runs.
            if (s.searchPages > 1) item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ vm.search(s.searchPage - 1) }, enabled = s.searchPage > 1 && !s.searching) { Text("Önceki") }
                    Text("Sayfa ${s.searchPage}/${s.searchPages}", color = FenbevioColors.muted)
                    TextButton({ vm.search(s.searchPage + 1) }, enabled = s.searchPage < s.searchPages && !s.searching) { Text("Sonraki") }
                }
            }
            item { Text("İzlenen ürünler (${s.list.size})", fontWeight = FontWeight.Bold, color = FenbevioColors.ink) }
            if (s.list.isEmpty()) item { Text("Liste boş. Arayıp ürün ekleyin.", color = FenbevioColors.muted) }
            // watchSegments splits the list by the current binds into single rows (Alone) and
            // numbered bound groups (Bound), and each segment renders as one lazy item.
            items(watchSegments(s.list, s.binds)) { segment ->
                when (segment) {
                    is WatchSegment.Alone -> WatchRow(segment.item, s.picked, vm)
                    is WatchSegment.Bound -> Column(cardModifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Bağlı grup ${segment.number}", Modifier.weight(1f), color = FenbevioColors.orangeDeep, fontWeight = FontWeight.Bold)
                            // Ayır passes the codes of every member of the group, so the whole
                            // group is unbound at once.
                            TextButton({ vm.unbindGroup(segment.items.map { it.code }) }) { Text("Ayır") }
                        }
                        segment.items.forEach { WatchRow(it, s.picked, vm) }
                    }
                }
            }
            // The bind button appears only when at least two products are watched; the count in
            // its label is the size of the picked set.
            if (s.list.size >= 2) item {
                OrangeButton("Seçilenleri bağla (${s.picked.size})", vm::bindPicked)
            }
        }
    }
}

@Composable
private fun WatchRow(item: WatchCode, picked: Set<String>, vm: ReportViewModel) {
    Row(cardModifier, verticalAlignment = Alignment.CenterVertically) {
        // The checked state uses a case-insensitive match against picked, while toggling passes
        // the item's own code spelling to the view model.
        Checkbox(picked.any { it.equals(item.code, true) }, { vm.togglePicked(item.code) })
        Column(Modifier.weight(1f)) {
            // When the name is blank the code is used as the title, so a row never shows an empty
            // heading.
            Text(item.name.ifBlank { item.code }, color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold)
            Text(item.code, color = FenbevioColors.muted)
        }
        TextButton({ vm.removeCode(item.code) }) { Text("Çıkar") }
    }
}

@Composable
private fun HitRow(hit: ProductHit, action: String, enabled: Boolean, onClick: () -> Unit) {
    Row(cardModifier, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(hit.name, color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold)
            // When money() formats the promo price to a non-null value, the price reads as
            // "formatted promo · promo name". Otherwise it falls back to the formatted regular
            // price, or to an empty string when that is also null.
            val price = money(hit.promoPrice)?.let { "$it · ${hit.promoName.orEmpty()}" } ?: money(hit.price).orEmpty()
            // Blank parts are dropped before joining, so a hit without a price shows only its code
            // and no trailing separator.
            Text(listOf(hit.code, price).filter { it.isNotBlank() }.joinToString(" · "), color = FenbevioColors.muted)
        }
        TextButton(onClick, enabled = enabled) { Text(action) }
    }
}

/** Promosyonlu ürünlerden izleme listesine seçim. */
@Composable
fun PromoPickScreen(onBack: () -> Unit, vm: ReportViewModel = viewModel()) {
    val s by vm.ui.collectAsState()
    // Runs once per visit; the name suggests it loads only when needed, while the Yenile button at
    // the bottom always calls loadPromos.
    LaunchedEffect(Unit) { vm.ensurePromos() }
    val q = s.promoFilter.trim()
    // Filtering is done here rather than in the view model and runs on every recomposition. A
    // blank or whitespace-only filter shows every promo; otherwise a match in name, code or promo
    // name, ignoring case, is enough.
    val shown = s.promos.filter { q.isBlank() || it.name.contains(q, true) || it.code.contains(q, true) || it.promoName.orEmpty().contains(q, true) }
    TerminalScaffold("Promosyondan Seç", onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                OutlinedTextField(s.promoFilter, vm::setPromoFilter, Modifier.fillMaxWidth(), label = { Text("Süz") }, singleLine = true, shape = RoundedCornerShape(12.dp))
            }
            item { Text(s.promoLabel, color = FenbevioColors.muted) }
            s.error?.let { err -> item { Text(err, color = MaterialTheme.colorScheme.error) } }
            // Keyed by the raw code, so promo codes must be unique within the promos list.
            items(shown, key = { it.code }) { hit ->
                val listed = s.list.any { it.code.equals(hit.code, true) }
                HitRow(hit, if (listed) "Listede" else "Ekle", !listed) { vm.addHit(hit) }
            }
            item { OrangeButton(if (s.promosLoading) "Alınıyor…" else "Yenile", vm::loadPromos, enabled = !s.promosLoading) }
        }
    }
}

/** Rapor mağazaları: seçim, düzenleme, silme. */
@Composable
fun ReportStoresScreen(onBack: () -> Unit, onAdd: () -> Unit, vm: ReportViewModel = viewModel()) {
    val s by vm.ui.collectAsState()
    val stores = s.settings.stores
    TerminalScaffold("Mağazalar", onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { BigButton("Mağaza Ekle", onAdd) }
            if (stores.isEmpty()) item { Text("Kayıtlı mağaza yok.", color = FenbevioColors.muted) }
            else item {
                // This branch runs only when stores is non-empty, so all is not vacuously true
                // here; it decides whether the shared button clears or selects every store.
                val all = stores.all { it.id in s.settings.selectedStoreIds }
                OrangeButton(if (all) "Seçimi kaldır" else "Tümünü seç", vm::toggleAll)
            }
            // Selection is by id membership in the settings' selectedStoreIds, not by position.
            items(stores, key = { it.id }) { store -> StoreRow(store, store.id in s.settings.selectedStoreIds, vm) }
            s.error?.let { err -> item { Text(err, color = MaterialTheme.colorScheme.error) } }
            if (s.status.isNotBlank()) item { Text(s.status, color = FenbevioColors.greenDeep) }
        }
    }
}

@Composable
private fun StoreRow(store: StoreRecord, selected: Boolean, vm: ReportViewModel) {
    // Items are keyed by store id, so this open/closed flag stays with its store when the list
    // reorders.
    var editing by remember { mutableStateOf(false) }
    Column(cardModifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(selected, { vm.toggleStore(store.id) })
            Column(Modifier.weight(1f)) {
                Text(store.name, color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold)
                Text(store.email, color = FenbevioColors.muted)
            }
            TextButton({ editing = !editing }) { Text(if (editing) "Kapat" else "Düzenle") }
        }
        if (editing) {
            // These remember calls sit inside the if, so closing the editor drops the typed
            // values, and reopening it seeds the fields again from the store's current name, email
            // and password.
            var name by remember { mutableStateOf(store.name) }
            var email by remember { mutableStateOf(store.email) }
            var password by remember { mutableStateOf(store.encorePassword) }
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Mağaza adı") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Encore e-posta") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Encore şifre") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            Row {
                // updateStore takes its arguments in the order id, email, password, name, not in
                // the order the fields appear on screen. The editor closes right after the call,
                // before any result arrives.
                TextButton({ vm.updateStore(store.id, email, password, name); editing = false }) { Text("Kaydet") }
                TextButton({ vm.deleteStore(store.id) }) { Text("Sil", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** Encore girişiyle mağaza ekleme. */
@Composable
fun AddStoreScreen(onBack: () -> Unit, vm: ReportViewModel = viewModel()) {
    val s by vm.ui.collectAsState()
    // Each setter wraps vm and is remembered per vm instance, so the same callback object is
    // passed to the text field across recompositions.
    val setEmail = remember(vm) { AddStoreEmailSetter(vm) }
    val setPassword = remember(vm) { AddStorePasswordSetter(vm) }
    TerminalScaffold("Mağaza Ekle", onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Mağazanın Encore girişi; mağaza adı ve kodu girişten okunur.", color = FenbevioColors.muted)
            OutlinedTextField(s.encoreEmail, setEmail, Modifier.fillMaxWidth(), label = { Text("Encore e-posta") }, singleLine = true, shape = RoundedCornerShape(12.dp))
            OutlinedTextField(s.encorePassword, setPassword, Modifier.fillMaxWidth(), label = { Text("Encore şifre") }, singleLine = true, shape = RoundedCornerShape(12.dp), visualTransformation = PasswordVisualTransformation())
            // onBack is handed to saveStore, so navigating back is left to the view model; the
            // button is disabled while loading.
            BigButton(if (s.loading) "Deneniyor…" else "Kaydet", { vm.saveStore(onBack) }, enabled = !s.loading)
            s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The status line is hidden whenever an error is shown, so only one message appears
            // below the button.
            if (s.error == null && s.status.isNotBlank()) Text(s.status, color = FenbevioColors.muted)
        }
    }
}

/** Çalışan işin ekrandaki metni. */
@Composable
internal fun LiveJobCard(job: LiveJob) {
    Column(cardModifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${job.title} · ${job.step}", color = FenbevioColors.ink, fontWeight = FontWeight.Bold)
        // The done/total counter is shown only when total is positive, so jobs with no known size
        // skip it.
        if (job.total > 0) Text("${job.done}/${job.total}", color = FenbevioColors.muted)
        job.lines.forEach { Text(it, color = FenbevioColors.ink) }
        if (job.detail.isNotBlank()) Text(job.detail, color = FenbevioColors.muted)
    }
}

/** Raporu başlatan kart: açıklama ve başlat düğmesi. */
@Composable
internal fun ReportStartCard(message: String, disabled: Boolean, loading: Boolean, onStart: () -> Unit) {
    Column(cardModifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(message, color = FenbevioColors.ink)
        // The button is enabled only when the card is neither disabled nor loading; while loading
        // its label changes to "Alınıyor…".
        BigButton(if (loading) "Alınıyor…" else "Raporu Al", onStart, enabled = !disabled && !loading)
    }
}
