/*
 * Pairs a store's Encore identifier with its store code and name.
 */
package com.fenbevio.terminal.model

data class EncoreStoreProfile(
    val encoreStoreId: String,
    val storeCode: String,
    val name: String
)
