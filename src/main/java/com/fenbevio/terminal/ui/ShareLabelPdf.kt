package com.fenbevio.terminal.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a label PDF to the shared cache folder and opens it in a PDF app (to view or print it).
 * Returns null when it opened, else the message to show.
 */
suspend fun shareLabelPdf(context: Context, bytes: ByteArray, name: String): String? {
    val file = withContext(Dispatchers.IO) {
        runCatching { File(File(context.cacheDir, "share").apply { mkdirs() }, name).apply { writeBytes(bytes) } }.getOrNull()
    } ?: return "PDF kaydedilemedi"
    val uri = FileProvider.getUriForFile(context, "com.fenbevio.personel.fileprovider", file)
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        context.startActivity(Intent.createChooser(view, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        null
    } catch (e: ActivityNotFoundException) {
        "PDF açacak uygulama yok"
    }
}
