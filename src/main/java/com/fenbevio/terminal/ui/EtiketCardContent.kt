/*
 * Builds the scanning card of the label screen: a camera scanner on top, a short hint, then a
 * one-line text field for hand scanners or typing. Camera scans go to the view model through
 * EtiketScanListener, and typed text goes through setBarcode and submitBarcode. The field shows
 * ui.barcode, so its text lives in the view model's state, not in this composable. The keyboard
 * icon opens the view model's search instead of submitting.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.EtiketCardContent(vm: EtiketViewModel, ui: EtiketViewModel.Ui) {
    // The inner column adds 12 dp of padding and an 8 dp gap between the camera, the hint and the
    // field.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // enabled is fixed at true, so the camera does not depend on any Ui state. How the 1200 ms
        // cooldown limits scans is decided inside BarcodeCamera.
        BarcodeCamera(
            onScanned = EtiketScanListener(vm),
            enabled = true,
            height = 140.dp,
            cooldownMillis = 1200L,
        )
        Text(
            "Son okutulan en üstte görünür. Kamera açık kalır.",
            style = MaterialTheme.typography.bodySmall,
            color = FenbevioColors.muted,
        )
        // CR and LF are stripped so a hand scanner's trailing Enter never becomes part of the
        // barcode. Keys reach EtiketEnterKeyHandler before the field handles them, and all four IME
        // actions submit, whichever action key the keyboard shows.
        OutlinedTextField(
            value = ui.barcode,
            onValueChange = { vm.setBarcode(it.replace("\n", "").replace("\r", "")) },
            modifier = Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent(EtiketEnterKeyHandler(vm)),
            placeholder = {
                Text("Hand Scanner veya klavye", maxLines = 1)
            },
            trailingIcon = {
                IconButton(onClick = vm::openSearch) {
                    // This text is the icon's accessibility label, since the button has no visible
                    // text.
                    Icon(Icons.Default.Keyboard, contentDescription = "Hızlı kod / klavye")
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onDone = { vm.submitBarcode() },
                onGo = { vm.submitBarcode() },
                onSearch = { vm.submitBarcode() },
                onSend = { vm.submitBarcode() },
            ),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
