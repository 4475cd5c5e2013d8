/*
 * Draws a centered pager row with a "page / total" label between previous and next buttons. Each
 * button passes ui.page minus or plus one to vm.setPage, and each is disabled at its end of the
 * range.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Previous / next page buttons with the current page indicator between them.
@Composable
internal fun LazyItemScope.AddressScreenPagerRow(
    vm: AddressViewModel,
    ui: AddressViewModel.Ui,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled on page 1, so this button never sends page 0 to setPage; pages count from 1.
        OutlinedButton(
            onClick = { vm.setPage(ui.page - 1) },
            enabled = ui.page > 1,
            shape = RoundedCornerShape(8.dp),
        ) { Text("‹", fontWeight = FontWeight.Bold) }
        // For example, page 3 of 7 pages shows "3 / 7".
        Text(
            "${ui.page} / ${ui.totalPages}",
            modifier = Modifier.padding(horizontal = 10.dp),
            color = FenbevioColors.muted,
            fontSize = 13.sp,
        )
        // Disabled once page reaches totalPages; with totalPages 0 on page 1, both buttons are
        // disabled.
        OutlinedButton(
            onClick = { vm.setPage(ui.page + 1) },
            enabled = ui.page < ui.totalPages,
            shape = RoundedCornerShape(8.dp),
        ) { Text("›", fontWeight = FontWeight.Bold) }
    }
}
