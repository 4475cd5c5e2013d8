package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun PromoScreen(onBack: () -> Unit, vm: PromoViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    // Saveable, so the query survives configuration changes.
    var filter by rememberSaveable { mutableStateOf("") }
    // Trimmed, so surrounding spaces don't block a match.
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
            if (!ui.loading && ui.hits.isNotEmpty()) {
                item { PromoHeader(shown.size) }
            }
            // The empty state checks the unfiltered list, so a query matching nothing shows the
            // header with zero instead.
            if (!ui.loading && ui.hits.isEmpty()) item { PromoEmptyState() }
            // Lazy list keys must be unique, and Compose throws if two hits share a code, so codes
            // are assumed distinct.
            items(shown, key = { it.code }) { p -> PromoItem(p) }
            item { PromoFooter(ui) }
        }
    }
}
