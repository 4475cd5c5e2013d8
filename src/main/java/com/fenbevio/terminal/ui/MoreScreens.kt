/*
 * Shows the settings screen by passing onBack and the view model straight to
 * PersonnelSettingsScreen.
 */
package com.fenbevio.terminal.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    vm: SettingsViewModel = viewModel(),
) = PersonnelSettingsScreen(onBack, vm)
