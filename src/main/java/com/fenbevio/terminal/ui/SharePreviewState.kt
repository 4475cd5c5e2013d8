/*
 * An immutable snapshot of a share preview's progress, file, texts, error, key and revision
 * number.
 */
package com.fenbevio.terminal.ui

data class SharePreviewState(
    val busy: Boolean = false,
    val filePath: String? = null,
    val caption: String = "",
    val note: String = "",
    val error: String? = null,
    val key: String = "",
    val rev: Long = 0L,
)
