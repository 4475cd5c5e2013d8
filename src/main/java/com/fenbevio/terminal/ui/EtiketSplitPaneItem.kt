package com.fenbevio.terminal.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenbevio.terminal.net.EtiketAyirResult

/**
 * Lazy list item of the split pane: shows the Ayır boards for [data],
 * followed by the status line and the problem message.
 */
internal class EtiketSplitPaneItem(
  private val data: EtiketAyirResult,
  private val ui: EtiketViewModel.Ui,
  private val vm: EtiketViewModel,
  private val context: Context,
  private val statusText: String,
  private val problem: String,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Keyed on vm so recompositions reuse the same callback instance while vm stays unchanged.
    val onPick = remember(vm) { vm::onPickImage }
    // Keyed on context as well as vm, so a new context rebuilds the lambda instead of printing
    // with the one captured earlier.
    val onPrint = remember(vm, context) {
      { codes: List<String>, size: String, fault: String, empty: String -> vm.printShown(context, codes, size, fault, empty) }
    }
    EtiketAyirBoards(data, ui.busy, onPick, onPrint) {
      StatusLine(statusText, ui.busy)
      ProblemMessage(problem)
    }
  }
}
