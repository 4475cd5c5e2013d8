/*
 * Builds the body of a card for one saved label list: a header with the list title and its item
 * count, then SavedListActions wired to the view model with that list's id. Ui state is held as a
 * State and read only for its busy flag.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenbevio.terminal.model.LabelList

internal class EtiketListCardContent(
    private val list: LabelList,
    private val vm: EtiketViewModel,
    private val uiState: State<EtiketViewModel.Ui>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Delegating to the State inside invoke ties this composable's recomposition to changes in
        // the view model's Ui.
        val ui by uiState
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    list.title,
                    color = FenbevioColors.ink,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The count is shown even for an empty list, e.g. "0 kalem".
                Text(
                    "${list.items.size} kalem",
                    color = FenbevioColors.muted,
                    maxLines = 1,
                )
            }
            // canProduce is false when the list holds zero items, and each callback passes
            // list.id, so every action targets this card's list only.
            SavedListActions(
                busy = ui.busy,
                canProduce = list.items.isNotEmpty(),
                onPrint = { vm.separate(list.id) },
                onAppend = { vm.send(list.id) },
                onDelete = { vm.deleteList(list.id) },
            )
        }
    }
}
