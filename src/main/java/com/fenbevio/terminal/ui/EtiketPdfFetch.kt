/*
 * Logs in a fresh portal client, loads the label list onto the portal and downloads the
 * small-label PDF, all inside portalMutex so only one such sequence runs at a time.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.LabelList
import com.fenbevio.terminal.model.PortalLogin
import com.fenbevio.terminal.net.PortalClient
import com.fenbevio.terminal.net.isPdfPayload

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/** Listeyi portala yükleyip küçük etiket PDF'ini alır; iş eskimişse boş dizi döner. */
internal suspend fun EtiketViewModel.fetchPdf(
    login: PortalLogin,
    gen: Int,
    werks: String,
    list: LabelList,
    codes: List<String>,
): ByteArray {
    portalMutex.withLock {
        val client = PortalClient()
        client.login(login)
        // A changed splitGen means a newer job started, so this stale one returns an empty array
        // before claiming portalSlot.
        if (gen != splitGen) return ByteArray(0)
        portalSlot.set(client)
        loadOntoPortal(client, werks, list, codes) { status ->
            if (gen == splitGen) {
                _ui.update { it.copy(status = status) }
            }
        }
        if (gen != splitGen) return ByteArray(0)
        _ui.update {
            if (gen == splitGen) it.copy(status = "PDF alınıyor") else it
        }
        val pdf = client.yazdirKucuk()
        // Empty or non-PDF bytes fail the job with an exception.
        if (pdf.isEmpty() || !isPdfPayload(pdf)) {
            error("PDF boş")
        }
        // A failed share-file write leaves labelPdfFile null without failing the fetch.
        labelPdfFile = runCatching { writeSharePdf(pdf, "etiket-kucuk.pdf") }.getOrNull()
        return pdf
    }
}
