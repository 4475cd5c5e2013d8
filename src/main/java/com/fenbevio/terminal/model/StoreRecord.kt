/*
 * Holds one store's identifiers and login credentials; sapPassword is "1" unless a value is
 * passed.
 */
package com.fenbevio.terminal.model

data class StoreRecord(
    val id: String,
    val name: String,
    val storeCode: String,
    val encoreStoreId: String,
    val email: String,
    val encorePassword: String,
    val sapPassword: String = "1"
)
