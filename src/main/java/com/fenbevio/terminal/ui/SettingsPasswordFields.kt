/*
 * Renders a password-change form: a muted hint line, two masked single-line fields, optional error
 * and success messages, and a save button. Edits write straight into the caller's MutableState
 * holders, and the button hands both current strings to onPassword.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because the caller owns current and next, typed values outlive recomposition and only the caller
 * can clear them after a save.
 */
@Composable
internal fun SettingsPasswordFields(
    passwordError: String?,
    passwordSaved: Boolean,
    passwordBusy: Boolean,
    onPassword: (String, String) -> Unit,
    current: MutableState<String>,
    next: MutableState<String>
) {
    Text(
        text = "Şifre değiştirilmediyse mağaza kodudur.",
        color = FenbevioColors.muted,
        fontSize = 13.sp
    )
    // Input is capped at 64 characters
    OutlinedTextField(
        value = current.value,
        onValueChange = { incoming -> current.value = incoming.take(64) },
        modifier = Modifier.fillMaxWidth(),
        label = { CurrentPasswordLabel() },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
    // The new-password field writes into next; as with the first field, take keeps a prefix, so a
    // 70-character paste stores only its first 64 characters.
    OutlinedTextField(
        value = next.value,
        onValueChange = { incoming -> next.value = incoming.take(64) },
        modifier = Modifier.fillMaxWidth(),
        label = { NextPasswordLabel() },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
    // Null, empty or whitespace-only errors show nothing, and the check smart-casts passwordError
    // to a non-null String for Text.
    if (!passwordError.isNullOrBlank()) {
        Text(text = passwordError, color = Color(0xFF9F1239), fontWeight = FontWeight.SemiBold)
    }
    // This flag is independent of the error, so both messages appear together if the caller sets
    // both.
    if (passwordSaved) {
        Text(text = "Şifre güncellendi", color = FenbevioColors.greenDeep, fontWeight = FontWeight.SemiBold)
    }
    // Nothing is validated here, so empty strings reach onPassword; disabling while busy blocks
    // repeat clicks during a pending save.
    Button(
        onClick = { onPassword(current.value, next.value) },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = !passwordBusy,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = FenbevioColors.green,
            contentColor = Color.White
        )
    ) {
        // The label changes with passwordBusy.
        PasswordSaveLabel(passwordBusy)
    }
}
