/*
 * Builds the settings page from one SettingsViewModel state with four cards: the Encore login, the
 * portal login, the update key and the live price query switch. Every field writes back through a
 * view-model setter on each keystroke. Each save button calls its own save method and shows its
 * own busy label and status line, so the three saves report apart. The private helpers give every
 * card the same frame, text field and status line.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Ayarlar: Encore girişi, portal girişi, güncelleme anahtarı ve canlı sorgu. */
@Composable
fun PersonnelSettingsScreen(onBack: () -> Unit, vm: SettingsViewModel) {
    val ui by vm.ui.collectAsState()
    TerminalScaffold("Ayarlar", onBack) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ifBlank turns an empty or whitespace store name into null, and SettingsCard then
            // draws no note line under the title.
            SettingsCard("Encore", ui.storeName.ifBlank { null }) {
                SettingsField("E-posta", ui.email, vm::setEmail)
                SettingsField("Şifre", ui.password, vm::setPassword, secret = true)
                // While ui.busy is true the button is disabled and relabelled, so a second Encore
                // save cannot start before the first ends; the portal and key buttons below use
                // their own flags the same way.
                BigButton(if (ui.busy) "Deneniyor…" else "Encore Kaydet", onClick = vm::save, enabled = !ui.busy)
                SettingsStatus(ui.status)
            }
            SettingsCard("Portal", null) {
                SettingsField("Mağaza kodu", ui.portalUser, vm::setPortalUser)
                SettingsField("Portal şifresi", ui.portalPassword, vm::setPortalPassword, secret = true)
                BigButton(if (ui.portalBusy) "Deneniyor…" else "Portal Kaydet", onClick = vm::savePortal, enabled = !ui.portalBusy)
                SettingsStatus(ui.portalStatus)
            }
            SettingsCard("Güncelleme anahtarı", null) {
                SettingsField("Anahtar", ui.uploadKey, vm::setUploadKey)
                // The key field is not given secret = true, so unlike the two passwords it is
                // shown in plain text.
                OrangeButton(if (ui.uploadKeyBusy) "Kaydediliyor…" else "Anahtarı Kaydet", onClick = vm::saveUploadKey, enabled = !ui.uploadKeyBusy)
                SettingsStatus(ui.uploadKeyStatus)
            }
            SettingsCard("Canlı sorgu", null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Fiyatı SAP'tan canlı sorgula", Modifier.weight(1f), color = FenbevioColors.ink)
                    // Each toggle goes straight to setLiveQuery; this card has no save button.
                    Switch(checked = ui.liveQuery, onCheckedChange = vm::setLiveQuery)
                }
            }
        }
    }
}

@Composable
private fun SettingsCard(title: String, note: String?, content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background rounds the white fill, and the border uses the same 16 dp
    // shape so both edges line up.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, FenbevioColors.border, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = FenbevioColors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (note != null) Text(note, color = FenbevioColors.muted)
        content()
    }
}

/**
 * With secret = true the text is drawn as dots by PasswordVisualTransformation, while onChange
 * still receives the real text.
 */
@Composable
private fun SettingsField(label: String, value: String, onChange: (String) -> Unit, secret: Boolean = false) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )

@Composable
private fun SettingsStatus(status: String?) {
    // A null status draws nothing, so a card takes no extra space until the view model sets a
    // status.
    if (status != null) Text(status, color = FenbevioColors.ink)
}
