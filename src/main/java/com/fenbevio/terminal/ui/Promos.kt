/*
 * Shows the promotion list from PromoViewModel's ui state, filtered on the device by a saved
 * search text. PromoScreen collects the state, filters its hits and hands each one to PromoItem,
 * which asks promoState for a badge by comparing the promotion's dates with today's Istanbul date.
 * The header and empty-state rows look at loading and the unfiltered hits, not the filtered ones.
 * The list always ends with PromoFooter, which shows a spinner while loading and either the error
 * or the status label.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenbevio.terminal.model.ProductHit
import com.fenbevio.terminal.share.money
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun PromoScreen(onBack: () -> Unit, vm: PromoViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    // rememberSaveable keeps the typed query across configuration changes, unlike plain remember.
    var filter by rememberSaveable { mutableStateOf("") }
    val q = filter.trim()
    // Case-insensitive match on name, code or promotion name; a blank query shows everything.
    val shown = ui.hits.filter {
        q.isBlank() ||
            it.name.contains(q, true) ||
            it.code.contains(q, true) ||
            it.promoName.orEmpty().contains(q, true)
    }
    TerminalScaffold("Promosyonlar", onBack) {
        LazyColumn(
            Modifier.fillMaxSize().padding(it).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { PromoSearchField(filter) { filter = it } }
            // The header counts the filtered rows, so a query matching nothing shows a count of
            // zero here rather than the empty state below.
            if (!ui.loading && ui.hits.isNotEmpty()) {
                item { PromoHeader(shown.size) }
            }
            // The empty state is only for a finished load with no hits at all, not for a filter
            // that hides every hit.
            if (!ui.loading && ui.hits.isEmpty()) item { PromoEmptyState() }
            // Codes serve as lazy list keys, so each code must appear once in hits, since Compose
            // rejects repeated keys.
            items(shown, key = { it.code }) { p -> PromoItem(p) }
            item { PromoFooter(ui) }
        }
    }
}

@Composable
fun PromoSearchField(filter: String, onChange: (String) -> Unit) =
    OutlinedTextField(
        filter, onChange, Modifier.fillMaxWidth(), singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        placeholder = { Text("Ürün, kod veya kampanya ara") },
    )

@Composable
fun PromoHeader(count: Int) =
    Text("$count ürün gösteriliyor", color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold)

@Composable
fun PromoEmptyState() =
    Text("Şu an promosyonlu ürün yok.", Modifier.fillMaxWidth().padding(vertical = 24.dp), color = FenbevioColors.muted)

@Composable
fun PromoItem(hit: ProductHit) {
    val state = promoState(hit)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, FenbevioColors.border, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(hit.name, Modifier.weight(1f), color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold)
            // The badge text and colours all come from promoState, so badge rules change there,
            // not here.
            Text(state.label, Modifier.clip(RoundedCornerShape(8.dp)).background(state.bg).padding(horizontal = 8.dp, vertical = 2.dp), color = state.fg, style = MaterialTheme.typography.labelMedium)
        }
        Text("${hit.code} · ${hit.promoName.orEmpty()}", color = FenbevioColors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each price line is drawn only when money returns a string, so a missing price
            // removes that line instead of leaving a blank.
            money(hit.promoPrice)?.let { Text(it, color = FenbevioColors.orangeDeep, fontWeight = FontWeight.Bold) }
            money(hit.price)?.let { Text(it, color = FenbevioColors.muted, textDecoration = TextDecoration.LineThrough) }
        }
        // The range shows when either date is present, and a missing side is left blank. The raw
        // strings are shown, not the ten-character days promoState compares.
        if (hit.promoStart != null || hit.promoEnd != null) Text("${hit.promoStart.orEmpty()} – ${hit.promoEnd.orEmpty()}", color = FenbevioColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun PromoFooter(ui: PromoViewModel.Ui) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (ui.loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(ui.error ?: ui.label, color = if (ui.error != null) MaterialTheme.colorScheme.error else FenbevioColors.muted)
    }
}

/** Badge of a promotion from its dates (ISO days, Istanbul time). */
private fun promoState(hit: ProductHit): PromoState {
    // ISO days are zero-padded and ordered year, month, day, so plain string comparison below
    // matches date order.
    val today = LocalDate.now(ZoneId.of("Europe/Istanbul")).toString()
    // take(10) keeps only the day part of a longer value such as one with a time. A null date
    // becomes empty, which the checks below treat as open-ended.
    val start = hit.promoStart?.take(10).orEmpty()
    val end = hit.promoEnd?.take(10).orEmpty()
    // Order matters: a future start wins, so an upcoming promotion with an already past end still
    // reads Yakında. With no dates at all the result is Aktif.
    return when {
        start.isNotEmpty() && start > today -> PromoState("Yakında", Color(0xFF1D4ED8), Color(0xFFDBEAFE))
        end.isNotEmpty() && end < today -> PromoState("Bitti", FenbevioColors.muted, FenbevioColors.tabTrack)
        // An empty end never equals today, because today is never empty, so open-ended promotions
        // skip this branch.
        end == today -> PromoState("Son gün", FenbevioColors.orangeDeep, FenbevioColors.orangeWash)
        else -> PromoState("Aktif", FenbevioColors.greenDeep, FenbevioColors.greenWash)
    }
}
