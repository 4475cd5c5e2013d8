/*
 * Renders the pager inside a lazy list item, disabled while a search is loading.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ProductPagerItem(vm: ProductViewModel, ui: ProductViewModel.Ui) {
    Pager(
        page = ui.page,
        totalPages = ui.totalPages,
        enabled = !ui.loading,
        accent = if (ui.mode == QueryMode.Competitor) FenbevioColors.orangeDeep else FenbevioColors.green,
        onPage = remember(vm) { { page: Int -> vm.search(page) } },
    )
}
