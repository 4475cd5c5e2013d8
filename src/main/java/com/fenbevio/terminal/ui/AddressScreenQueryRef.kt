/*
 * Callback object that forwards each text change to vm.setQuery unchanged.
 */
package com.fenbevio.terminal.ui

internal class AddressScreenQueryRef(
    private val vm: AddressViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) = vm.setQuery(text)
}
