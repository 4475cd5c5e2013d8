package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.AddressStore

// Default content type for list items: none.
private object AddressScreenNullContentType : (AddressStore) -> Nothing? {
    /**
     * Returns null for every store, so all items share one content type.
     */
    override fun invoke(item: AddressStore): Nothing? = null
}
