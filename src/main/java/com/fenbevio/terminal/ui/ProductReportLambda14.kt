package com.fenbevio.terminal.ui

import androidx.compose.runtime.Composer

class ProductReportLambda14(
    private val title: String,
    private val subtitle: String,
    private val startLabel: String,
    private val endLabel: String,
    private val message: String,
    private val items: List<*>,
    private val label: String,
    private val enabled: Boolean,
    private val loading: Boolean,
    private val error: String?,
    private val selected: Boolean?,
    private val onStart: () -> kotlin.Unit,
    private val onToggle: () -> kotlin.Unit,
    private val mask: Int,
    private val mask1: Int,
    private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Passes every captured value, then the composer and p2, to productReportContent in declaration
   * order. The three mask values go through unchanged.
   */
  override fun invoke(p1: Composer, p2: Int): Unit = productReportContent(
    title, subtitle, startLabel, endLabel, message, items, label, enabled, loading, error, selected, onStart, onToggle, mask, mask1, defaultMask, p1, p2
  )
}
