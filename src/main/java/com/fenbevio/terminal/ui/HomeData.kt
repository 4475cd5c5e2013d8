/*
 * Builds the app's home screen and its data-update screen with Jetpack Compose. Each menu row, the
 * banner's settings button and the footer button call back to the caller, so navigation happens
 * outside this file. The only state kept here is a flag that shows a barcode dialog and sends the
 * scanned code to the product-scan callback. DataScreen gets its display state from DataViewModel
 * and lists each file's age and size. Its download path may first ask for storage permission, and
 * the answer comes back through a launcher callback.
 */
package com.fenbevio.terminal.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.fenbevio.terminal.BuildConfig
import com.fenbevio.terminal.R
import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.FileStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Each menu row, the settings icon and the footer button only forward to a caller-supplied lambda.
 * onSettings defaults to a no-op, so the gear button does nothing if the caller leaves it out.
 */
@Composable
fun HomeScreen(
    onProduct: () -> Unit,
    onProductScan: (String) -> Unit,
    onAddress: () -> Unit,
    onArif: () -> Unit,
    onPromos: () -> Unit,
    onReport: () -> Unit,
    onEtiket: () -> Unit,
    onEtiketAyirici: () -> Unit,
    onSkt: () -> Unit,
    onData: () -> Unit,
    onSettings: () -> Unit = {}
) {
    // The flag is held with remember, not rememberSaveable, so an open scan dialog does not
    // survive a configuration change.
    var scanning by remember { mutableStateOf(false) }
    // The dialog is composed only while the flag is true. Both exits clear the flag, and a scan
    // clears it before forwarding the barcode, so the dialog is gone on the next recomposition.
    if (scanning) {
        BarcodeScanDialog(
            onClose = { scanning = false },
            onScanned = { barcode ->
                scanning = false
                onProductScan(barcode)
            }
        )
    }

    // The column has three parts: the banner at its natural height, the menu taking the leftover
    // height, and the footer at the bottom.
    Scaffold(containerColor = FenbevioColors.bg) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.fillMaxWidth().background(Color.White)) {
                val banner = painterResource(R.drawable.home_banner)
                // A painter with no intrinsic size reports Size.Unspecified, whose dimensions are
                // NaN. Comparisons with NaN are false, so the check below then takes the fallback
                // ratio.
                val bannerSize = banner.intrinsicSize
                // Görselin boyutu bilinmiyorsa varsayılan oran kullanılır.
                val bannerRatio = if (bannerSize.width > 0f && bannerSize.height > 0f) bannerSize.width / bannerSize.height else 2.9008498f
                // With fillMaxWidth, aspectRatio sets height to width divided by the ratio. For
                // example, a 1200x400 image gives 3.0, so a 360dp-wide screen gets a 120dp banner.
                // Fit keeps the whole image visible.
                Image(
                    painter = banner,
                    contentDescription = "Terminal",
                    modifier = Modifier.fillMaxWidth().aspectRatio(bannerRatio),
                    contentScale = ContentScale.Fit
                )
                // The button is declared after the Image in the same Box, so it draws on top in
                // the top-end corner. clip comes before background so the white fill is circular.
                IconButton(
                    onClick = onSettings,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(40.dp).clip(CircleShape).background(Color.White)
                ) {
                    Icon(Icons.Filled.Settings, contentDescription = "Ayarlar")
                }
            }

            // weight(1f) limits this column to the height left after the banner and footer, and
            // verticalScroll lets the eight rows scroll inside it. Without both, a long list would
            // push the footer off screen.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Spacer(Modifier.height(16.dp))

                // This is the only row given onScan, so only it shows the scan button. Tapping the
                // row calls onProduct, while the button only sets the flag that opens the dialog.
                MenuButton(
                    "Ürün Sorgu",
                    Icons.Filled.Search,
                    Color(0xFF1D4ED8),
                    Color(0xFFDBEAFE),
                    onProduct,
                    onScan = { scanning = true }
                )
                MenuButton(
                    "Promosyonlar",
                    Icons.Filled.Campaign,
                    Color(0xFFDB2777),
                    Color(0xFFFCE7F3),
                    onPromos
                )
                MenuButton(
                    "Etiket Listesi",
                    Icons.Filled.LocalOffer,
                    FenbevioColors.green,
                    FenbevioColors.greenWash,
                    onEtiket
                )
                MenuButton(
                    "Etiket Ayırıcı",
                    Icons.Filled.ContentCut,
                    Color(0xFF2563EB),
                    Color(0xFFDBEAFE),
                    onEtiketAyirici
                )
                MenuButton(
                    "SKT Listesi",
                    Icons.Filled.Event,
                    Color(0xFFB45309),
                    Color(0xFFFEF3C7),
                    onSkt
                )
                MenuButton(
                    "Mağaza Raporu",
                    Icons.Filled.Store,
                    FenbevioColors.orange,
                    FenbevioColors.orangeWash,
                    onReport
                )
                MenuButton(
                    "Mağaza Adresi Bul",
                    Icons.Filled.Place,
                    Color(0xFF0284C7),
                    Color(0xFFE0F2FE),
                    onAddress
                )
                MenuButton(
                    "Arif AI",
                    Icons.Filled.School,
                    Color(0xFFC2410C),
                    Color(0xFFFFF4EB),
                    onArif
                )
                Spacer(Modifier.height(8.dp))
            }

            // The footer sits outside the scrolling column, so the update button and version text
            // stay visible however far the menu is scrolled.
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = onData, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Text("Verileri Güncelle", color = FenbevioColors.green, fontWeight = FontWeight.SemiBold)
                }
                Text("Sürüm ${BuildConfig.VERSION_NAME}", color = FenbevioColors.muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Each home-screen row is a card whose whole surface runs onClick. The optional trailing button is
 * a separate clickable child, so its taps run onScan instead of the row's onClick.
 */
@Composable
fun MenuButton(text: String, icon: ImageVector, tint: Color, wash: Color, onClick: () -> Unit, onScan: (() -> Unit)? = null) {
    // The modifiers apply in order. clip before background and clickable keeps the fill and ripple
    // inside the rounded shape, and padding after clickable keeps the padded edges tappable.
    Row(
        Modifier.fillMaxWidth().height(76.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, FenbevioColors.border, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(wash), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(26.dp), tint = tint)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the title take only the space left by the icon and any scan button. A
        // long title is cut to one line with an ellipsis instead of pushing the button out.
        Text(text, Modifier.weight(1f), color = FenbevioColors.ink, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        if (onScan != null) {
            Spacer(Modifier.width(8.dp))
            Button(onClick = onScan, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(horizontal = 10.dp), colors = ButtonDefaults.buttonColors(containerColor = FenbevioColors.scanBg, contentColor = FenbevioColors.scanInk), border = BorderStroke(1.dp, FenbevioColors.scanBorder)) {
                Icon(Icons.Filled.CropFree, "Ürün okut", Modifier.size(26.dp))
            }
        }
    }
}

/**
 * viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so ui state is kept
 * across recompositions. collectAsState recomposes this screen on each new ui value.
 */
@Composable
fun DataScreen(onBack: () -> Unit, onSettings: () -> Unit, vm: DataViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // Launchers must be registered during composition, so this one is created here and handed to
    // startDownload. Its result either starts the download or reports the denial to the view
    // model.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.download() else vm.storageDenied()
    }
    TerminalScaffold("Verileri Güncelle", onBack) { paddingValues ->
        Column(Modifier.fillMaxSize().padding(paddingValues).padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                ui.status,
                color = when { ui.statusOk -> FenbevioColors.greenDeep; ui.statusBad -> MaterialTheme.colorScheme.error; else -> FenbevioColors.ink },
                style = MaterialTheme.typography.bodyLarge
            )
            if (ui.statusOk && ui.savedFolder != null) Text("Dosya yöneticisinde: ${ui.savedFolder}", color = FenbevioColors.greenDeep, fontWeight = FontWeight.SemiBold)
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, FenbevioColors.border, RoundedCornerShape(16.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ui.files.forEach { file ->
                    val age = if (file.present) formatTime(file.modifiedAt) else "yok"
                    // Integer division rounds down: 250000 bytes shows 244 KB, and anything under
                    // 1024 bytes shows 0 KB.
                    val size = if (file.present) " · ${file.bytes / 1024} KB" else ""
                    Text("${file.name} — ${file.note} · $age$size", color = FenbevioColors.ink)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Storage permission is checked only on Android 9 (API 28) and below. On newer
            // versions the download starts without asking. Both buttons are disabled while ui.busy
            // is true, so a second download or upload can't be started from this screen until the
            // current one finishes.
            BigButton(if (ui.busy) "Çalışıyor…" else "İndir", onClick = DataScreenStartDownloadAction(context, storagePermission, vm), enabled = !ui.busy)
            OrangeButton("Yükle", onClick = DataScreenUploadAction(vm), enabled = !ui.busy)
            // MenuButton is passed no onScan here, so this row has no scan button.
            MenuButton("Ayarlar", Icons.Filled.Settings, FenbevioColors.green, FenbevioColors.greenWash, onSettings)
            Text("Yükle yalnız bu düğmeye basınca sunucuya gönderir.", color = FenbevioColors.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * When permission must be requested, this returns without downloading. The download then starts
 * only from DataScreen's launcher callback if the user grants it. In every other case
 * vm.download() runs at once.
 */
internal fun startDownload(context: Context, storagePermission: ManagedActivityResultLauncher<String, Boolean>, vm: DataViewModel) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else vm.download()
}

/**
 * Uses the portal store code if it has any non-whitespace text, otherwise the encore store code.
 * For example, a portal value of "  " and an encore value of " 1234 " give "1234". Both values are
 * trimmed, and the result may still be blank.
 */
fun dataCode(settings: AppSettings): String = settings.portal.magazaKodu.trim().ifBlank { settings.encore.storeCode.trim() }

/**
 * Always formats in the Istanbul zone with Turkish month abbreviations, whatever the device's zone
 * or locale. HH is a 24-hour clock, and a new formatter is built on each call.
 */
private fun formatTime(ms: Long): String =
    DateTimeFormatter.ofPattern("d MMM HH:mm", Locale("tr", "TR"))
        .format(Instant.ofEpochMilli(ms).atZone(ZoneId.of("Europe/Istanbul")))
