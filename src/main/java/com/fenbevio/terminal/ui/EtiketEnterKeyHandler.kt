package com.fenbevio.terminal.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EtiketEnterKeyHandler(
    private val vm: EtiketViewModel,
) : (KeyEvent) -> Boolean {
    // Enter is consumed on both key-down and key-up; the barcode is submitted only on key-up.
    override fun invoke(event: KeyEvent): Boolean {
        // Both the main and numeric-keypad Enter keys count, so either one submits.
        val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
        if (isEnter && event.type == KeyEventType.KeyUp) vm.submitBarcode()
        // Other keys return false, so they still reach the focused field.
        return isEnter
    }
}
