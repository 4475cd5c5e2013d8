/*
 * Compose UI for the expiry-date (SKT) list, driven entirely by SktFiyatViewModel's ui StateFlow.
 * The root screen shows the login gate until ui.loggedIn is set, then either the settings pane,
 * the manual search pane or the main list, chosen in that order. Scanning or manual picking leaves
 * a pending date in the state, which this screen shows as a date dialog; opening the send flow
 * leaves a chooser, shown as a second dialog. The list groups rows per product with sktListed or
 * sktMixed, pages them with sktPageCount and sktPageSlice, and colours each date by its sktTone
 * against today. Shared colour helpers and small pieces like SquarePhoto, NumberWheel and the
 * password labels are also defined here.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenbevio.terminal.net.SktGroup
import com.fenbevio.terminal.net.SktListed
import com.fenbevio.terminal.net.SktTone
import com.fenbevio.terminal.net.sktDisplayDate
import com.fenbevio.terminal.net.sktEditPassword
import com.fenbevio.terminal.net.sktListed
import com.fenbevio.terminal.net.sktMixed
import com.fenbevio.terminal.net.sktPageCount
import com.fenbevio.terminal.net.sktPageSlice
import com.fenbevio.terminal.net.sktPasswordAfterCodeChange
import com.fenbevio.terminal.net.sktPicks
import com.fenbevio.terminal.net.sktStoreDate
import com.fenbevio.terminal.net.sktToday
import com.fenbevio.terminal.net.sktTone
import java.time.LocalDate

/** SKT listesi: mağaza girişi, gruplara okutma ve tarih, liste, portala gönderme, PDF ve ayarlar. */
@Composable
fun SktFiyatScreen(onBack: () -> Unit) {
    // Taken from viewModel(), so the state survives recomposition and configuration changes within
    // the same ViewModelStoreOwner.
    val vm: SktFiyatViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    TerminalScaffold("SKT Listesi", onBack) { padding ->
        when {
            // The branches are checked in order: the login gate wins over everything, and settings
            // win over manual search, so with both open flags set, settings is the pane shown.
            !ui.loggedIn -> Column(Modifier.padding(padding)) { SktGate(ui, vm::login) }
            ui.settingsOpen -> SktSettings(ui, vm, Modifier.padding(padding))
            ui.manualOpen -> SktManual(ui, vm, Modifier.padding(padding))
            else -> SktList(ui, vm, Modifier.padding(padding))
        }
    }
    // The dialog shows whenever ui.pending is non-null and sits outside the scaffold, over
    // whichever pane is active. LocalDate.of requires a valid year, month and day combination in
    // pending. An unknown group id still shows the raw id as the title.
    ui.pending?.let { p ->
        val group = SktGroup.fromId(p.group)
        Dialog(onDismissRequest = vm::dismissDate) {
            Surface(shape = RoundedCornerShape(16.dp), color = FenbevioColors.surface) {
                Column {
                    // DateSheetContent returns composable content that is invoked right away with
                    // this Column's scope. The day, month and year setters and the confirm and
                    // dismiss actions all go straight to the view model.
                    DateSheetContent(
                        sktDisplayDate(sktStoreDate(LocalDate.of(p.year, p.month, p.day))), p, group?.title ?: p.group,
                        groupColor(group), sktToday(), 200.dp, vm::setDay, 200.dp, vm::setMonth, vm::setYear,
                        vm::dismissDate, vm::confirmDate,
                    )(this)
                }
            }
        }
    }
    // The send dialog is driven by ui.chooser alone and can appear together with the date dialog
    // when both are set.
    ui.chooser?.let { SktSendDialog(it, ui, vm) }
}

