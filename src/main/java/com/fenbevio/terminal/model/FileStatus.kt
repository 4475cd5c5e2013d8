/*
 * Records whether a named file exists, plus its size, modification time and note.
 */
package com.fenbevio.terminal.model

data class FileStatus(
    val name: String,
    val present: Boolean,
    val bytes: Long,
    val modifiedAt: Long,
    val note: String = ""
)
