/*
 * Builds the shared screen frame and wide action buttons that every screen uses. TerminalScaffold
 * puts a fixed top bar with a back arrow and a one-line title above the caller's content.
 * BigButton and OrangeButton both pass through to the private WideButton and differ only in fill
 * color, so size, shape and disabled look are set in one place. All colors come from
 * FenbevioColors.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Ekran iskeleti: geri düğmeli başlık çubuğu ve içerik. */
@Composable
fun TerminalScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // Scaffold hands the inner padding it works out from the top bar to content; a screen that
    // ignores that padding draws under the bar.
    Scaffold(
        containerColor = FenbevioColors.bg,
        topBar = {
            Surface(color = FenbevioColors.surface, shadowElevation = 2.dp) {
                // statusBarsPadding comes before height, so the 56dp row sits below the status-bar
                // inset and the Surface grows by the inset instead of the row shrinking.
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    IconButton(onClick = onBack) {
                        // The "Geri" description is how HomeTest finds the back arrow, and it
                        // proves a destination screen is showing.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = FenbevioColors.ink)
                    }
                    // The bar height is fixed, so a long title is cut to one line with an ellipsis
                    // rather than wrapping.
                    Text(title, color = FenbevioColors.ink, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
                }
            }
        },
        content = content,
    )
}

/** Ana eylem düğmesi (yeşil, tam genişlik). */
@Composable
fun BigButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) =
    WideButton(text, onClick, enabled, modifier, FenbevioColors.green)

/** İkincil eylem düğmesi (turuncu, tam genişlik). */
@Composable
fun OrangeButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) =
    WideButton(text, onClick, enabled, modifier, FenbevioColors.orange)

/**
 * The caller's modifier is applied first and fillMaxWidth and height(52dp) after it, so a caller
 * can add padding but cannot change the width or height.
 */
@Composable
private fun WideButton(text: String, onClick: () -> Unit, enabled: Boolean, modifier: Modifier, color: Color) {
    // Disabled colors ignore the given color, so a disabled green button and a disabled orange
    // button look the same.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White, disabledContainerColor = FenbevioColors.border, disabledContentColor = FenbevioColors.muted),
    ) {
        // The label takes its color from contentColor: white when enabled, muted when disabled.
        Text(text, fontWeight = FontWeight.Bold)
    }
}
