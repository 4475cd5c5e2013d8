package com.fenbevio.terminal.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Stored under this file name; renaming it loses saved settings.
 */
private val Context.settingsStore by preferencesDataStore("terminal_settings")
