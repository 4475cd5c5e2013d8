/*
 * Bundles a portal base URL with the magazaKodu and sifre values.
 */
package com.fenbevio.terminal.model

data class PortalLogin(val baseUrl: String, val magazaKodu: String, val sifre: String)
