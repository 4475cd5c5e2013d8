/*
 * A shared one-argument function that ignores its input and returns null.
 */
package com.fenbevio.terminal.ui

internal object NullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
