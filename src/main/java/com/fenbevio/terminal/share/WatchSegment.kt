/*
 * A segment holds either one WatchCode alone or a numbered list of codes bound together.
 */
package com.fenbevio.terminal.share

import com.fenbevio.terminal.model.WatchCode

internal sealed class WatchSegment {
    data class Alone(val item: WatchCode) : WatchSegment()

    data class Bound(val number: Int, val items: List<WatchCode>) : WatchSegment()
}
