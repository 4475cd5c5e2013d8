/*
 * Result of AddressApi.load: parsed stores plus verified pins keyed by the map file's keys.
 */
package com.fenbevio.terminal.net

data class AddressCatalog(val stores: List<AddressStore>, val maps: Map<String, VerifiedPin>)
