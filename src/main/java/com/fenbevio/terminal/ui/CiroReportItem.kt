/*
 * Renders one lazy-list item that starts the turnover report, driven by the selected store count,
 * a shared preview flag and the view model's UI state. The start action closes the preview, then
 * asks the view model to begin. Loading disables the toggle button and is passed to the start
 * card.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class CiroReportItem(
    val storeCount: Int,
    val showPreview: MutableState<Boolean>,
    val vm: ReportViewModel,
    val ui: State<ReportViewModel.Ui>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With storeCount 0 the card gets a prompt and true as its second argument; with 3 it
            // reads "3 mağaza işaretli…" and gets false.
            val message = if (storeCount == 0) {
                "Mağaza seçilmedi. Mağazalar ekranından işaretleyin."
            } else {
                "$storeCount mağaza işaretli. Ciro tablosu, düğmeye basınca oluşur."
            }
            ReportStartCard(
                message,
                storeCount == 0,
                ui.value.loading,
                remember(showPreview, vm) {
                    {
                        // Preview is closed before starting, so the report view shows when
                        // generation begins.
                        showPreview.value = false
                        vm.startCiro()
                    }
                }
            )
            OrangeButton(
                text = if (showPreview.value) "Rapora Dön" else "Önizleme",
                onClick = remember(showPreview) {
                    {
                        // Flips the shared flag; while true, the label reads "Rapora Dön".
                        showPreview.value = !showPreview.value
                    }
                },
                enabled = !ui.value.loading
            )
            // Error text appears only when the UI state holds a non-null error.
            ui.value.error?.let { err ->
                Text(err, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
