/*
 * Draws a search icon button whose click calls the view model's openSearch through a method
 * reference, with a fixed content description on the icon.
 */
package com.fenbevio.terminal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class EtiketSearchButton(
    private val vm: EtiketViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = vm::openSearch) { Icon(Icons.Default.Search, "Urun ara") }
    }
}
