/*
 * A click callback that removes one label from the view model, using the code of the item captured
 * when it was created.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.LabelItem

internal class EtiketRemoveAction(
    private val vm: EtiketViewModel,
    private val item: LabelItem,
) : () -> Unit {
    override fun invoke() {
        vm.remove(item.code)
    }
}
