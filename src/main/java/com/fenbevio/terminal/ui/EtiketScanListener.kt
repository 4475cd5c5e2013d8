/*
 * Forwards each scanned code string unchanged to the view model's onScanned.
 */
package com.fenbevio.terminal.ui

internal class EtiketScanListener(
    private val vm: EtiketViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) = vm.onScanned(code)
}
