/*
 * Immutable pair of a product hit list and a note string.
 */
package com.fenbevio.terminal.net

import com.fenbevio.terminal.model.ProductHit

data class LiveBatch(val hits: List<ProductHit>, val note: String)
