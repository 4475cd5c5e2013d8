/*
 * Shows the two report pages, sales counts and turnover (ciro), for the stores selected in the
 * settings; both read ReportViewModel's single state flow. Each page counts the selected stores
 * and shows a start card, a live job card while s.job is set, the per-store results and a WhatsApp
 * share button. A preview toggle swaps the live results for preview data. On the sales page the
 * view model prepares a preview matrix image; on the ciro page the rows come from
 * buildCiroPreview. A share in progress, named by s.sharingId, disables the share button on either
 * page.
 */
package com.fenbevio.terminal.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenbevio.terminal.share.CiroShareRow
import com.fenbevio.terminal.share.MatrixAxis
import com.fenbevio.terminal.share.buildCiroPreview
import com.fenbevio.terminal.share.ciroCountText
import com.fenbevio.terminal.share.ciroTileText
import com.fenbevio.terminal.share.formatCiroTotal
import com.fenbevio.terminal.share.salesQtyText
import com.fenbevio.terminal.share.sumCiroAmounts

/** Satış raporunun başlangıç bölümü: başlık, ürünler, başlat ve önizleme düğmeleri, hata. */
@Composable
internal fun productReportContent(
    title: String,
    subtitle: String,
    startLabel: String,
    endLabel: String,
    message: String,
    items: List<*>,
    label: String,
    enabled: Boolean,
    loading: Boolean,
    error: String?,
    selected: Boolean?,
    onStart: () -> Unit,
    onToggle: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = FenbevioColors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = FenbevioColors.muted)
        // Each element is shown through its toString, so callers pass display strings; an empty
        // list hides the line.
        if (items.isNotEmpty()) Text("$label: ${items.joinToString(", ")}", color = FenbevioColors.ink)
        ReportStartCard(message, !enabled, loading, onStart)
        // Without a selection state there is nothing to toggle.
        if (selected != null) OrangeButton(if (selected) endLabel else startLabel, onToggle, enabled = !loading)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Seçili mağazaların izlenen ürünlerdeki bugünkü satışları, matris görseli ve paylaşımı. */
