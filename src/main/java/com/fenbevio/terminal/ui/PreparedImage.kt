/*
 * Pairs a prepared image file with its caption and note, and builds share-preview state from them.
 */
package com.fenbevio.terminal.ui

import java.io.File

internal data class PreparedImage(
    val file: File,
    val caption: String,
    val note: String,
) {
    /**
     * Sets rev from System.nanoTime() on each call, and uses the file's absolute path as filePath.
     */
    fun state(key: String): SharePreviewState = SharePreviewState(
        filePath = file.absolutePath,
        caption = caption,
        note = note,
        key = key,
        rev = System.nanoTime(),
    )
}
