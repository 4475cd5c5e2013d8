/*
 * Plain value holder: source and page count, yellow and orange EtiketCodeList pairs overall and
 * for manav and zero groups, counts and label rows.
 */
package com.fenbevio.terminal.net

data class EtiketAyirResult(
    val source: String,
    val pages: Int,
    val yellow: EtiketCodeList,
    val orange: EtiketCodeList,
    val manavCount: Int,
    val manavYellow: EtiketCodeList,
    val manavOrange: EtiketCodeList,
    val zeroCount: Int,
    val zeroYellow: EtiketCodeList,
    val zeroOrange: EtiketCodeList,
    val labels: List<EtiketLabelRow>,
)
