@file:JvmName("SktSessionStoreKt")

package com.fenbevio.terminal.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; DataStore forbids two active instances on
 * one file.
 */
internal val Context.sktSessionStore by preferencesDataStore("skt_session")
