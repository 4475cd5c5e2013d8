/*
 * Turns product data into WhatsApp-ready text and images and sends them. productShareText,
 * reportCaption and the formatting helpers build captions. sharePhotoUrl screens an image address
 * before cachedShareFile or downloadShareImage use it. Both map it to the same cache file name, so
 * a downloaded image can be reused without a request. shareToWhatsApp then sends the caption and
 * any files, trying the WhatsApp apps first.
 */
package com.fenbevio.terminal.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import com.fenbevio.terminal.model.ProductHit
import androidx.core.content.FileProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Shared client with 20-second connect and read timeouts; downloadShareImage uses it unless a
 * caller passes another client.
 */
private val http = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

/** Bekleyen bağlantıları havuzdan at. */
fun resetShareImageConnections() {
    // Only this file's client is affected; a client passed to downloadShareImage keeps its pooled
    // connections.
    http.connectionPool.evictAll()
}

/** WhatsApp görsel açıklaması (caption) için ürün metni. */
fun productShareText(p: ProductHit, weightKg: Double? = null): String {
    val lines = mutableListOf(p.name, "")
    lines += "🏷️ *Kod:* ${p.code}"
    if (p.barcodes.isNotEmpty()) lines += "📦 *Barkod:* ${p.barcodes.joinToString(", ")}"
    if (p.discontinued) lines += "🔴 *Satışa kapalı*"
    else if (p.passive) lines += "🕶️ *Pasif ürün*"

    val normal = money(p.price)
    val promo = money(p.promoPrice)
    // Uses the promo price only when it formats as a valid amount, so a zero or negative promo
    // falls back to the normal price for the total.
    val effective = if (promo != null) p.promoPrice else p.price
    if (promo != null) {
        val line = normal?.let { "🎉 *Promosyon:* $promo  (normal $it)" } ?: "🎉 *Promosyon:* $promo"
        lines += line
        if (!p.promoName.isNullOrBlank()) lines += "🎯 *Kampanya:* ${p.promoName}"
        // Null and blank dates are dropped; a single date prints without a dash.
        val range = listOfNotNull(p.promoStart, p.promoEnd).filter { it.isNotBlank() }
        if (range.isNotEmpty()) lines += "📅 *Tarih:* ${range.joinToString(" – ")}"
    } else if (normal != null) {
        lines += "💰 *Fiyat:* $normal"
    }

    // Tezgâh tartısında miktar/tutar (ağırlıklı ürünler): metinde de paylaşılsın.
    val shareWeight = weightKg ?: p.weightKg
    if (shareWeight != null && shareWeight > 0) {
        lines += "🏋️ *Tartım:* ${formatKg(shareWeight)}"
        // A supplied line total wins. Otherwise the price is multiplied by weight, e.g. 50.0 ×
        // 0.25 = 12.5 → "12,50 TL".
        val total = p.lineTotal ?: effective?.let { it * shareWeight }
        money(total)?.let { lines += "🧾 *Tutar:* $it" }
    }

    if (p.unit.isNotBlank()) lines += "⚖️ *Birim:* ${p.unit}"
    // The disclaimer appears only when at least one price line was written.
    if (normal != null || promo != null) {
        lines += ""
        lines += "⚠️ Fiyatlar güncel olmayabilir, kesin fiyat için kasaya danışın."
    }
    return lines.joinToString("\n")
}

/**
 * Puts the title first, then one store per line; blank names become "Mağaza".
 */
fun reportCaption(title: String, storeNames: List<String>): String = buildString {
    append(title)
    storeNames.forEach {
        append('\n')
        append(it.ifBlank { "Mağaza" })
    }
}

/** Miktarı okunur metne çevir (ör. 5.0 -> "5"). */
fun salesQtyText(qty: Double): String {
    if (qty.isInfinite() || qty.isNaN()) return "0"
    // Rounds to two decimals, e.g. 2.456 → 245.6 → 246 → 2.46, which prints as "2,46". 1.5 prints
    // as "1,50" and is trimmed to "1,5".
    val rounded = (qty * 100).let { kotlin.math.round(it) } / 100
    val whole = rounded.toLong()
    return if (kotlin.math.abs(rounded - whole) < 0.001) whole.toString()
    else String.format(Locale("tr", "TR"), "%.2f", rounded).trimEnd('0').trimEnd(',').trimEnd('.')
}

/**
 * Paylaşılabilir ürün görseli adresi: görsel API yolu ya da https adresi.
 */
fun sharePhotoUrl(url: String?): String? {
    // A null address becomes empty and falls through to null.
    val value = url?.trim().orEmpty()
    return when {
        // Any address containing the image API path is accepted, even without https.
        value.contains("/api/v1/images/") -> value
        value.startsWith("https://") -> value
        else -> null
    }
}

/** Ürün koduna göre görsel adresi. */
fun querySiteImageUrl(code: String?): String? {
    // Keeps only letters, digits, '-', '_' and '.', e.g. " AB 12/3 " → "AB123"; nothing left means
    // no address.
    val safeCode = code?.trim().orEmpty().filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
    if (safeCode.isEmpty()) return null
    return "https://api.retail.example/api/v1/images/" + safeCode
}

