package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/** Etiket ayırıcı: a label PDF picked from the device, split into its yellow, orange, manav and zero-priced labels. */
@Composable
fun EtiketAyiriciScreen(onBack: () -> Unit, vm: EtiketAyiriciViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var openError by remember { mutableStateOf("") }
    val pick = rememberPdfPicker(vm::pick)
    TerminalScaffold("Etiket Ayırıcı", onBack) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Portaldan alınan etiket PDF'ini seçin: etiketler sarı, turuncu, manav ve sıfır fiyatlı olarak ayrılır.", color = FenbevioColors.muted)
                    BigButton("PDF Seç", pick, enabled = !ui.busy)
                    if (ui.fileName.isNotBlank()) Text("${ui.fileName} · ${(ui.fileSize + 1023) / 1024} KB", color = FenbevioColors.ink)
                    StatusLine(ui.status, ui.busy)
                    ProblemMessage(ui.error.ifBlank { openError })
                }
            }
            val result = ui.result
            if (result != null) {
                item {
                    EtiketAyirBoards(result, ui.busy, vm::pick, null) {
                        Row {
                            TextButton(onClick = vm::toggleLabels) { Text(if (ui.showLabels) "Etiketleri gizle" else "Etiketleri göster") }
                            TextButton(onClick = {
                                val pdf = vm.currentPdf() ?: return@TextButton
                                scope.launch { openError = shareLabelPdf(context, pdf, ui.fileName.ifBlank { "etiket.pdf" }).orEmpty() }
                            }) { Text("PDF'i aç") }
                            TextButton(onClick = { openError = ""; vm.reset() }) { Text("Temizle") }
                        }
                    }
                }
                if (ui.showLabels) items(result.labels) { row ->
                    Column {
                        Text("${row.page}. sayfa · ${row.type} · ${row.code}", color = FenbevioColors.muted)
                        Text("${row.brand} ${row.product} · ${row.price}".trim(), color = FenbevioColors.ink)
                    }
                }
            }
        }
    }
}
