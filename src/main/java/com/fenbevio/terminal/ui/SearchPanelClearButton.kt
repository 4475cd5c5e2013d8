/*
 * Shows a clear button inside the search box, only while the query is non-empty; pressing it
 * passes an empty string to onQuery.
 */
package com.fenbevio.terminal.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Arama kutusu içindeki trailing temizleme TextButton'u; sorgu boşken gösterilmez.
internal class SearchPanelClearButton(
    private val query: String,
    private val onQuery: (q: String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        if (query.isNotEmpty()) {
            // Keyed on onQuery, remember keeps the same lambda across recompositions until a
            // different onQuery is passed.
            val onClear: () -> Unit = remember(onQuery) {
                { onQuery("") }
            }
            TextButton(onClick = onClear) {
                Text("Temizle")
            }
        }
    }
}
