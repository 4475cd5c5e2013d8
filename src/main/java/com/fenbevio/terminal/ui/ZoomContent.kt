/*
 * Shows an enlarged catalog image under a header row. The row pairs the zoomed item's name, cut to
 * two lines, with a button that calls the view model's closeZoom. Below it, the image at the given
 * path spans the full width at a fixed height and is scaled to fit.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ZoomContent(zoom: String, vm: ProductViewModel, ui: ProductViewModel.Ui) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = ui.zoomName,
                modifier = Modifier.weight(1f),
                color = FenbevioColors.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            TextButton(
                onClick = remember(vm) { vm::closeZoom },
                content = { Text("Kapat") },
            )
        }
        CatalogImage(
            rawPath = zoom,
            contentDescription = ui.zoomName,
            modifier = Modifier.fillMaxWidth().height(320.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
