/*
 * Maps a list index to the content type of shown[index], which may be null.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.AddressStore

private class AddressScreenItemTypeAt(
    private val shown: List<AddressStore>,
    private val contentType: (store: AddressStore) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(shown[index])
}
