/*
 * Keeps product codes that are bound into groups next to each other. bindOwners maps each
 * normalized code to one group, boundOrder reorders indexes so a group's members follow its first
 * member and records their spans, and watchSegments and collapseQty turn those spans into numbered
 * segments or summed quantity slots. pruneBinds, replaceBind and dropBind rewrite group lists,
 * dropping codes missing from the alive list and groups left with fewer than two codes. Codes are
 * compared trimmed and lowercased.
 */
package com.fenbevio.terminal.share

import com.fenbevio.terminal.model.WatchCode

/**
 * Members are pulled forward to their first member's position: codes [a, x, b] with binds [[a, b]]
 * give indexes [0, 2, 1] and span 0..1. Blank codes and codes in no group stay alone.
 */
fun boundOrder(codes: List<String>, binds: List<List<String>>): BoundOrder {
    val keys = codes.map { it.trim().lowercase() }
    val owner = bindOwners(binds)
    val consumed = LinkedHashSet<Int>()
    val order = ArrayList<Int>()
    val spans = ArrayList<IntRange>()
    for ((i, key) in keys.withIndex()) {
        if (i in consumed) continue
        val group = if (key.isEmpty()) null else owner[key]
        if (group == null) { consumed.add(i); order.add(i); continue }
        // Includes i itself, which is not yet consumed; a group with only one member present is
        // added without a span.
        val members = keys.indices.filter { it !in consumed && keys[it].isNotEmpty() && owner[keys[it]] == group }
        consumed.addAll(members)
        if (members.size >= 2) {
            val start = order.size
            order.addAll(members)
            spans.add(start..(start + members.size - 1))
        } else {
            order.addAll(members)
        }
    }
    return BoundOrder(order, spans)
}

internal fun watchSegments(list: List<WatchCode>, binds: List<List<String>>): List<WatchSegment> {
    val order = boundOrder(list.map { it.code }, binds)
    val items = order.indexes.map { list[it] }
    val out = ArrayList<WatchSegment>()
    var i = 0
    var number = 1
    while (i < items.size) {
        // Spans index into the reordered items, so a Bound segment begins only where a span
        // starts; segment numbers count bound groups from 1.
        val span = order.spans.firstOrNull { it.first == i && it.last < items.size }
        if (span == null) {
            out.add(WatchSegment.Alone(items[i]))
            i++
        } else {
            out.add(WatchSegment.Bound(number, items.subList(span.first, span.last + 1).toList()))
            number++
            i = span.last + 1
        }
    }
    return out
}

fun pruneBinds(groups: List<List<String>>, alive: List<String>): List<List<String>> {
    val keep = alive.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    return groups
        .map { g -> g.map { it.trim() }
            .filter { it.isNotEmpty() && it.lowercase() in keep }
            .distinctBy { it.lowercase() } }
        .filter { it.size >= 2 }
}

/** Seçili kodlar mevcut gruplardan düşer; canlı olanlar listedeki sıraya göre yeni grup olur (≥2 ise). */
fun replaceBind(existing: List<List<String>>, selected: List<String>, alive: List<String>): List<List<String>> {
    val keys = selected.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    val kept = pruneBinds(existing.map { g -> g.filterNot { it.trim().lowercase() in keys } }, alive)
    // Sorted by position in the alive list rather than selection order, so selecting [b, a] with
    // alive [a, b] yields the group [a, b].
    val fresh = selected
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinctBy { it.lowercase() }
        .filter { c -> alive.any { it.equals(c, ignoreCase = true) } }
        .sortedBy { c -> alive.indexOfFirst { it.equals(c, ignoreCase = true) }.let { i -> if (i < 0) Int.MAX_VALUE else i } }
    return if (fresh.size >= 2) kept + listOf(fresh) else kept
}

fun dropBind(groups: List<List<String>>, codes: List<String>, alive: List<String>): List<List<String>> {
    val keys = codes.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    // A group containing any of the given codes is removed whole, not just that code.
    return pruneBinds(groups.filterNot { g -> g.any { it.trim().lowercase() in keys } }, alive)
}

fun reorderWatch(list: List<WatchCode>, selectedCodes: List<String>): List<WatchCode> {
    val keys = selectedCodes.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    if (keys.size < 2) return list
    val chosen = list.filter { it.code.trim().lowercase() in keys }
    if (chosen.size < 2) return list
    // Only unselected entries come before insertAt, so after removal the block lands where the
    // first selected item was: [a, x, b] with a and b selected becomes [a, b, x].
    val insertAt = list.indices.filter { list[it].code.trim().lowercase() in keys }.min()
    return list.filterNot { it.code.trim().lowercase() in keys }.toMutableList().also { it.addAll(insertAt, chosen) }
}

internal fun collapseQty(
    productCount: Int,
    qtyByProduct: List<DoubleArray>,
    spans: List<IntRange>,
    storeCount: Int,
): List<QtySlot> {
    if (productCount <= 0) return emptyList()
    val valuesSize = qtyByProduct.maxOfOrNull { it.size } ?: 0
    // Columns cover the longest quantity array even when storeCount is smaller.
    val storeColumns = maxOf(storeCount, valuesSize)
    val used = BooleanArray(productCount)
    val accepted = ArrayList<IntRange>()
    // Çakışan aralıklardan yalnız önce gelen alınır.
    for (span in spans.map { IntRange(it.first.coerceAtLeast(0), it.last.coerceAtMost(productCount - 1)) }
        .filter { it.last > it.first }
        .sortedBy { it.first }) {
        if (span.none { used[it] }) {
            for (k in span) used[k] = true
            accepted.add(span)
        }
    }
    val out = ArrayList<QtySlot>()
    var i = 0
    while (i < productCount) {
        // Indexes not covered by an accepted span form a one-product slot.
        val span = accepted.firstOrNull { it.first == i } ?: IntRange(i, i)
        val indexes = span.toList()
        val values = DoubleArray(storeColumns)
        for (k in indexes) {
            val quantities = qtyByProduct.getOrNull(k) ?: continue
            for (s in 0 until storeColumns) {
                // Missing columns and NaN or infinite quantities add 0.
                values[s] += (if (s < quantities.size) quantities[s] else 0.0).takeIf { it.isFinite() } ?: 0.0
            }
        }
        out.add(QtySlot(indexes, values))
        i = span.last + 1
    }
    return out
}

/**
 * The first group listing a code owns it; a group number is used only when at least one code newly
 * joins, so a later group may own just one code and then produces no span.
 */
private fun bindOwners(binds: List<List<String>>): Map<String, Int> {
    val owner = LinkedHashMap<String, Int>()
    var group = 0
    for (codes in binds) {
        val members = codes.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        if (members.size < 2) continue
        var joined = false
        for (c in members) {
            if (c !in owner) { owner[c] = group; joined = true }
        }
        if (joined) group++
    }
    return owner
}
