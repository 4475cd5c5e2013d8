/*
 * No-argument function that calls upload on the wrapped view model.
 */
package com.fenbevio.terminal.ui

internal class DataScreenUploadAction(private val receiver: DataViewModel) : () -> Unit {
    override fun invoke() {
        receiver.upload()
    }
}