@Composable
private fun SktGate(ui: SktFiyatViewModel.Ui, onLogin: (String, String) -> Unit) {
    // The code and password fields are local to the gate and are reset whenever it leaves
    // composition, such as after logout.
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var typed by remember { mutableStateOf(false) }
    // armed becomes true on the first focus of the password field, and typed records whether the
    // user has edited the password. sktEditPassword and sktPasswordAfterCodeChange use these two
    // flags to decide what the password field holds.
    var armed by remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Mağaza girişi", color = FenbevioColors.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // The password is recomputed from the previous code before the code is updated, and the
        // new code is cut to at most 16 characters.
        OutlinedTextField(
            value = code,
            onValueChange = { next ->
                password = sktPasswordAfterCodeChange(code, password, typed)
                code = next.take(16)
            },
            label = { Text("Mağaza kodu") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // sktEditPassword returns both the new value and the new typed flag, and both are stored
        // together so they stay consistent.
        OutlinedTextField(
            value = password,
            onValueChange = { incoming ->
                val edit = sktEditPassword(armed, typed, incoming, code)
                password = edit.value
                typed = edit.typed
            },
            label = { Text("Şifre") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) armed = true },
        )
        ui.gateError?.let { Text(it, color = BadInk, fontWeight = FontWeight.SemiBold) }
        // Login receives the raw field values, and the button is disabled while a login is
        // running.
        BigButton(if (ui.gateLoading) "Giriş yapılıyor…" else "Giriş", { onLogin(code, password) }, enabled = !ui.gateLoading)
    }
}

@Composable
private fun SktList(ui: SktFiyatViewModel.Ui, vm: SktFiyatViewModel, modifier: Modifier) {
    val context = LocalContext.current
    val today = sktToday()
    var camera by remember { mutableStateOf(false) }
    // Keyed by ui.filter, so switching tabs resets the page to 1; the page itself is kept only in
    // this composable.
    var page by remember(ui.filter) { mutableIntStateOf(1) }
    // "tumu" is the all-groups filter: every row goes to sktMixed. Any other filter keeps only
    // that group's rows before sktListed groups them.
    val listed = if (ui.filter == "tumu") sktMixed(ui.rows) else sktListed(ui.rows.filter { it.group == ui.filter })
    // sktPageCount turns the product count into a page count, and the pager below appears only
    // when it exceeds 1.
    val pages = sktPageCount(listed.size)
    LazyColumn(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(ui.storeName, Modifier.weight(1f), color = FenbevioColors.ink, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                OutlinedButton(onClick = vm::openSettings) { Text("Ayarlar") }
            }
            ui.syncError?.let { Text(it, color = BadInk, fontSize = 13.sp) }
        }
        item {
            Text("Okutulan ürün hangi listeye?", color = FenbevioColors.muted, fontSize = 13.sp)
            GroupTabs(SktGroup.entries.map { it.id to it.title }, ui.scanGroup, vm::selectScanGroup)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OrangeButton(if (camera) "Kamerayı kapat" else "Kamerayla okut", { camera = !camera }, modifier = Modifier.weight(1f))
                BigButton("Ürün ara", vm::openManual, modifier = Modifier.weight(1f))
            }
            // The camera runs only while the local toggle is on. A cooldown of 1500 ms is passed
            // to it, and each scan goes to vm.onScanned together with the chosen scan group.
            BarcodeCamera(vm::onScanned, enabled = camera, height = 220.dp, cooldownMillis = 1500L)
        }
        ui.note?.let { note -> item { NoteLine(note) } }
        item {
            // The first tab is the "tumu" entry with the total row count, followed by one tab per
            // SktGroup with the count of rows carrying its id.
            GroupTabs(listOf("tumu" to "Tümü (${ui.rows.size})") + SktGroup.entries.map { g -> g.id to "${g.title} (${ui.rows.count { it.group == g.id }})" }, ui.filter, vm::selectFilter)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sending works on one group, so the button is disabled on the all-groups tab.
                OutlinedButton(onClick = vm::openSend, enabled = ui.filter != "tumu", modifier = Modifier.weight(1f)) { Text("Portala gönder") }
                // Print and email share the printing flag, so neither can start while a PDF is
                // being built.
                OutlinedButton(onClick = { vm.printPdf(context) }, enabled = !ui.printing, modifier = Modifier.weight(1f)) { Text("Yazdır") }
                OutlinedButton(onClick = { vm.emailPdf(context) }, enabled = !ui.printing, modifier = Modifier.weight(1f)) { Text("E-posta") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = ui.printImages, onCheckedChange = vm::setPrintImages)
                Spacer(Modifier.width(8.dp))
                Text(if (ui.printing) "PDF hazırlanıyor…" else "PDF'te ürün görselleri", color = FenbevioColors.muted)
            }
        }
        if (listed.isEmpty()) item { Text("Bu listede ürün yok.", color = FenbevioColors.muted, modifier = Modifier.padding(vertical = 16.dp)) }
        // Only the current page's slice is composed. Items are keyed by item.key, and the group
        // label is shown only on the mixed tab.
        items(sktPageSlice(listed, page), key = { it.key }) { item -> ListedCard(item, ui.filter == "tumu", today, vm::delete) }
        if (pages > 1) item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { page-- }, enabled = page > 1) { Text("‹") }
                Text("Sayfa $page / $pages", Modifier.weight(1f), color = FenbevioColors.muted, textAlign = TextAlign.Center)
                OutlinedButton(onClick = { page++ }, enabled = page < pages) { Text("›") }
            }
        }
    }
}

