/*
 * Lays out a full-screen product search view: a header row with a title and a close button, and
 * below it a ProductBrowser that fills the rest of the screen. The view model and both callbacks
 * come from outside. onPick goes straight to ProductBrowser and onDismiss to the close button, so
 * this class keeps no state of its own and only routes them.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenbevio.terminal.model.ProductHit

// Tam ekran dialog içeriği — header + tam ekran ProductBrowser.
internal class ProductSearchDialogContent(
    private val vm: ProductViewModel,
    private val onPick: (ProductHit) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize(),
        ) {
            // SpaceBetween puts the title at the start of the row and the close button at the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "\u00dcr\u00fcn Ara",
                    modifier = Modifier.padding(start = 12.dp),
                    color = FenbevioColors.ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                TextButton(onClick = onDismiss) {
                    Text("Kapat")
                }
            }
            // weight(1.0F) gives the browser all the Column height left under the header, so the
            // list fills the screen and the header stays on top.
            ProductBrowser(
                vm,
                Modifier.weight(1.0F),
                onPick,
                false,
            )
        }
    }
}
