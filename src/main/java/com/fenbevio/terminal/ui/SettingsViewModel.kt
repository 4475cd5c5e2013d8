/*
 * Keeps the editable state of a settings screen for two logins, an upload key and a live-query
 * switch, and merges stored settings from the repository flow with what the user types. A
 * collector started at construction fills fields from storage, and the setters write edits and
 * clear the matching status. Each save method checks its input, marks its section busy, calls the
 * repository, and then turns the result into a status message. All state passes through one
 * MutableStateFlow that is exposed read-only as ui.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbevio.terminal.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Each section has its own busy flag and status, so one section's save never hides another's
     * message. A null status means no message is shown.
     */
    data class Ui(
        val email: String = "",
        val password: String = "",
        val storeName: String = "",
        val portalUser: String = "",
        val portalPassword: String = "",
        val uploadKey: String = "",
        val status: String? = null,
        val portalStatus: String? = null,
        val uploadKeyStatus: String? = null,
        val busy: Boolean = false,
        val portalBusy: Boolean = false,
        val uploadKeyBusy: Boolean = false,
        val liveQuery: Boolean = false
    )

    private val repo = SettingsRepository(app)
    // Once the user edits the upload key, stored settings no longer overwrite it until it is saved.
    private var uploadKeyDirty = false
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            // Login fields are filled from storage only while they are blank, so a stored value
            // never replaces typed text. Clearing a field does let the next emission refill it.
            // storeName and liveQuery always follow storage. For example, if the user typed "a@b"
            // and storage then emits "x@y", the email field stays "a@b".
            repo.flow.collect { s ->
                _ui.update { it.copy(
                    email = it.email.ifBlank { s.encore.email },
                    password = it.password.ifBlank { s.encore.password },
                    storeName = s.encore.storeName,
                    portalUser = it.portalUser.ifBlank { s.portal.magazaKodu },
                    portalPassword = it.portalPassword.ifBlank { s.portal.sifre },
                    uploadKey = if (uploadKeyDirty) it.uploadKey else s.uploadKey,
                    liveQuery = s.liveQuery
                ) }
            }
        }
    }

    /**
     * Any edit clears the related status so that an old result is not shown next to new input.
     */
    fun setEmail(value: String) = _ui.update { it.copy(email = value, status = null) }
    fun setPassword(value: String) = _ui.update { it.copy(password = value, status = null) }
    fun setPortalUser(value: String) = _ui.update { it.copy(portalUser = value, portalStatus = null) }
    fun setPortalPassword(value: String) = _ui.update { it.copy(portalPassword = value, portalStatus = null) }
    /**
     * The key is marked dirty before the state update, so any later emission from storage keeps
     * the typed key.
     */
    fun setUploadKey(value: String) {
        uploadKeyDirty = true
        _ui.update { it.copy(uploadKey = value, uploadKeyStatus = null) }
    }

    /**
     * The switch changes on screen right away. runCatching swallows a failed write, and the shown
     * value stays as set.
     */
    fun setLiveQuery(on: Boolean) {
        _ui.update { it.copy(liveQuery = on) }
        viewModelScope.launch {
            runCatching { repo.update { it.copy(liveQuery = on) } }
        }
    }

    fun save() {
        // Only the email is trimmed, so spaces in the password count as content. Blank input stops
        // here, before any coroutine starts.
        val email = _ui.value.email.trim()
        val pass = _ui.value.password
        if (email.isBlank() || pass.isBlank()) {
            _ui.update { it.copy(status = "E-posta ve şifre gerekli") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, status = "Encore girişi deneniyor…") }
            // The login runs on the IO dispatcher. runCatching turns any thrown exception into a
            // failure, and the exception's message becomes the status.
            val result = withContext(Dispatchers.IO) { runCatching { repo.saveEncoreLogin(email, pass) } }
            _ui.update {
                it.copy(
                    busy = false,
                    storeName = result.getOrNull()?.storeName ?: it.storeName,
                    status = result.fold(
                        onSuccess = { s -> "Kaydedildi · ${s.storeName.ifBlank { "Encore" }}" },
                        onFailure = { e -> e.message ?: "Encore girişi olmadı" }
                    )
                )
            }
        }
    }

    fun savePortal() {
        val user = _ui.value.portalUser.trim()
        val pass = _ui.value.portalPassword
        if (user.isBlank() || pass.isBlank()) {
            _ui.update { it.copy(portalStatus = "Kullanıcı ve şifre gerekli") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(portalBusy = true, portalStatus = "Portal girişi deneniyor…") }
            // This follows the same path as save. On success the status shows the returned
            // magazaKodu.
            val result = withContext(Dispatchers.IO) { runCatching { repo.savePortalLogin(user, pass) } }
            _ui.update {
                it.copy(
                    portalBusy = false,
                    portalStatus = result.fold(
                        onSuccess = { s -> "Kaydedildi · ${s.magazaKodu}" },
                        onFailure = { e -> e.message ?: "Portal girişi olmadı" }
                    )
                )
            }
        }
    }

    fun saveUploadKey() {
        // There is no blank check here. An empty key is still stored, and the status then warns
        // instead of failing.
        val key = _ui.value.uploadKey.trim()
        viewModelScope.launch {
            _ui.update { it.copy(uploadKeyBusy = true, uploadKeyStatus = null) }
            val result = runCatching { repo.update { it.copy(uploadKey = key) } }
            // The dirty flag is cleared only on success, so after a failed save the typed key
            // stays protected from stored values. On success the field shows the trimmed key.
            if (result.isSuccess) uploadKeyDirty = false
            _ui.update {
                it.copy(
                    uploadKeyBusy = false,
                    uploadKey = if (result.isSuccess) key else it.uploadKey,
                    uploadKeyStatus = result.fold(
                        onSuccess = { if (key.isBlank()) "Anahtar boş. Yükle için bu alandan girip kaydedin." else "Kaydedildi" },
                        onFailure = { e -> e.message ?: "Kaydedilemedi" }
                    )
                )
            }
        }
    }
}
