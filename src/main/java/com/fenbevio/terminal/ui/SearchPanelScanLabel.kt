/*
 * Draws the scan button's label inside a Row: an 18 dp scanner icon followed by one line of text,
 * chosen from the two flags.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Search panel'deki tarama butonunun etiketi (ikon + metin).
internal class SearchPanelScanLabel(
    private val scanning: Boolean,
    private val scanInDialog: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // contentDescription is null, so accessibility services skip the icon and read only the
        // text beside it.
        Icon(
            Icons.Outlined.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // The first text shows only when scanning is true and scanInDialog is false. For example,
        // scanning=true with scanInDialog=true still shows the second text.
        val text: String = if (scanning && !scanInDialog) {
            "Kapat"
        } else {
            "Barkod Tara"
        }
        // maxLines = 1 with Ellipsis cuts off long text in a narrow row instead of wrapping it.
        Text(
            text,
            modifier = Modifier.padding(start = 4.dp),
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
