/*
 * One parsed store; lat and lng stay null when missing or invalid.
 */
package com.fenbevio.terminal.net

data class AddressStore(
    val code: String,
    val name: String,
    val district: String,
    val region: String,
    val address: String,
    val lat: Double? = null,
    val lng: Double? = null,
)
