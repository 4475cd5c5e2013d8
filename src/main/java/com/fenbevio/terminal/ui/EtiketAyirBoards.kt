package com.fenbevio.terminal.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenbevio.terminal.net.EtiketAyirResult
import com.fenbevio.terminal.net.EtiketCodeList

/** Opens the system file picker for a PDF; the picked file goes to [onPick]. */
@Composable
internal fun rememberPdfPicker(onPick: (Uri) -> Unit): () -> Unit {
    val pick by rememberUpdatedState(onPick)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> uri?.let(pick) }
    return { launcher.launch("application/pdf") }
}

/**
 * The split of a label PDF: one board each for yellow, orange, manav and zero-priced labels, with
 * their codes; [onPrint] (codes, paper K/O/B, group, message when empty) prints a board's codes
 * where the screen can, and [onPick] takes another PDF.
 */
@Composable
internal fun EtiketAyirBoards(
    data: EtiketAyirResult,
    busy: Boolean,
    onPick: (Uri) -> Unit,
    onPrint: ((List<String>, String, String, String) -> Unit)?,
    footer: @Composable () -> Unit,
) {
    val pick = rememberPdfPicker(onPick)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("${data.source} · ${data.pages} sayfa · ${data.labels.size} etiket", color = FenbevioColors.muted)
        AyirBoard("Sarı", data.yellow.count, listOf(data.yellow), FenbevioColors.scanBg, "yellow", "Sarı kod yok", busy, onPrint)
        AyirBoard("Turuncu", data.orange.count, listOf(data.orange), FenbevioColors.orangeWash, "orange", "Turuncu kod yok", busy, onPrint)
        AyirBoard("Manav", data.manavCount, listOf(data.manavYellow, data.manavOrange), FenbevioColors.greenWash, "manav", "Manav kodu yok", busy, onPrint)
        AyirBoard("Sıfır fiyat", data.zeroCount, listOf(data.zeroYellow, data.zeroOrange), FenbevioColors.surface, "zero", "Sıfır fiyatlı kod yok", busy, onPrint)
        footer()
        OutlinedButton(onClick = pick, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Başka PDF seç") }
    }
}

@Composable
private fun AyirBoard(
    title: String,
    count: Int,
    lists: List<EtiketCodeList>,
    wash: Color,
    group: String,
    empty: String,
    busy: Boolean,
    onPrint: ((List<String>, String, String, String) -> Unit)?,
) {
    val codes = lists.flatMap { it.codes }
    val types = lists.flatMap { it.types }.groupBy({ it.first }, { it.second }).map { (t, n) -> "$t: ${n.sum()}" }
    Surface(color = wash, shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, FenbevioColors.border)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("$title · $count", color = FenbevioColors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (types.isNotEmpty()) Text(types.joinToString(" · "), color = FenbevioColors.muted)
            SelectionContainer { Text(codes.joinToString(", ").ifBlank { empty }, color = FenbevioColors.ink) }
            if (onPrint != null) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("K" to "Küçük", "O" to "Orta", "B" to "Büyük").forEach { (paper, label) ->
                    TextButton(onClick = { onPrint(codes, paper, group, empty) }, enabled = !busy) { Text("$label yazdır") }
                }
            }
        }
    }
}

/** The running step, with a spinner while busy. */
@Composable
internal fun StatusLine(text: String, busy: Boolean) {
    if (text.isBlank() && !busy) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = FenbevioColors.green)
        Text(text, color = FenbevioColors.muted)
    }
}

/** An error to show; nothing when blank. */
@Composable
internal fun ProblemMessage(text: String) {
    if (text.isNotBlank()) Text(text, color = Color(0xFFB91C1C), fontWeight = FontWeight.Medium)
}
