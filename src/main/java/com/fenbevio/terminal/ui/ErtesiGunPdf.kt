/*
 * Fetches a PDF through yazdirErtesiGun with selectedValue "K" while holding portalMutex. It
 * returns an empty array when splitGen has moved past gen, and throws when the reply is empty or
 * fails isPdfPayload.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.isPdfPayload
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun EtiketViewModel.fetchErtesiGunPdf(login: PortalLogin, gen: Int): ByteArray = portalMutex.withLock {
    val portal = portalClient(login, gen, "Ertesi gün etiketleri alınıyor")
    // A newer split run has started; drop this one.
    if (gen != splitGen) return ByteArray(0)
    // The generation is checked again inside update because splitGen may change after the check
    // above.
    _ui.update { current -> if (gen == splitGen) current.copy(status = "Ertesi gün etiketleri alınıyor") else current }
    val pdf = portal.yazdirErtesiGun(selectedValue = "K", onPrinting = {
        if (gen == splitGen) _ui.update { it.copy(status = "PDF alınıyor") }
    })
    if (pdf.isEmpty() || !isPdfPayload(pdf)) error("PDF gelmedi")
    pdf
}
