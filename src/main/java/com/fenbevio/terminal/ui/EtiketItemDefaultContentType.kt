/*
 * A content-type function that returns null for every item it is given.
 */
package com.fenbevio.terminal.ui

internal object EtiketItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
