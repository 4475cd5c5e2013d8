/*
 * Returns a click handler that, on each click, reads the store's pin from vm and opens
 * directionsUrl externally.
 */
package com.fenbevio.terminal.ui

import android.content.Context
import com.fenbevio.terminal.net.AddressStore

internal fun AddressScreenDirectionsAction(
    context: Context,
    store: AddressStore,
    vm: AddressViewModel,
): () -> Unit {
    return {
        val pin = vm.pin(store.code)
        openExternal(context, directionsUrl(store, pin))
    }
}
