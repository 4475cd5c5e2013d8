/*
 * Draws the full-screen AI search dialog. A fixed header holds the title, an optional badge and a
 * close button, and a scrolling body below it holds two photo slots, a text field, a usage line,
 * the action buttons, status messages and the answer. The composable keeps no state of its own:
 * everything it shows comes from its parameters, and user actions go back through callbacks or
 * through writes to the passed slot list and MutableState values. Send and retry both call
 * submitAi with the same arguments, including the shared preparing flag that also disables the
 * photo slots.
 */
package com.fenbevio.terminal.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevio.terminal.net.AiImage
import com.fenbevio.terminal.net.AiReply

/**
 * Slot 0 is fed by camera0 and gallery0, and slot 1 by camera1 and gallery1. slots must hold at
 * least two entries, because indices 0 and 1 are read directly and a shorter list would throw
 * IndexOutOfBoundsException. zoom receives a (url, title) pair whenever the answer asks to enlarge
 * an image.
 */
@Composable
internal fun FenbevioAiDialogContent(
    context: Context,
    badge: String,
    note: String,
    onNote: (String) -> Unit,
    slots: SnapshotStateList<PhotoSlot?>,
    camera0: ManagedActivityResultLauncher<Void?, Bitmap?>,
    gallery0: ManagedActivityResultLauncher<String, Uri?>,
    camera1: ManagedActivityResultLauncher<Void?, Bitmap?>,
    gallery1: ManagedActivityResultLauncher<String, Uri?>,
    onClearResults: () -> Unit,
    draft: String,
    onDraft: (String) -> Unit,
    remaining: Int?,
    usageText: String,
    busy: Boolean,
    preparing: MutableState<Boolean>,
    passive: Boolean,
    showPassive: Boolean,
    onPassive: (Boolean) -> Unit,
    onCancel: () -> Unit,
    canSend: Boolean,
    onAsk: (List<AiImage>) -> Unit,
    progress: String,
    error: String,
    reply: AiReply?,
    onReset: () -> Unit,
    onClose: () -> Unit,
    zoom: MutableState<Pair<String, String>>,
) {
    // The outer column fills the dialog. The header row takes its natural height and the body
    // column below takes whatever height is left.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // With weight(1f) the title column takes all free width, which pushes the close button
            // to the right edge of the header.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Fenbevio AI", color = FenbevioColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The badge pill is composed only for a non-empty badge string, so an empty
                    // string hides it completely.
                    if (badge.isNotEmpty()) {
                        Text(
                            text = badge,
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier
                                .background(FenbevioColors.green, CircleShape)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                }
                Text("Fotoğraf, barkod veya yazıyla ara", color = FenbevioColors.muted, fontSize = 13.sp)
            }
            // The close button only forwards to onClose. Any state cleanup is left to the caller.
            TextButton(onClick = onClose) {
                Text("Ana ekran", color = FenbevioColors.green)
            }
        }

        // weight(1f) is applied before verticalScroll so the body gets a bounded height equal to
        // the space under the header. Only the body scrolls, and the header stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first slot is disabled while a request runs (busy) or images are being
                // prepared (preparing.value). Clearing it empties index 0 through clearSlot and
                // then calls onClearResults.
                PhotoSlotBox(
                    title = "Ürün veya barkod",
                    badge = "İsteğe bağlı",
                    emptyHint = "Bir fotoğraf ekleyin",
                    slot = slots[0],
                    enabled = !busy && !preparing.value,
                    modifier = Modifier.weight(1f),
                    onCamera = { camera0.launch(null) },
                    onGallery = { gallery0.launch("image/*") },
                    onClear = {
                        clearSlot(slots, 0)
                        onClearResults()
                    },
                )
                // The second slot works like the first on index 1, with its own camera and gallery
                // launchers and the same enabled rule.
                PhotoSlotBox(
                    title = "İkinci fotoğraf",
                    badge = "İsteğe bağlı",
                    emptyHint = "Varsa diğer yüzü",
                    slot = slots[1],
                    enabled = !busy && !preparing.value,
                    modifier = Modifier.weight(1f),
                    onCamera = { camera1.launch(null) },
                    onGallery = { gallery1.launch("image/*") },
                    onClear = {
                        clearSlot(slots, 1)
                        onClearResults()
                    },
                )
            }
            Text(
                text = "Yazı veya fotoğraftan biri yeterli. Daha iyi sonuç için ikisini birlikte ekleyebilirsiniz.",
                color = FenbevioColors.muted,
                fontSize = 12.sp,
            )

            Text("Barkod, ürün kodu veya ürün tarifi", color = FenbevioColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Any edit that would make the text longer than 800 characters is dropped as a whole.
            // For example, a paste that would reach 801 characters leaves the draft exactly as it
            // was. The field is disabled only by busy, not by preparing.
            OutlinedTextField(
                value = draft,
                onValueChange = { if (it.length <= 800) onDraft(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                placeholder = { Text("Ör. Ülker çikolatalı bisküvi, indirim bilgisini kontrol et", fontSize = 14.sp) },
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = FenbevioColors.green,
                    unfocusedBorderColor = Color(0xFFCBD2DC),
                    cursorColor = FenbevioColors.green,
                ),
            )

            // The usage line changes colour only when remaining is exactly 0. A null value or any
            // other count uses greenInk.
            Text(
                text = usageText,
                color = when (remaining) {
                    0 -> Color(0xFF926022)
                    else -> FenbevioColors.greenInk
                },
                fontSize = 13.sp,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The passive toggle appears only when showPassive is true. Each click passes the
                // inverted current value to onPassive, and PassiveButtonLabel draws the label for
                // the current mode.
                if (showPassive) {
                    OutlinedButton(
                        onClick = { onPassive(!passive) },
                        enabled = !busy,
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        PassiveButtonLabel(passive)
                    }
                }
                // While busy, the send button is replaced by a cancel button. That button has no
                // enabled condition, so it can always be tapped during a request.
                if (busy) {
                    OutlinedButton(
                        onClick = onCancel,
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Text("Vazgeç")
                    }
                } else {
                    // Send is enabled solely by the caller-computed canSend. The click passes the
                    // current busy, slots, draft, remaining and preparing values to submitAi,
                    // along with onAsk, which receives the image list.
                    Button(
                        onClick = {
                            submitAi(
                                busy = busy,
                                slots = slots,
                                draft = draft,
                                onNote = onNote,
                                context = context,
                                remaining = remaining,
                                onAsk = onAsk,
                                preparing = preparing,
                            )
                        },
                        enabled = canSend,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = FenbevioColors.green),
                    ) {
                        Text("Gönder")
                    }
                }
            }

            // The note is shown only when it contains non-whitespace text. Passing an empty string
            // to onNote, as the new-search action does, hides it.
            if (note.isNotBlank()) {
                Text(
                    text = note,
                    color = FenbevioColors.muted,
                    fontSize = 13.sp,
                )
            }

            // The spinner row needs all three conditions: a request is running, no reply has
            // arrived yet, and the progress text is not blank. For example, busy with a reply
            // already present shows no spinner.
            if (busy && reply == null && progress.isNotBlank()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = FenbevioColors.green,
                        strokeWidth = 2.dp,
                    )
                    Text(text = progress, color = FenbevioColors.ink)
                }
            }

            // A non-blank error shows the message and a retry button. The retry repeats the exact
            // submitAi call used by send, but it is enabled only when neither busy nor
            // preparing.value is set.
            if (error.isNotBlank()) {
                Text(text = error, color = Color(0xFF9F1239))
                OutlinedButton(
                    onClick = {
                        submitAi(
                            busy = busy,
                            slots = slots,
                            draft = draft,
                            onNote = onNote,
                            context = context,
                            remaining = remaining,
                            onAsk = onAsk,
                            preparing = preparing,
                        )
                    },
                    enabled = !busy && !preparing.value,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Tekrar dene")
                }
            }

            // The answer section is composed only when reply is non-null. Copying a label puts it
            // on the clipboard and sets the note to "<label> kopyalandı.". Zooming writes the url
            // and title into zoom. A new search clears every slot index, calls onReset and then
            // blanks the note.
            reply?.let { answer ->
                AiAnswer(
                    reply = answer,
                    passive = passive,
                    onCopy = { label ->
                        copyText(context, label)
                        onNote("$label kopyalandı.")
                    },
                    onOpen = { url -> openLink(context, url) },
                    onZoom = { url, title -> zoom.value = url to title },
                    onNewSearch = {
                        slots.indices.forEach { clearSlot(slots, it) }
                        onReset()
                        onNote("")
                    },
                )
            }
        }
    }
}
