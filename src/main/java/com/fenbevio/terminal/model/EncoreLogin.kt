/*
 * Groups a base URL, an account email and password, and store identifiers.
 */
package com.fenbevio.terminal.model

data class EncoreLogin(
    val baseUrl: String,
    val email: String,
    val password: String,
    val storeId: String,
    val storeCode: String,
    val storeName: String
)
