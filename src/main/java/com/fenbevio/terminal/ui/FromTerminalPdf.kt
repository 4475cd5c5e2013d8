/*
 * Runs three portal calls in order while holding portalMutex: temizleVerified, then okutulanGetir,
 * then yazdir with "K". After the client is obtained and after each of the first two calls, it
 * returns an empty array once splitGen no longer equals gen, so a superseded run stops before its
 * next portal call.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.isPdfPayload
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun EtiketViewModel.fetchFromTerminalPdf(login: PortalLogin, gen: Int): ByteArray = portalMutex.withLock {
    val portal = portalClient(login, gen, "Temizleniyor")
    // After each step, stop if a newer split run has started.
    if (gen != splitGen) return ByteArray(0)
    _ui.update { current -> if (gen == splitGen) current.copy(status = "Temizleniyor") else current }
    portal.temizleVerified()
    if (gen != splitGen) return ByteArray(0)
    _ui.update { current -> if (gen == splitGen) current.copy(status = "Terminalden getiriliyor") else current }
    portal.okutulanGetir()
    if (gen != splitGen) return ByteArray(0)
    _ui.update { current -> if (gen == splitGen) current.copy(status = "PDF alınıyor") else current }
    val pdf = portal.yazdir(selectedValue = "K")
    // error throws, so an empty or non-PDF reply never reaches the caller.
    if (pdf.isEmpty() || !isPdfPayload(pdf)) error("PDF gelmedi")
    pdf
}
