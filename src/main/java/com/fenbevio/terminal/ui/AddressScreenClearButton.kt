package com.fenbevio.terminal.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

// Shows a button that clears the search query, only while a query is entered.
@Composable
internal fun AddressScreenClearButton(
    vm: AddressViewModel,
    ui: AddressViewModel.Ui,
) {
    if (ui.query.isEmpty()) return
    // Remembered per view model so the click lambda keeps its identity across recompositions.
    val onClear = remember(vm) { { vm.setQuery("") } }
    TextButton(onClick = onClear) {
        Text("✕", color = FenbevioColors.muted, fontWeight = FontWeight.Bold)
    }
}
