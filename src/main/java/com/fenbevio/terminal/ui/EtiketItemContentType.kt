/*
 * Turns a content-type function that takes an item into one that takes an index into a fixed list.
 */
package com.fenbevio.terminal.ui

internal class EtiketItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
