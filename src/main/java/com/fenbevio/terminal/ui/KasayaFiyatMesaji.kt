/*
 * Fetches price codes through the portal client while holding portalMutex, asks the user to
 * confirm sending them, then transfers them to the register and returns the client's reply. An
 * empty string means the run went stale or the user declined.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.PortalLogin
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun EtiketViewModel.kasayaFiyatMesaji(
    portal: PortalLogin,
    gen: Int,
    declined: AtomicBoolean,
): String = portalMutex.withLock {
    val client = portalClient(portal, gen, "Fiyat kodları alınıyor")
    if (gen != splitGen) return ""
    _ui.update { if (gen != splitGen) it else it.copy(status = "Fiyat kodları alınıyor") }
    val kodlar = client.fiyatKodlari()
    if (gen != splitGen) return ""
    // Throws IllegalStateException with this message when no codes came back, so no prompt is
    // shown.
    check(kodlar.isNotEmpty()) { "Gönderilecek ürün kodu yok" }
    val ok = awaitConfirm("Kasaya Gönder", "${kodlar.size} ürün kasaya gönderilsin mi?", "Gönder")
    if (!ok || gen != splitGen) {
        if (!ok) declined.set(true)
        ""
    } else {
        _ui.update { if (gen != splitGen) it else it.copy(status = "Kasaya gönderiliyor") }
        client.kasayaAktar(kodlar)
    }
}
