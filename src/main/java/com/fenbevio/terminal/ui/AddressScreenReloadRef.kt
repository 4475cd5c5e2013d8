/*
 * Returns a reference bound to this vm, so each call runs vm.reload.
 */
package com.fenbevio.terminal.ui

internal fun AddressScreenReloadRef(
    vm: AddressViewModel,
): () -> Unit {
    return vm::reload
}
