/*
 * Lets the user search the catalogue through ProductViewModel and pick one hit, which is handed to
 * onPick. The query field and its Ara button feed vm.search. The view model's state supplies the
 * status line, the hits and the page numbers, and the pager asks for another page by number. The
 * passive-products switch appears only when the caller sets showPassive.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.fenbevio.terminal.model.ProductHit
import java.util.Locale

/**
 * Product search to pick from: the query field, the hits of the catalogue search page by page, and
 * with [showPassive] the passive-products switch. Tapping a hit gives it to [onPick].
 */
@Composable
internal fun ProductBrowser(vm: ProductViewModel, modifier: Modifier, onPick: (ProductHit) -> Unit, showPassive: Boolean) {
    val ui by vm.ui.collectAsState()
    Column(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Searching works from both the keyboard's search action and the trailing Ara button; only
        // the button is disabled while ui.loading is true.
        OutlinedTextField(
            value = ui.query,
            onValueChange = vm::setQuery,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Ürün adı, kodu veya barkod") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.search() }),
            trailingIcon = { TextButton(onClick = { vm.search() }, enabled = !ui.loading) { Text("Ara") } },
        )
        if (showPassive) Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = ui.includePassive, onCheckedChange = vm::setPassive)
            Text("Pasif ürünler", Modifier.padding(start = 8.dp))
        }
        Text(ui.status, color = FenbevioColors.muted)
        // weight(1f) gives the list the height left after the field, switch and status, which
        // keeps the pager below it on screen.
        LazyColumn(Modifier.weight(1f)) {
            items(ui.hits) { hit ->
                Column(Modifier.fillMaxWidth().clickable { onPick(hit) }.padding(vertical = 10.dp)) {
                    Text(hit.name, color = FenbevioColors.ink, fontWeight = FontWeight.Medium)
                    // Shows the code and, when known, the price with two decimals in US number
                    // format: code A1 with price 12.5 gives "A1 · 12.50 ₺", and a null price gives
                    // just "A1".
                    Text(
                        listOfNotNull(hit.code, hit.price?.let { String.format(Locale.US, "%.2f ₺", it) }).joinToString(" · "),
                        color = FenbevioColors.muted,
                    )
                }
                HorizontalDivider(color = FenbevioColors.border)
            }
        }
        // The pager is hidden when there is a single page; its buttons are disabled while loading
        // and pass the wanted page number to vm.search.
        if (ui.totalPages > 1) Pager(ui.page, ui.totalPages, !ui.loading, FenbevioColors.green) { vm.search(it) }
    }
}