/** Bir ürün ve tarihleri; her tarih kalan güne göre renklenir ve tek tek silinir. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ListedCard(item: SktListed, showGroup: Boolean, today: LocalDate, onDelete: (String) -> Unit) {
    Surface(shape = RoundedCornerShape(12.dp), color = FenbevioColors.surface, modifier = Modifier.fillMaxWidth().border(1.dp, FenbevioColors.border, RoundedCornerShape(12.dp))) {
        Row(Modifier.padding(10.dp)) {
            SquarePhoto(item.imageUrl, item.name)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The group label is taken from the item's first row; ids that SktGroup.fromId
                // does not know show no label.
                if (showGroup) SktGroup.fromId(item.rows.first().group)?.let { Text(it.title, color = groupColor(it), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Text(item.name.ifBlank { "Ürün" }, color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(item.code, color = FenbevioColors.muted, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item.rows.forEach { row ->
                        val paint = tonePaint(sktTone(row.date, today))
                        Row(
                            Modifier.clip(RoundedCornerShape(8.dp)).background(paint.wash).padding(start = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(sktDisplayDate(row.date), color = paint.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            Text("✕", Modifier.clickable { onDelete(row.id) }.padding(horizontal = 8.dp, vertical = 4.dp), color = paint.ink)
                        }
                    }
                }
            }
        }
    }
}

/** Elle arama: adı veya barkodu yazılan ürün seçilince tarihi sorulur. */
@Composable
private fun SktManual(ui: SktFiyatViewModel.Ui, vm: SktFiyatViewModel, modifier: Modifier) {
    val manual = ui.manual
    SktPane("Ürün ara", vm::closeManual, modifier) {
        OutlinedTextField(manual.query, vm::setManualQuery, Modifier.fillMaxWidth(), label = { Text("Ürün adı veya barkod") }, singleLine = true)
        // Ara always asks for page 1; the paging buttons below ask for the neighbouring pages and
        // are disabled at the ends and while loading.
        BigButton(if (manual.loading) "Aranıyor…" else "Ara", { vm.searchManual(1) }, enabled = !manual.loading)
        Text(manual.message, color = FenbevioColors.muted, fontSize = 13.sp)
        manual.results.forEach { hit ->
            Row(Modifier.fillMaxWidth().clickable { vm.pickManual(hit) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                SquarePhoto(hit.imageUrl, hit.name)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(hit.name, color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold)
                    Text(hit.code, color = FenbevioColors.muted, fontSize = 13.sp)
                }
            }
        }
        if (manual.totalPages > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { vm.searchManual(manual.page - 1) }, enabled = manual.page > 1 && !manual.loading) { Text("‹") }
            OutlinedButton(onClick = { vm.searchManual(manual.page + 1) }, enabled = manual.page < manual.totalPages && !manual.loading) { Text("›") }
        }
    }
}

