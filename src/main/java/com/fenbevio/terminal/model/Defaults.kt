/*
 * Gathers fixed endpoint, catalog and account constants, while settings() assembles a starting
 * AppSettings with empty lists, empty strings and a prefilled EncoreLogin.
 */
package com.fenbevio.terminal.model

object Defaults {
    const val SAP_YNT = "http://203.0.113.38:8000/sap/bc/srt/rfc/sap/zhkm_ynt_mobil_ws/100/zhkm_ynt_mobil_ws/zhkm_ynt_mobil_ws"
    const val SAP_FG = "http://203.0.113.38:8000/sap/bc/srt/rfc/sap/zhkm_ws_fg/100/zhkm_ws_fg/zhkm_ws_fg_bnd"
    const val SQL_HOST = "172.23.21.28"
    const val SQL_PORT = 1433
    const val SQL_CATALOG = "PIRI_REIS"
    const val SQL_USER = "sqluser"
    const val SQL_PASSWORD = "<SQL_PASSWORD>"
    const val PROMO_BASE = "http://172.23.21.28/ReportServer"
    const val PROMO_USER = "promouser"
    const val PROMO_PASS = "<PROMO_PASSWORD>"
    const val PROMO_QUERY = "/RAPOR/AKTIFPROMOSYONLAR&rs:Command=Render&rs:Format=CSV"
    const val API_BASE = "https://api.terminal.example"
    /**
     * Built by string template, so changing API_BASE also moves this upload endpoint.
     */
    const val UPLOAD_URL = "$API_BASE/api/update-file"
    const val PORTAL_USER = "5003"
    const val PORTAL_PASSWORD = "<PORTAL_PASSWORD>"

    /**
     * Returns a new AppSettings on each call; the arguments are positional, so their order must
     * match the AppSettings constructor, and PortalLogin keeps only its first value filled,
     * leaving the other two empty.
     */
    fun settings(): AppSettings = AppSettings(
        emptyList(),
        "",
        emptyList(),
        EncoreLogin(
            baseUrl = "http://encore.terminal.example:9999",
            email = "store@terminal.example",
            password = "<ENCORE_PASSWORD>",
            storeId = "641",
            storeCode = "5003",
            storeName = "Sample Store / Central (5003)"
        ),
        PortalLogin("https://portal.retail.example", "", ""),
        ""
    )
}
