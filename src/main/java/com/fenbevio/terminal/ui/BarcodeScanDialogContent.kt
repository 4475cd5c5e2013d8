/*
 * Lays out the scan dialog body as a vertical stack: a header with a title and close action, the
 * live camera scanner, a status line and a gallery button. Camera results go straight to onResult.
 * Status is only read here, so its writer decides what is shown, and reading status.value
 * recomposes this text when the value changes.
 */
package com.fenbevio.terminal.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BarcodeScanDialogContent(
    onResult: (String) -> Unit,
    gallery: ManagedActivityResultLauncher<String, Uri?>,
    onDismiss: () -> Unit,
    status: MutableState<String>,
) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // SpaceBetween pins the title to the start and the close button to the end of the
        // full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Barkod Okut", color = FenbevioColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onDismiss) {
                Text("Kapat", color = FenbevioColors.green, fontWeight = FontWeight.Bold)
            }
        }

        // onResult is passed through unchanged, so scan results never go through this composable.
        BarcodeCamera(onResult = onResult, modifier = Modifier.fillMaxWidth())

        Text(
            status.value,
            color = FenbevioColors.muted,
            fontSize = 14.sp,
        )

        // remember keyed on the launcher keeps one onClick lambda across recompositions and builds
        // a new one only when a different launcher arrives. The picked Uri goes to the launcher's
        // own callback, not here.
        Button(
            onClick = remember(gallery) { { gallery.launch("image/*") } },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FenbevioColors.greenWash, contentColor = FenbevioColors.greenDeep),
        ) {
            Text("Düzenlenmiş foto seç (yakında)", fontWeight = FontWeight.Bold)
        }
    }
}
