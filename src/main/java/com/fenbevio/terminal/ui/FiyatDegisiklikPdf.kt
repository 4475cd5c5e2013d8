/*
 * Fetches a PDF through yazdirFiyatDegisiklik for the caller's selectedValue while holding
 * portalMutex. A stale gen yields an empty array, and an empty or non-PDF reply throws
 * IllegalStateException.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.isPdfPayload
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun EtiketViewModel.fetchFiyatDegisiklikPdf(login: PortalLogin, gen: Int, selectedValue: String): ByteArray = portalMutex.withLock {
    val portal = portalClient(login, gen, "Fiyat değişiklikleri getiriliyor")
    // A newer split run has started; drop this one.
    if (gen != splitGen) return ByteArray(0)
    _ui.update { current -> if (gen == splitGen) current.copy(status = "Fiyat değişiklikleri getiriliyor") else current }
    // onPrinting changes the status only while this run is still current, so an older run cannot
    // overwrite a newer run's status.
    val pdf = portal.yazdirFiyatDegisiklik(selectedValue = selectedValue, onPrinting = {
        if (gen == splitGen) _ui.update { it.copy(status = "PDF alınıyor") }
    })
    if (pdf.isEmpty() || !isPdfPayload(pdf)) error("PDF gelmedi")
    pdf
}
