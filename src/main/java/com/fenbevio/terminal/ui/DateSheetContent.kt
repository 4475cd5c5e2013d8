/*
 * Renders the body of a date-picking sheet for one pending product: a header with photo, group
 * label, name and code, then the formatted date string, then three number wheels for day, month
 * and year, then cancel and save buttons. The class keeps no state of its own. Every value arrives
 * through the constructor, and each wheel reports a pick only through its callback. The date shown
 * therefore changes only when the caller rebuilds this content with a new Pending and shown text.
 * Wheel choices are computed again from pending's year and month and from today on each
 * composition.
 */
package com.fenbevio.terminal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevio.terminal.net.sktDayChoices
import com.fenbevio.terminal.net.sktMonthChoices
import com.fenbevio.terminal.net.sktYearChoices
import java.time.LocalDate

/**
 * Implements the composable ColumnScope lambda type, so an instance can be passed where sheet
 * content is expected. dayHeight sizes only the day wheel, while sideHeight is shared by the month
 * and year wheels.
 */
internal class DateSheetContent(
    private val shown: String,
    private val pending: SktFiyatViewModel.Pending,
    private val group: String,
    private val groupInk: Color,
    private val today: LocalDate,
    private val dayHeight: Dp,
    private val onDay: (Int) -> Unit,
    private val sideHeight: Dp,
    private val onMonth: (Int) -> Unit,
    private val onYear: (Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSave: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Ürün başlığı, altında tarih, altında tekerlekler ve butonlar
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Başlık: küçük kare fotoğraf + grup, ürün adı ve kod
            Row(verticalAlignment = Alignment.CenterVertically) {
                SquarePhoto(pending.imageUrl, pending.name)
                Spacer(Modifier.width(10.dp))
                // Inside the row, weight(1f) gives this text column whatever width remains after
                // the photo and the 10 dp spacer. Long names then wrap and ellipsize instead of
                // pushing the row wider.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        group,
                        color = groupInk,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank or whitespace-only name falls back to "Ürün". At most two lines are
                    // shown, with an ellipsis past that.
                    Text(
                        pending.name.ifBlank { "Ürün" },
                        color = FenbevioColors.ink,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Text(pending.code, color = FenbevioColors.muted, fontSize = 13.sp)
                }
            }
            // Tarih formatı: ortalı (kendi satırı)
            Text(
                shown,
                modifier = Modifier.fillMaxWidth(),
                color = FenbevioColors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Tekerlekler (Gün/Ay eşit genişlik; Yıl biraz geniş)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Day choices depend on the pending year and month as well as on today, so picking
                // a different month or year changes this list. pending.day is passed as the
                // current value.
                NumberWheel(
                    "Gün", sktDayChoices(pending.year, pending.month, today), pending.day, true,
                    Modifier.weight(1f), dayHeight, onDay,
                )
                // Month choices depend on the pending year and on today, so a change of year can
                // reshape this wheel too.
                NumberWheel(
                    "Ay", sktMonthChoices(pending.year, today), pending.month, true,
                    Modifier.weight(1f), sideHeight, onMonth,
                )
                // Year choices depend only on today. Weights of 1, 1 and 1.2 give this wheel
                // 1.2/3.2, which is 37.5% of the width left after the two 8 dp gaps, while day and
                // month each get 31.25%.
                NumberWheel(
                    "Yıl", sktYearChoices(today), pending.year, false,
                    Modifier.weight(1.2f), sideHeight, onYear,
                )
            }
            // İptal/Kaydet (yan yana): İptal gri, Kaydet yeşil
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel and save each take weight 1, so they split the row evenly. Cancel only
                // calls onDismiss and passes no date back.
                Button(
                    onClick = onDismiss, modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF1F5F9), contentColor = FenbevioColors.ink,
                    ),
                    border = BorderStroke(1.dp, FenbevioColors.border),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                ) { Text("İptal", fontWeight = FontWeight.Bold) }
                // onSave takes no arguments, so the value saved comes from whatever state the
                // caller built up through the wheel callbacks, not from this content.
                Button(
                    onClick = onSave, modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FenbevioColors.green, contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                ) { Text("Kaydet", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
