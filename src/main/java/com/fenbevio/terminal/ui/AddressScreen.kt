/*
 * Shows a searchable, paged list of stores. Each store gets a card with an inline map and two
 * buttons that open driving directions in Google Maps or Apple Maps. AddressScreen collects UI
 * state from AddressViewModel and sends query edits, retries and page requests back to it. For
 * each row it asks the view model for a VerifiedPin. StoreCard turns the store and pin into a map
 * URL, InlineStoreMap hosts that URL in a WebView through a generated iframe page, and the route
 * buttons build external links from the pin coordinates or fall back to the written address.
 */
package com.fenbevio.terminal.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenbevio.terminal.net.AddressStore
import com.fenbevio.terminal.net.VerifiedPin
import java.net.URLEncoder

/**
 * Recomposes whenever the view model's ui flow emits, because collectAsState turns it into Compose
 * state.
 */
@Composable
fun AddressScreen(onBack: () -> Unit, vm: AddressViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    val ctx = LocalContext.current
    TerminalScaffold("Mağaza Adresi Bul", onBack) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(12.dp))
            // Arama alanı
            Column(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp)).background(Color.White)
                .border(1.dp, FenbevioColors.border, RoundedCornerShape(16.dp)).padding(14.dp)) {
                Text("Mağaza kodu veya adı", color = Color(0xFF47604F),
                     fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(7.dp))
                OutlinedTextField(
                    value = ui.query, onValueChange = AddressScreenQueryRef(vm),
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text("Ara") },
                    trailingIcon = { AddressScreenClearButton(vm, ui) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { }),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = FenbevioColors.green,
                        focusedBorderColor = FenbevioColors.green,
                        unfocusedBorderColor = Color(0xFFD4DED7),
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White))
            }
            // The status line is always shown and uses the error color only while ui.failed is
            // true.
            Text(ui.status, color = if (ui.failed) MaterialTheme.colorScheme.error else FenbevioColors.muted,
                 fontSize = 13.sp, modifier = Modifier.padding(horizontal = 2.dp, vertical = 12.dp))

            // The three branches are exclusive in this order: loading hides both the retry button
            // and the list, and failed hides the list even if rows are still present.
            if (ui.loading) Box(Modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FenbevioColors.green) }
            else if (ui.failed) Button(onClick = AddressScreenReloadRef(vm),
                colors = ButtonDefaults.buttonColors(FenbevioColors.green),
                shape = RoundedCornerShape(12.dp)) { Text("Tekrar dene") }
            else LazyColumn(Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 16.dp)) {
                // Keys are code + name, and Compose requires item keys to be unique within the
                // list, so two rows with the same code and name cannot be shown together.
                items(ui.rows, key = { it.code + it.name }) { store ->
                    val pin = vm.pin(store.code)
                    StoreCard(store, pin,
                        onGoogle = AddressScreenDirectionsAction(ctx, store, vm),
                        onApple = AddressScreenAppleAction(ctx, store, vm))
                }
                // The pager row is appended after the rows whenever there is more than one page;
                // the check does not look at the current page.
                if (ui.totalPages > 1) item { AddressScreenPagerRow(vm, ui) }
            }
        }
    }
}

