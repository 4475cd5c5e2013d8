package com.fenbevio.terminal.ui

import androidx.compose.runtime.Composer

/** Veri ekranını yeniden çizmek için kullanılan kapsam lambdası. */
internal class HomeDataLambda3(
    private val action0: () -> Unit,
    private val action1: (Any?) -> Unit, private val action2: () -> Unit, private val action3: () -> Unit,
    private val action4: () -> Unit, private val action5: () -> Unit, private val action6: () -> Unit,
    private val action7: () -> Unit, private val action8: () -> Unit, private val action9: () -> Unit,
    private val changed: Int, private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Passes the captured actions and the changed and defaults values to homeDataBody unchanged,
     * along with the composer and force from this call.
     */
    override fun invoke(composer: Composer, force: Int) {
        homeDataBody(
            action0, action1, action2, action3, action4, action5, action6, action7, action8, action9,
            changed, defaults, composer, force,
        )
    }
}
