/*
 * Builds print bytes while holding portalMutex. It reuses a portal client or logs in a new one,
 * clears and refills the manual or verified list, confirms partial matches with the user, then
 * prints for selected. An empty array means the run went stale or the user declined.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.PortalClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun EtiketViewModel.yazdirmaBaytlari(
    gen: Int,
    manuel: Boolean,
    clean: List<String>,
    declined: AtomicBoolean,
    selected: String,
    portal: PortalLogin,
): ByteArray = portalMutex.withLock {
    // The cached client is reused only if etiketReachable passes; otherwise a new client logs in
    // and replaces it in portalSlot.
    val client = portalSlot.get()?.takeIf { it.etiketReachable() } ?: run {
        if (gen == splitGen) _ui.update { it.copy(status = "Giriş yapılıyor") }
        PortalClient().also { c ->
            c.login(portal)
            portalSlot.set(c)
        }
    }
    if (gen != splitGen) return ByteArray(0)
    _ui.update { it.copy(status = "Temizleniyor") }
    if (manuel) {
        client.temizleErtesiManuel()
    } else {
        client.temizleVerified()
    }
    if (gen != splitGen) return ByteArray(0)
    _ui.update { it.copy(status = "Ekleniyor") }
    val load = when {
        manuel -> client.ekleErtesiManuel(clean)
        else -> client.ekleVerified(clean)
    }
    // Throws when nothing matched, using the client's hint if it is not blank and otherwise a
    // message for the chosen list.
    check(load.found > 0) {
        load.hint.ifBlank {
            when {
                manuel -> "Ürün kodları manuel yazdırma listesinde yok"
                else -> "Ürün kodları Etiket Basım listesinde yok"
            }
        }
    }
    if (gen != splitGen) return ByteArray(0)
    // For example, 3 of 5 codes found asks "3 / 5 ürün bulundu"; declining sets declined, so the
    // caller can tell a refusal from a stale run.
    if (load.found < clean.size) {
        val ok = awaitConfirm(
            "Yazdır",
            "${load.found} / ${clean.size} ürün bulundu. Devam edilsin mi?",
            "Devam",
        )
        if (!ok || gen != splitGen) {
            if (!ok) declined.set(true)
            return ByteArray(0)
        }
    }
    _ui.update { it.copy(status = "Yazdırılıyor") }
    when {
        manuel -> client.yazdirErtesiManuel(selected)
        else -> client.yazdir(selected)
    }
}