@Composable
private fun StoreCard(store: AddressStore, pin: VerifiedPin?, onGoogle: () -> Unit, onApple: () -> Unit) {
    // A null result means neither an embed URL nor a full coordinate pair exists, and the card
    // then shows the text notice instead of a WebView.
    val embed = mapEmbed(store, pin)
    val shape = RoundedCornerShape(14.dp)

    Column(Modifier.fillMaxWidth()
        .clip(shape).background(Color.White)
        .border(1.dp, FenbevioColors.border, shape)) {
            if (embed != null) {
                InlineStoreMap(embedUrl = embed)
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFCFE0F2)))
            } else {
                Text(
                    "Bu mağaza için doğrulanmış harita konumu yok.",
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFF4F7FB)).padding(horizontal = 14.dp, vertical = 12.dp),
                    color = FenbevioColors.muted, fontSize = 13.sp)
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE2E8F0)))
            }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(store.code, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                     color = Color(0xFF176134),
                     modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFEDF7F0))
                        .padding(horizontal = 8.dp, vertical = 3.dp))
                Text(store.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                     color = FenbevioColors.ink, lineHeight = 22.sp)
                if (store.address.isNotBlank()) Text(store.address, color = FenbevioColors.muted,
                                                  fontSize = 13.sp, lineHeight = 20.sp)
                if (store.region.isNotBlank()) Text(store.region, color = Color(0xFF176134),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFFEDF7F0))
                        .border(1.dp, Color(0xFFCBE3D2), RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp))
                // Yol tarifi kutusu
                Column(Modifier.fillMaxWidth().padding(top = 6.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xFFF8FBF8))
                    .border(1.dp, FenbevioColors.border, RoundedCornerShape(13.dp))
                    .padding(12.dp)) {
                    Text("Yol tarifi", fontSize = 14.sp, fontWeight = FontWeight.Bold,
                         color = Color(0xFF263B30))
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        RouteButton(label = "Google Haritalar",
                            iconUrl = GOOGLE_ICON, wash = Color(0xFFF2F8FF),
                            modifier = Modifier.weight(1f),
                            onClick = onGoogle)
                        RouteButton(label = "Apple Haritalar",
                            iconUrl = APPLE_ICON, wash = Color(0xFFF5F6F8),
                            modifier = Modifier.weight(1f),
                            onClick = onApple)
                    }
                }
            }
        }
}