/** Seçili grubun ürünleri portala SKT fiyat isteği olarak gönderilir; en yakın tarih gider. */
@Composable
private fun SktSendDialog(chooser: SktFiyatViewModel.SendChooser, ui: SktFiyatViewModel.Ui, vm: SktFiyatViewModel) {
    val group = SktGroup.fromId(chooser.groupId)
    SktDialog("Portala gönder · ${group?.title ?: chooser.groupId}", vm::closeChooser) {
        // The picks are rebuilt from the current rows of the chooser's group on every
        // recomposition, and selection is tracked by pick key in chooser.selected.
        sktPicks(ui.rows.filter { it.group == chooser.groupId }).forEach { pick ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checkboxes lock while sending or once the chooser is finished, so the selection
                // cannot change mid-send or after it.
                Checkbox(pick.key in chooser.selected, { vm.togglePick(pick.key) }, enabled = !chooser.sending && !chooser.finished)
                Column(Modifier.weight(1f)) {
                    Text("${pick.code} ${pick.name}", color = FenbevioColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Only the first entry of pick.dates is shown under each product.
                    Text(sktDisplayDate(pick.dates.first()), color = FenbevioColors.muted, fontSize = 13.sp)
                }
            }
        }
        if (chooser.sending) Text("${chooser.progress} ${chooser.progressName}", color = FenbevioColors.muted)
        chooser.confirmed.forEach { Text(it.text, color = FenbevioColors.greenDeep, fontSize = 13.sp) }
        chooser.error?.let { Text(it, color = BadInk, fontWeight = FontWeight.SemiBold) }
        // Gönder needs at least one selected pick and is disabled while sending or after
        // finishing; Kapat stays usable except during a send.
        BigButton(if (chooser.sending) "Gönderiliyor…" else "Gönder", vm::confirmSend, enabled = !chooser.sending && !chooser.finished && chooser.selected.isNotEmpty())
        OrangeButton("Kapat", vm::closeChooser, enabled = !chooser.sending)
    }
}

/** Ayarlar: şifre değiştirme, liste temizleme ve çıkış. */
@Composable
private fun SktSettings(ui: SktFiyatViewModel.Ui, vm: SktFiyatViewModel, modifier: Modifier) {
    // The password texts are held here as MutableState objects and passed down, so
    // SettingsPasswordFields can read and write them; they reset when the settings pane leaves
    // composition.
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    SktPane("Ayarlar", vm::closeSettings, modifier) {
        SettingsPasswordFields(ui.passwordError, ui.passwordSaved, ui.passwordBusy, vm::changePassword, current, next)
        // When the filter names no known group, as with "tumu", the label falls back to "Tüm
        // listeler". The clear call always receives the current filter as it is.
        val listName = SktGroup.fromId(ui.filter)?.title ?: "Tüm listeler"
        OrangeButton(if (ui.clearBusy) "Temizleniyor…" else "Listeyi temizle: $listName", { vm.clearList(ui.filter) }, enabled = !ui.clearBusy)
        ui.clearError?.let { Text(it, color = BadInk, fontWeight = FontWeight.SemiBold) }
        if (ui.listCleared) Text("Liste temizlendi", color = FenbevioColors.greenDeep, fontWeight = FontWeight.SemiBold)
        OutlinedButton(onClick = vm::logout, modifier = Modifier.fillMaxWidth()) { Text("Çıkış yap") }
    }
}

/** Listenin yerine açılan bölüm (arama, ayarlar); Kapat listeye döner. */
@Composable
private fun SktPane(title: String, onClose: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    // The pane scrolls on its own, so long result lists push the Kapat button down instead of
    // hiding it.
    Column(modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = FenbevioColors.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        content()
        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Kapat") }
    }
}

