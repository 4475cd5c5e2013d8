package com.fenbevio.terminal.net

import android.content.Context
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.ProductHit

/**
 * Çevrimiçi fiyat sorgusu. Ayarlarda açıksa ürün satırına canlı fiyat uygular.
 *
 * Mağaza girişi aynı kullanıcı için önbellekte tutulur.
 */
class LiveQuery(context: Context) {

    private val settings = SettingsRepository(context)
    private val sap = SapClient()

    private var login: SapClient.StoreLogin? = null
    private var loginUser: String = ""

    /** Tek ürüne canlı fiyat uygular. Açık değil / başarısız ise hit aynen döner. */
    suspend fun priced(hit: ProductHit, scanned: String? = null): LivePriced {
        val cfg = settings.current()
        if (!cfg.liveQuery)
            return LivePriced(hit, false, false, null)
        val portal = cfg.portal
        if (portal.magazaKodu.isBlank() || portal.sifre.isBlank())
            return LivePriced(hit, true, false, "Ayarlardan portal kullanıcı ve şifresini kaydedin.")
        // A scanned code takes precedence, then the first barcode, then the product code.
        val ean = liveEan(scanned ?: hit.barcodes.firstOrNull() ?: hit.code)
        // Any login or lookup failure becomes an unpriced result carrying its message; the return
        // inside getOrElse leaves priced itself.
        val order = runCatching { fetch(portal.magazaKodu, portal.sifre, ean) }.getOrElse { e ->
            return LivePriced(hit, true, false, e.message ?: "Canlı fiyat alınamadı")
        }
        if (order == null || order.price == null) return LivePriced(hit, true, false, "Canlı fiyat bulunamadı")
        return LivePriced(
            hit.copy(price = order.price, unit = if (hit.unit.isBlank()) order.unit else hit.unit),
            true, true, null
        )
    }

    /** Sorgu EAN ise gelen sonuçlara canlı fiyatı yazar; aksi halde sonuçları olduğu gibi döner. */
    suspend fun apply(hits: List<ProductHit>, query: String): LiveBatch {
        val cfg = settings.current()
        if (!cfg.liveQuery) return LiveBatch(hits, "")
        val portal = cfg.portal
        if (portal.magazaKodu.isBlank() || portal.sifre.isBlank()) return LiveBatch(hits, "Canlı sorgu için ayarlardan portal girişi kaydedin.")

        val ean = liveEan(query.trim())
        // Queries shorter than two characters or with any non-digit are not treated as barcodes,
        // so hits come back unchanged with no message.
        if (ean.length < 2 || !ean.all { it.isDigit() }) return LiveBatch(hits, "")

        val order = runCatching { fetch(portal.magazaKodu, portal.sifre, ean) }.getOrElse { e ->
            return LiveBatch(hits, e.message ?: "Canlı fiyat alınamadı")
        }
        if (order == null || order.price == null) return LiveBatch(hits, "Canlı fiyat bulunamadı")
        // With no local hits, the live item itself becomes the only row.
        if (hits.isEmpty()) return LiveBatch(listOf(order.asHit()), "Canlı fiyat")

        // Canlı fiyatı barkodu veya kodu eşleşen satırlara uygula; tek sonuç varsa doğrudan ona.
        val priced = hits.map { hit ->
            val same = hit.barcodes.any { b -> b.filter { it.isDigit() } == order.ean.filter { it.isDigit() } } ||
                hit.code.trimStart('0') == order.code.trimStart('0')
            // A single hit is priced even when nothing matches.
            if (same || hits.size == 1)
                hit.copy(price = order.price, unit = if (hit.unit.isBlank()) order.unit else hit.unit)
            else hit
        }
        return LiveBatch(priced, "Canlı fiyat")
    }

    private fun fetch(user: String, password: String, ean: String): LiveOrder? {
        if (ean.isBlank()) return null
        // Mağaza girişi: aynı kullanıcı için önceki oturum yeniden kullanılır.
        val store = login?.takeIf { loginUser == user }
            ?: sap.loginStore(user, password).also { login = it; loginUser = user }
        // A blank werks falls back to the user name.
        return sap.liveItem(store.werks.takeIf { it.isNotBlank() } ?: user, password, store.bzirk, ean, "")
    }
}