@Composable
private fun RouteButton(label: String, iconUrl: String, wash: Color, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple follows the rounded shape, and clickable
    // comes before padding so the whole 78 dp tile responds to touch.
    Column(modifier.height(78.dp)
        .clip(RoundedCornerShape(11.dp))
        .background(wash)
        .border(1.dp, Color(0xFFDFE5EB), RoundedCornerShape(11.dp))
        .clickable(onClick = onClick)
        .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center) {
        // The icon is fetched from a remote URL by Coil. With no placeholder set, the 38 dp slot
        // stays empty until the image loads or if it fails.
        AsyncImage(
            model = iconUrl,
            contentDescription = null,
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(6.dp))
        // Both buttons share the row at weight 1f each, so a long label is cut to one line with an
        // ellipsis instead of making the tiles grow.
        Text(text = label, color = FenbevioColors.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold,
             maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun InlineStoreMap(embedUrl: String) {
    // The fixed MAP_HEIGHT gives the WebView a bounded height to match, since a WebView inside a
    // scrolling list has no natural height here.
    Box(Modifier.fillMaxWidth().height(MAP_HEIGHT.dp).background(Color(0xFFEEF6FF)), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Uses the same color as the surrounding Box and the HTML body, so the area
                    // keeps one color before and while the frame loads.
                    setBackgroundColor(0xFFEEF6FF.toInt())
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.loadsImagesAutomatically = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.userAgentString = MAP_USER_AGENT
                    // The map lives in an iframe whose origin differs from MAP_BASE_URL, so
                    // third-party cookies are enabled for this WebView along with cookies in
                    // general.
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    webChromeClient = WebChromeClient()
                    webViewClient = object : WebViewClient() {}
                    // The tag records which URL is loaded. update compares against it, so
                    // recomposition with the same URL does not reload the page.
                    tag = embedUrl
                    loadMapFrame(this, embedUrl)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { web ->
                if (web.tag != embedUrl) {
                    web.tag = embedUrl
                    // A reused WebView receiving a different store's URL reloads here. Without the
                    // tag check, every recomposition would reload the map.
                    loadMapFrame(web, embedUrl)
                }
                web.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            },
            onRelease = {
                it.stopLoading()
                it.destroy()
            }
        )
    }
}

/**
 * htmlEncode escapes quotes, ampersands and angle brackets, so an embed URL containing & or "
 * stays inside the src attribute of the full-size iframe.
 */
private fun mapFrameHtml(embedUrl: String) =
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{margin:0;padding:0;height:100%;width:100%;overflow:hidden;background:#eef6ff}iframe{display:block;width:100%;height:100%;border:0}</style></head><body><iframe src=\"${TextUtils.htmlEncode(embedUrl)}\" width=\"100%\" height=\"100%\" style=\"border:0\"></iframe></body></html>"

private fun loadMapFrame(webView: WebView, embedUrl: String) {
    // Loading the HTML as data with MAP_BASE_URL as its base gives the page that https origin
    // instead of a blank one. The null last argument means no history URL is recorded.
    webView.loadDataWithBaseURL(MAP_BASE_URL, mapFrameHtml(embedUrl), "text/html", "UTF-8", null)
}

/**
 * Priority is a non-blank pin embedUrl first, then coordinates, then null. A blank embedUrl counts
 * as missing.
 */
private fun mapEmbed(store: AddressStore, pin: VerifiedPin?): String? {
    val embed = pin?.embedUrl?.takeIf { it.isNotBlank() }
    if (embed != null) return embed

    // Each coordinate falls back on its own. A pin with lat 41.0 but no lng, on a store with lng
    // 29.0, yields q=41.0,29.0, mixing the two sources.
    val lat = pin?.lat ?: store.lat
    val lng = pin?.lng ?: store.lng
    if (lat != null && lng != null) {
        return "https://maps.google.com/maps?q=$lat,$lng&z=16&output=embed&hl=tr"
    }
    return null
}

/**
 * Blank parts are dropped before joining. For example, address "Cami Sk. 5" with a blank district
 * gives "Cami Sk. 5, Türkiye".
 */
private fun destination(store: AddressStore) =
    listOf(store.address, store.district, "Türkiye").filter { it.isNotBlank() }.joinToString(", ")

/**
 * Needs both coordinates from the pin itself. Unlike mapEmbed, it never falls back to store.lat or
 * store.lng, so directions then use the address text.
 */
private fun point(pin: VerifiedPin?) =
    if (pin?.lat != null && pin.lng != null) "${pin.lat},${pin.lng}" else null

internal fun directionsUrl(store: AddressStore, pin: VerifiedPin?): String {
    val dest = point(pin) ?: destination(store)
    // The place id is added only when it is non-blank, and it is URL-encoded. Otherwise the
    // parameter is omitted entirely.
    val place = pin?.placeId?.takeIf { it.isNotBlank() }?.let { "&destination_place_id=${it.enc()}" }.orEmpty()
    // With pin 41.0, 29.0 the destination becomes 41.0%2C29.0, because enc encodes the comma.
    return "https://www.google.com/maps/dir/?api=1&destination=${dest.enc()}$place&travelmode=driving"
}

internal fun appleUrl(store: AddressStore, pin: VerifiedPin?): String {
    val dest = point(pin) ?: destination(store)
    // Uses the same destination as the Google link. daddr sets the target and dirflg=d asks for
    // driving directions.
    return "https://maps.apple.com/?daddr=${dest.enc()}&dirflg=d"
}

/**
 * URLEncoder form-encodes, so spaces become + and commas become %2C. Both map URLs read that
 * encoding as query parameters.
 */
private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

internal fun openExternal(context: Context, url: String) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK allows starting the viewer from a context that is not an
        // Activity. runCatching catches the exception thrown when no app can handle the URL.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        // Any failure to launch ends in this short toast. The exception itself is not reported
        // anywhere.
        Toast.makeText(context, "Yol tarifi açılamadı.", Toast.LENGTH_SHORT).show()
    }
}

private const val APPLE_ICON = "https://stores.example/assets/maps/apple.jpg"
private const val GOOGLE_ICON = "https://stores.example/assets/maps/google.webp"
private const val MAP_BASE_URL = "https://stores.example/"
/**
 * Read as dp by InlineStoreMap to size both the Box and the WebView inside it.
 */
private const val MAP_HEIGHT = 200
private const val PAGE_SIZE = 20
/**
 * Set on every map WebView in place of the default WebView user agent.
 */
private const val MAP_USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36"