@Composable
private fun SktDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Dismissing by tapping outside or pressing back calls the same onDismiss that callers use for
    // their close button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = FenbevioColors.surface) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, color = FenbevioColors.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                content()
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GroupTabs(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // FlowRow wraps the tabs onto new lines instead of scrolling, so every tab stays visible.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        tabs.forEach { (id, title) ->
            val ink = groupColor(SktGroup.fromId(id))
            val on = id == selected
            // The selected tab is filled with the group colour and shows white text; the others
            // show group-coloured text on the neutral track.
            Text(
                title,
                Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) ink else FenbevioColors.tabTrack)
                    .clickable { onSelect(id) }.padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (on) Color.White else ink, fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun NoteLine(note: SktFiyatViewModel.Note) {
    // Note kinds are plain strings: "ok", "bad" and "warn" get their own colours, and any other
    // kind falls back to the neutral ink on track.
    val paint = when (note.kind) {
        "ok" -> TonePaint(FenbevioColors.greenDeep, FenbevioColors.greenWash)
        "bad" -> TonePaint(BadInk, BadWash)
        "warn" -> TonePaint(FenbevioColors.orangeDeep, FenbevioColors.orangeWash)
        else -> TonePaint(FenbevioColors.ink, FenbevioColors.tabTrack)
    }
    Text(note.text, Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(paint.wash).padding(10.dp), color = paint.ink, fontWeight = FontWeight.SemiBold)
}

/** Kare ürün fotoğrafı; görsel yoksa adın baş harfi. */
@Composable
internal fun SquarePhoto(url: String?, name: String) {
    Box(
        Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(FenbevioColors.tabTrack).border(1.dp, FenbevioColors.border, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The initial is drawn first and the image is drawn over it, so the letter shows while the
        // image loads and when url is null; a blank name leaves the box empty.
        Text(name.trim().take(1).uppercase(), color = FenbevioColors.muted, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        if (url != null) AsyncImage(url, name, Modifier.size(56.dp), contentScale = ContentScale.Crop)
    }
}

/** Tarih tekerleği: seçenekler dikey kayar, seçili değer yeşil; [twoDigits] gün ve ayı iki haneli yazar. */
@Composable
internal fun NumberWheel(label: String, choices: List<Int>, selected: Int, twoDigits: Boolean, modifier: Modifier, height: Dp, onPick: (Int) -> Unit) {
    // Starts two rows above the selected value so it sits near the top of the view. With choices
    // 1..31 and selected 10, the index is 9 and the first visible value is 8. A missing value
    // gives -3, which is coerced to 0. The state is remembered, so this only applies to the first
    // composition.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = (choices.indexOf(selected) - 2).coerceAtLeast(0))
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = FenbevioColors.muted, fontSize = 12.sp)
        LazyColumn(Modifier.fillMaxWidth().height(height).border(1.dp, FenbevioColors.border, RoundedCornerShape(10.dp)), state) {
            items(choices) { value ->
                val on = value == selected
                Text(
                    if (twoDigits) "%02d".format(value) else "$value",
                    Modifier.fillMaxWidth().heightIn(min = 40.dp).background(if (on) FenbevioColors.green else Color.Transparent)
                        .clickable { onPick(value) }.padding(vertical = 8.dp),
                    color = if (on) Color.White else FenbevioColors.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
internal fun CurrentPasswordLabel() = Text("Mevcut şifre")

@Composable
internal fun NextPasswordLabel() = Text("Yeni şifre")

/**
 * The label switches to "Kaydediliyor…" while a password change is busy.
 */
@Composable
internal fun PasswordSaveLabel(busy: Boolean) = Text(if (busy) "Kaydediliyor…" else "Şifreyi değiştir", fontWeight = FontWeight.Bold)

/**
 * Shared error colours: they are used for gate, sync and clear errors, the SOON tone and "bad"
 * notes.
 */
private val BadInk = Color(0xFF9F1239)
private val BadWash = Color(0xFFFFE4E6)

/**
 * The group's colour value is ORed with 0xFF000000 so the alpha byte is always full; for example a
 * value of 0x123456 becomes the opaque 0xFF123456. A null group falls back to ink.
 */
private fun groupColor(group: SktGroup?): Color = group?.let { Color(0xFF000000 or it.color.toLong()) } ?: FenbevioColors.ink

/**
 * The when is exhaustive over SktTone, so a new tone value will not compile until it gets a branch
 * here.
 */
private fun tonePaint(tone: SktTone): TonePaint = when (tone) {
    SktTone.SOON -> TonePaint(BadInk, BadWash)
    SktTone.NEAR -> TonePaint(FenbevioColors.orangeDeep, FenbevioColors.orangeWash)
    SktTone.FAR -> TonePaint(FenbevioColors.greenDeep, FenbevioColors.greenWash)
}
