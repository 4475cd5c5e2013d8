/*
 * Stores the whole AppSettings as one JSON string under a single DataStore key and exposes it as a
 * flow. Every read and every save passes through migrate(). current() also writes back when the
 * stored portal password differs from the migrated one. The Encore and portal methods log in
 * through the network clients first and save only after that call returns, so a login that throws
 * leaves settings unchanged. saveReportStore adds or replaces a store record and makes it active
 * and selected.
 */
package com.fenbevio.terminal.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.EncoreLogin
import com.fenbevio.terminal.model.EncoreStoreProfile
import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.model.StoreRecord
import com.fenbevio.terminal.net.EncoreClient
import com.fenbevio.terminal.net.PortalClient
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate is top-level, so every SettingsRepository shares one store for
 * this file name.
 */
private val Context.settingsStore by preferencesDataStore("terminal_settings")

class SettingsRepository(private val context: Context) {
    private val key = stringPreferencesKey("settings_json")

    val flow: Flow<AppSettings> = context.settingsStore.data.map { prefs ->
        AppSettings.fromJson(prefs[key]).migrate()
    }

    suspend fun current(): AppSettings {
        val settings = flow.first().migrate()
        // The raw stored value is parsed without migrate so it can be compared with the migrated
        // one.
        val stored = AppSettings.fromJson(context.settingsStore.data.first()[key])
        // Persist the migrated settings when migration changed the stored portal password.
        if (stored.portal.sifre != settings.portal.sifre) save(settings)
        return settings
    }

    suspend fun save(settings: AppSettings) {
        context.settingsStore.edit { it[key] = settings.migrate().toJson() }
    }

    suspend fun update(block: (AppSettings) -> AppSettings) {
        // Applies block to the settings from current(), which may already have been re-saved, and
        // saves the result.
        save(block(current()).migrate())
    }

    // Unlike rememberEncoreProfile, this takes the profile's store fields even when they are
    // blank.
    suspend fun saveEncoreLogin(email: String, password: String): EncoreLogin {
        val settings = current()
        val login = settings.encore.copy(email = email.trim(), password = password)
        val profile = EncoreClient().loginAndEnrich(login)
        val next = settings.copy(
            encore = login.copy(
                storeId = profile.encoreStoreId,
                storeCode = profile.storeCode,
                storeName = profile.name
            )
        )
        save(next)
        return next.encore
    }

    // Blank profile fields keep the saved values; the email is trimmed and the password stored as
    // given.
    suspend fun rememberEncoreProfile(profile: EncoreStoreProfile, email: String, password: String) {
        update { settings ->
            settings.copy(
                encore = settings.encore.copy(
                    email = email.trim(),
                    password = password,
                    storeId = profile.encoreStoreId.ifBlank { settings.encore.storeId },
                    storeCode = profile.storeCode.ifBlank { settings.encore.storeCode },
                    storeName = profile.name.ifBlank { settings.encore.storeName }
                )
            )
        }
    }

    suspend fun saveReportStore(email: String, password: String): StoreRecord {
        val settings = current()
        val draft = settings.encore.copy(email = email.trim(), password = password, storeId = "", storeCode = "", storeName = "")
        val profile = EncoreClient().loginAndEnrich(draft)
        // An existing record matches by email ignoring case, or by Encore store id when the
        // profile has one; its id is reused, so that record is replaced in place.
        val existing = settings.stores.firstOrNull {
            it.email.equals(email.trim(), ignoreCase = true) ||
                (profile.encoreStoreId.isNotBlank() && it.encoreStoreId == profile.encoreStoreId)
        }
        val id = existing?.id ?: UUID.randomUUID().toString()
        val store = StoreRecord(
            id = id,
            name = profile.name,
            storeCode = profile.storeCode,
            encoreStoreId = profile.encoreStoreId,
            email = email.trim(),
            encorePassword = password,
            sapPassword = settings.stores.firstOrNull { it.id == id }?.sapPassword ?: "1"
        )
        val nextStores = settings.stores.toMutableList()
        val index = nextStores.indexOfFirst { it.id == store.id }
        if (index >= 0) nextStores[index] = store else nextStores.add(store)
        // The store becomes the active one and is added to selectedStoreIds only once, thanks to
        // distinct.
        save(settings.copy(stores = nextStores, activeStoreId = store.id, selectedStoreIds = (settings.selectedStoreIds + store.id).distinct()))
        return store
    }

    suspend fun savePortalLogin(magazaKodu: String, sifre: String): PortalLogin {
        val settings = current()
        val login = settings.portal.copy(magazaKodu = magazaKodu.trim(), sifre = sifre)
        // The login result is not used; the code is trimmed, the password is saved as given, and
        // saving happens only if this call returns.
        PortalClient().login(login)
        save(settings.copy(portal = login))
        return login
    }
}
