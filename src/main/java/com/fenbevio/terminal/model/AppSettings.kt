/*
 * Holds the terminal's saved settings as an immutable value and converts it to and from a JSON
 * string. toJson writes the store records, the selection list, the Encore and portal logins and
 * two flags, and fromJson reads the same keys back, also accepting some legacy keys. fromJson
 * fills missing values from Defaults.settings() and falls back to defaults entirely when the input
 * is blank or cannot be parsed. encoreFor builds the effective Encore login for a store by laying
 * that store's non-blank fields over the global Encore login.
 */
package com.fenbevio.terminal.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class AppSettings(
    val stores: List<StoreRecord>,
    val activeStoreId: String,
    val selectedStoreIds: List<String>,
    val encore: EncoreLogin,
    val portal: PortalLogin,
    val uploadKey: String = "",
    val liveQuery: Boolean = false,
) {
    /**
     * When activeStoreId matches no store, for example a stale id, the first store is used
     * instead; the result is null only when stores is empty.
     */
    fun activeStore(): StoreRecord? = stores.firstOrNull { it.id == activeStoreId } ?: stores.firstOrNull()

    /** Aktif mağaza için terminal Encore ayarı. */
    fun encoreFor(store: StoreRecord? = activeStore()): EncoreLogin = encore.copy(
        email = store?.email?.ifBlank { null } ?: encore.email,
        password = store?.encorePassword?.ifBlank { null } ?: encore.password,
        storeId = store?.encoreStoreId?.ifBlank { null } ?: encore.storeId,
        storeCode = store?.storeCode?.ifBlank { null } ?: encore.storeCode,
        storeName = store?.name?.ifBlank { null } ?: encore.storeName,
    )

    /**
     * Returns the same instance unchanged, so tolerance for older records lives only in fromJson.
     */
    fun migrate(): AppSettings = this

    /**
     * Every key written here is read back by fromJson, so renaming a key here loses that value on
     * the next load unless fromJson is changed to match.
     */
    fun toJson(): String {
        val storesArr = JSONArray().apply {
            stores.forEach { store ->
                put(JSONObject().apply {
                    put("id", store.id)
                    put("name", store.name)
                    put("storeCode", store.storeCode)
                    put("encoreStoreId", store.encoreStoreId)
                    put("email", store.email)
                    put("encorePassword", store.encorePassword)
                    put("sapPassword", store.sapPassword)
                })
            }
        }
        return JSONObject().apply {
            put("stores", storesArr)
            put("activeStoreId", activeStoreId)
            put("selectedStoreIds", JSONArray().apply { selectedStoreIds.forEach { put(it) } })
            // Written next to activeStoreId so that fromJson can find the active store by its code
            // when the saved id is blank; it is empty when there are no stores.
            put("activeStoreCode", activeStore()?.storeCode ?: "")
            put("encore", JSONObject().apply {
                put("baseUrl", encore.baseUrl)
                put("email", encore.email)
                put("password", encore.password)
                put("storeId", encore.storeId)
                put("storeCode", encore.storeCode)
                put("storeName", encore.storeName)
            })
            put("portal", JSONObject().apply {
                put("baseUrl", portal.baseUrl)
                put("magazaKodu", portal.magazaKodu)
                put("sifre", portal.sifre)
            })
            put("uploadKey", uploadKey)
            put("liveQuery", liveQuery)
        }.toString()
    }

    companion object {
        /** Eski/bozuk kayıtlar ve alan kaymaları: her alan tek tek toleranslı okunur. */
        fun fromJson(raw: String?): AppSettings {
            // A null, empty or whitespace-only string returns defaults without attempting to
            // parse.
            if (raw.isNullOrBlank()) return Defaults.settings()
            return try {
                val o = JSONObject(raw)
                val defaults = Defaults.settings()
                val encoreJson = o.optJSONObject("encore")
                // Blank baseUrl, email and password take default values, but storeId, storeCode
                // and storeName stay empty when absent, so the fallbacks below then yield empty
                // strings.
                val encore = EncoreLogin(
                    baseUrl = encoreJson?.optString("baseUrl").orEmpty().ifBlank { defaults.encore.baseUrl },
                    email = encoreJson?.optString("email").orEmpty().ifBlank { defaults.encore.email },
                    password = encoreJson?.optString("password").orEmpty().ifBlank { defaults.encore.password },
                    storeId = encoreJson?.optString("storeId").orEmpty(),
                    storeCode = encoreJson?.optString("storeCode").orEmpty(),
                    storeName = encoreJson?.optString("storeName").orEmpty(),
                )
                val storeList = mutableListOf<StoreRecord>()
                val arr = o.optJSONArray("stores") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val s = arr.optJSONObject(i) ?: continue
                    // Older records may carry the code under "code" instead of "storeCode", and
                    // the value is trimmed either way.
                    val code = s.optString("storeCode").ifBlank { s.optString("code") }.trim()
                    val email = s.optString("email").ifBlank { encore.email }
                    val password = s.optString("encorePassword").ifBlank { encore.password }
                    val name = s.optString("name").ifBlank { encore.storeName }
                    // A record is dropped only when email, code and name are all blank after
                    // falling back to the Encore login, so it has nothing to identify it.
                    if (email.isBlank() && code.isBlank() && name.isBlank()) continue
                    // The id falls back to the code and then to a random UUID, so a record with
                    // neither gets a new id on every load. sapPassword falls back to the legacy
                    // "password" key and then to "1".
                    storeList.add(StoreRecord(
                        id = s.optString("id").ifBlank { code.ifBlank { UUID.randomUUID().toString() } },
                        name = name,
                        storeCode = code,
                        encoreStoreId = s.optString("encoreStoreId").ifBlank { encore.storeId },
                        email = email,
                        encorePassword = password,
                        sapPassword = s.optString("sapPassword").ifBlank { s.optString("password").ifBlank { "1" } },
                    ))
                }
                // Entries are trimmed and blank ones are skipped; duplicates are removed below
                // with distinct(), which keeps the first occurrence.
                val selectedStores = buildList {
                    val selectedArray = o.optJSONArray("selectedStoreIds")
                    if (selectedArray != null) {
                        for (i in 0 until selectedArray.length()) {
                            selectedArray.optString(i).trim().takeIf { it.isNotBlank() }?.let(::add)
                        }
                    }
                }
                val portalJson = o.optJSONObject("portal")
                AppSettings(
                    stores = storeList,
                    selectedStoreIds = selectedStores.distinct(),
                    activeStoreId = o.optString("activeStoreId").ifBlank {
                        // If no store's code matches activeStoreCode, the id is empty and
                        // activeStore() then picks the first store.
                        storeList.firstOrNull { it.storeCode == o.optString("activeStoreCode") }?.id.orEmpty()
                    },
                    encore = encore,
                    portal = PortalLogin(
                        baseUrl = portalJson?.optString("baseUrl").orEmpty().ifBlank { defaults.portal.baseUrl },
                        magazaKodu = portalJson?.optString("magazaKodu").orEmpty(),
                        // Eski/bozuk "1" portal şifresini temizle.
                        sifre = portalJson?.optString("sifre").orEmpty().let { if (it == "1") "" else it },
                    ),
                    uploadKey = o.optString("uploadKey"),
                    liveQuery = o.optBoolean("liveQuery", false),
                )
            } catch (_: Throwable) {
                // Any exception during parsing, such as malformed JSON, discards the whole record
                // and returns defaults.
                Defaults.settings()
            }
        }
    }
}
