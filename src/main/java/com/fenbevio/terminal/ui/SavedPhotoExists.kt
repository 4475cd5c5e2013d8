/*
 * Decides whether a product photo is available for sharing, first through download or cache of its
 * share URL, then, for /api/v1/images/ URLs, by looking up a rival image and retrying with that.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import com.fenbevio.terminal.model.ReportProduct
import com.fenbevio.terminal.net.RakipImages
import com.fenbevio.terminal.share.cachedShareFile
import com.fenbevio.terminal.share.downloadShareImage
import com.fenbevio.terminal.share.sharePhotoUrl
import okhttp3.OkHttpClient

/**
 * Paylaşımdan önce fotoğraf önbellekte var mı? Yoksa rakip görselini çözerek önbelleğe indir.
 * Önbellekteki ya da doğrudan indirilebilen URL'e yetişince true döner.
 */
internal fun ReportViewModel.savedPhotoExists(product: ReportProduct, client: OkHttpClient): Boolean {
    val url = sharePhotoUrl(product.imageUrl)
    // A successful download skips the cache check; a null url falls through to the later steps.
    if (url?.let { downloadShareImage(getApplication<Application>(), it, client) != null || cachedShareFile(getApplication<Application>(), it) != null } == true) return true
    if (url?.contains("/api/v1/images/") == true) {
        val rakip = RakipImages.lookup(listOf(product.barcode), product.code, client)
        // The rival URL is used only when it is non-blank and differs from the current URL, so the
        // same URL is not tried twice.
        if (!rakip.isNullOrBlank() && rakip != url) {
            // Hands the rival URL to applyRakipUrl under the product code before trying to fetch
            // it.
            applyRakipUrl(product.code, rakip)
            return downloadShareImage(getApplication<Application>(), rakip, client) != null || cachedShareFile(getApplication<Application>(), rakip) != null
        }
    }
    // Last check is the cache alone; a null url gives false.
    return url?.let { cachedShareFile(getApplication<Application>(), it) } != null
}
