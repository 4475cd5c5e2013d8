package com.fenbevio.terminal.ui

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.update

internal class ConfirmCancelHandler(private val model: EtiketViewModel, private val cont: CancellableContinuation<Boolean>) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Clears the question only while this continuation is still the pending confirmation.
        if (model.confirmCont.compareAndSet(cont, null)) model._ui.update { it.copy(confirm = null) }
    }
}
