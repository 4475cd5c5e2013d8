package com.fenbevio.terminal.ui

/** A PDF the user picked: its shown name and its bytes. */
internal class PickedPdf(val name: String, val bytes: ByteArray)