/** WhatsApp'a metin + (varsa) görsel ile paylaş. */
fun shareToWhatsApp(context: Context, text: String, image: File?) =
    shareToWhatsApp(context, text, listOfNotNull(image))

/** WhatsApp'a metin + birden çok görsel (albüm) ile paylaş. */
fun shareToWhatsApp(context: Context, text: String, images: List<File>) {
    // Missing and zero-length files are dropped, so the file count decides below between an album,
    // a single image or text only.
    val files = images.filter { it.exists() && it.length() > 0 }
    // Görsel açıklamasını 1024 karakterde kırp.
    val shareText = if (text.length > 1024) text.take(1021) + "..." else text
    val intent: Intent
    if (files.size > 1) {
        val uris = files.map { file ->
            FileProvider.getUriForFile(context, "com.fenbevio.personel.fileprovider", file)
        }
        intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            putExtra(Intent.EXTRA_TEXT, shareText)
            // Every URI goes into the clip data, not just the first, so the read grant covers all
            // images.
            clipData = ClipData.newRawUri("", uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    } else {
        intent = Intent(Intent.ACTION_SEND)
        val file = files.firstOrNull()
        if (file != null) {
            val uri = FileProvider.getUriForFile(context, "com.fenbevio.personel.fileprovider", file)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.putExtra(Intent.EXTRA_TEXT, shareText)  // açıklama olarak gönderilir
            // Intent'e clip ekle → WhatsApp sistemin geçici URI iznini güvenilir şekilde alsın.
            intent.clipData = ClipData.newRawUri("", uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
            // Text-only shares send the full, untrimmed text.
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
    }
    // Needed when the context is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // Önce WhatsApp / WhatsApp Business'a zorlanmış yönlendirme dene.
    val packages = listOf("com.whatsapp", "com.whatsapp.w4b")
    // Tries each package in the listed order; the first that resolves is started and the function
    // returns.
    for (p in packages) {
        val targeted = Intent(intent).setPackage(p)
        if (targeted.resolveActivity(context.packageManager) != null) {
            context.startActivity(targeted)
            return
        }
    }
    // WhatsApp yoksa sistem paylaşım sayfasını göster.
    context.startActivity(Intent.createChooser(intent, "WhatsApp"))
}

/** Daha önce indirilmiş geçerli görseli HTTP çağrısı olmadan döndürür. */
fun cachedShareFile(context: Context, url: String?): File? {
    val photoUrl = sharePhotoUrl(url) ?: return null
    val dir = File(context.cacheDir, "share")
    // Must match the name scheme in downloadShareImage, or cached files are never found.
    val out = File(dir, "urun-${photoUrl.hashCode()}.jpg")
    // The 32-byte minimum matches the smallest size hasImageSignature accepts.
    return out.takeIf { it.isFile && it.length() >= 32L }
}

/**
 * Ürün fotoğrafını önbelleğe indirir.
 * Yanıt görselse dosyayı, başarısızsa null döner.
 */
fun downloadShareImage(context: Context, url: String?, client: OkHttpClient = http): File? {
    val photoUrl = sharePhotoUrl(url) ?: return null
    // Any network or file exception ends as null through getOrNull.
    return runCatching {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val out = File(dir, "urun-${photoUrl.hashCode()}.jpg")
        val request = Request.Builder()
            .url(photoUrl)
            .header("Accept", "image/jpeg,image/png,image/webp,*/*")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code != 200) return null
            val bytes = response.body?.bytes() ?: return null
            if (!hasImageSignature(bytes)) return null
            // Bytes go to a .partial file first and are then renamed over the target. If the
            // rename fails, the bytes are written to the target directly.
            val tmp = File(dir, out.name + ".partial").apply { writeBytes(bytes) }
            if (out.exists()) out.delete()
            if (!tmp.renameTo(out)) { out.writeBytes(bytes); tmp.delete() }
            // The file is returned only when its size equals the downloaded byte count.
            if (out.isFile && out.length() == bytes.size.toLong()) out else return null
        }
    }.getOrNull()
}

/**
 * Rejects anything under 32 bytes. It then compares the leading bytes with fixed values for each
 * named format; WebP also checks byte 8. One match is enough.
 */
private fun hasImageSignature(b: ByteArray): Boolean {
    if (b.size < 32) return false
    val jpeg = b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()
    val png = b[0] == 0x89.toByte() && b[1] == 0x50.toByte()
    val gif = b[0] == 0x47.toByte() && b[1] == 0x49.toByte()
    val webp = b[0] == 0x52.toByte() && b.size > 12 && b[8] == 0x57.toByte()
    return jpeg || png || gif || webp
}

/**
 * Zero, negative, infinite and NaN give null, which callers treat as no price. 1234.5 gives
 * "1.234,50 TL".
 */
fun money(value: Double?): String? = value?.takeIf { it > 0 && !it.isInfinite() && !it.isNaN() }
    ?.let { String.format(Locale("tr", "TR"), "%,.2f TL", it) }

/**
 * Always shows three decimals with a Turkish comma, e.g. 0.25 → "0,250 kg".
 */
fun formatKg(kg: Double): String =
    String.format(Locale("tr", "TR"), "%.3f kg", kg)
