package com.fenbevio.terminal.net

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** ISO tarih → "04.10 12:00" (TR saati). Parse hatasında boş döner. */
private fun formatAiReset(iso: String): String {
    // Istanbul is UTC+3 all year, so a 09:00Z instant prints as 12:00.
    return try {
        val zdt = Instant.parse(iso).atZone(ZoneId.of("Europe/Istanbul"))
        DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale("tr", "TR")).format(zdt)
    } catch (e: Throwable) {
        ""
    }
}