@Composable
fun SalesReportScreen(onBack: () -> Unit, vm: ReportViewModel = viewModel()) {
    val s by vm.ui.collectAsState()
    val context = LocalContext.current
    var showPreview by remember { mutableStateOf(false) }
    var axis by remember { mutableStateOf(MatrixAxis.STORES_ON_TOP) }
    // Counts only selected ids that match a listed store: stores A, B and C with selected ids {B,
    // X} give 1, since X matches no store.
    val storeCount = s.settings.stores.count { it.id in s.settings.selectedStoreIds }
    // Runs once when the screen enters the composition.
    LaunchedEffect(Unit) { vm.refreshWatch() }
    // LaunchedEffect cancels the previous run and starts again whenever showPreview, axis or
    // s.reports changes, so the matrix image follows each new result and each tab switch.
    LaunchedEffect(showPreview, axis, s.reports) {
        if (showPreview) vm.prepareMatrixPreview(axis) else vm.prepareLiveMatrix(axis, quiet = false)
    }
    TerminalScaffold("Satış Raporu", onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                // Starting a report first leaves preview mode, so the live results show when they
                // arrive; enabled is storeCount > 0, so starting depends on at least one selected
                // store.
                productReportContent(
                    title = "Bugünkü satış adetleri",
                    subtitle = "$storeCount mağaza · ${s.list.size} ürün",
                    startLabel = "Önizleme",
                    endLabel = "Rapora Dön",
                    message = if (storeCount == 0) "Mağaza seçilmedi. Mağazalar ekranından işaretleyin."
                        else "$storeCount mağaza işaretli. Satış tablosu, düğmeye basınca oluşur.",
                    items = s.list.map { it.name.ifBlank { it.code } },
                    label = "Ürünler",
                    enabled = storeCount > 0,
                    loading = s.loading,
                    error = s.error,
                    selected = showPreview,
                    onStart = { showPreview = false; vm.startSales() },
                    onToggle = { showPreview = !showPreview },
                )
            }
            s.job?.let { job -> item { LiveJobCard(job) } }
            // The tabs, image and share button appear in preview mode or once there is at least
            // one report.
            if (showPreview || s.reports.isNotEmpty()) {
                item {
                    // The selected tab index is axis.ordinal, so the two tabs must stay in the
                    // order of MatrixAxis's constants.
                    TabRow(axis.ordinal) {
                        Tab(axis == MatrixAxis.STORES_ON_TOP, { axis = MatrixAxis.STORES_ON_TOP }, text = { Text("Mağazalar üstte") })
                        Tab(axis == MatrixAxis.PRODUCTS_ON_TOP, { axis = MatrixAxis.PRODUCTS_ON_TOP }, text = { Text("Ürünler üstte") })
                    }
                }
                item { SharePreview(s.sharePreview) }
                if (!showPreview) item {
                    // Fetching missing images is offered only for live results, not the preview,
                    // and is disabled while images or the report are loading.
                    OrangeButton(if (s.photosBusy) "Görseller alınıyor…" else "Eksik görselleri getir", vm::bringSalesImages, enabled = !s.photosBusy && !s.loading)
                }
                s.photosNote?.let { note -> item { Text(note, color = FenbevioColors.muted) } }
                item {
                    // Sharing needs a prepared image file and no other share running; the label
                    // changes only when the running share is the preview one.
                    BigButton(if (s.sharingId == "preview") "Paylaşılıyor…" else "WhatsApp ile paylaş", { vm.sharePreparedPreview(context) },
                        enabled = s.sharePreview.filePath != null && s.sharingId == null)
                }
            }
            // Per-store sales cards are hidden in preview mode.
            if (!showPreview) items(s.reports) { report ->
                Column(cardModifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(report.storeName, color = FenbevioColors.ink, fontWeight = FontWeight.Bold)
                    Text("${report.salesLabel} · ${report.dateLabel}", color = FenbevioColors.muted)
                    report.products.forEach { p ->
                        Row {
                            Text(p.name, Modifier.weight(1f), color = FenbevioColors.ink)
                            Text("${salesQtyText(p.qty)} ${p.unit}".trim(), color = FenbevioColors.greenDeep, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** Hazırlanan paylaşım görseli, notu ve hatası. */
@Composable
private fun SharePreview(preview: SharePreviewState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (preview.busy) Text("Görsel hazırlanıyor…", color = FenbevioColors.muted)
        // The file is decoded again only when the path or rev changes, so a new rev forces a fresh
        // decode even for the same path; if decodeFile returns null, no image is drawn.
        val bitmap = remember(preview.filePath, preview.rev) { preview.filePath?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap() }
        bitmap?.let { Image(it, preview.caption, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
        if (preview.note.isNotBlank()) Text(preview.note, color = FenbevioColors.muted)
        preview.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Seçili mağazaların bugünkü cirosu ve paylaşımı. */
@Composable
fun CiroReportScreen(onBack: () -> Unit, vm: ReportViewModel = viewModel()) {
    // ui is the State holder, passed as is to CiroReportItem; s is its value for this composition.
    val ui = vm.ui.collectAsState()
    val s = ui.value
    val context = LocalContext.current
    val showPreview = remember { mutableStateOf(false) }
    // The lazy holder is remembered, so buildCiroPreview runs only on the first read, when preview
    // mode is first shown, and its result is kept for as long as the screen stays composed.
    val preview = remember { lazy { buildCiroPreview() } }
    val storeCount = s.settings.stores.count { it.id in s.settings.selectedStoreIds }
    // In preview mode the rows come from the preview; otherwise each live ciro becomes a
    // CiroShareRow, and a null date turns into an empty label that the card then hides.
    val rows: List<CiroShareRow> = if (showPreview.value) preview.value.rows
        else s.ciros.map { CiroShareRow(it.storeName, it.kdv, it.kdvli, it.date.orEmpty(), it.musteri) }
    TerminalScaffold("Ciro Raporu", onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { with(CiroReportItem(storeCount, showPreview, vm, ui)) { Content() } }
            s.job?.let { job -> item { LiveJobCard(job) } }
            if (showPreview.value) item { Text(preview.value.note, color = FenbevioColors.muted) }
            items(rows) { row ->
                Column(cardModifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(row.storeName, color = FenbevioColors.ink, fontWeight = FontWeight.Bold)
                    if (row.dateLabel.isNotBlank()) Text(row.dateLabel, color = FenbevioColors.muted)
                    Text("KDV hariç: ${ciroTileText(row.kdvHaric)}", color = FenbevioColors.ink)
                    Text("KDV dahil: ${ciroTileText(row.kdvli)}", color = FenbevioColors.ink)
                    Text("Müşteri: ${ciroCountText(row.musteri)}", color = FenbevioColors.ink)
                }
            }
            if (rows.isNotEmpty()) {
                item {
                    // Sums only the VAT-exclusive amounts of the rows now shown, whether preview
                    // or live.
                    Text("Toplam KDV hariç: ${formatCiroTotal(sumCiroAmounts(rows.map { it.kdvHaric }))}", color = FenbevioColors.greenDeep, fontWeight = FontWeight.Bold)
                }
                item {
                    // shareCiro gets the preview rows in preview mode and null for live data; the
                    // button is disabled while any share runs.
                    BigButton(if (s.sharingId == "ciro") "Paylaşılıyor…" else "WhatsApp ile paylaş",
                        { vm.shareCiro(context, if (showPreview.value) rows else null) }, enabled = s.sharingId == null)
                }
            }
        }
    }
}
