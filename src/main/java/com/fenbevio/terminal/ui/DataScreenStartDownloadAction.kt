/*
 * Bundles the context, storage-permission launcher and view model into a no-argument function that
 * passes all three to startDownload.
 */
package com.fenbevio.terminal.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

internal class DataScreenStartDownloadAction(
    private val context: Context,
    private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: DataViewModel,
) : () -> Unit {
    override fun invoke() {
        startDownload(context, storagePermission, vm)
    }
}
