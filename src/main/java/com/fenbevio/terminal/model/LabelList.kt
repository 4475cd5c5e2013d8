/*
 * Groups label items under an id and title, unsent by default.
 */
package com.fenbevio.terminal.model

data class LabelList(val id: String, val title: String, val items: List<LabelItem>, val sent: Boolean = false)
