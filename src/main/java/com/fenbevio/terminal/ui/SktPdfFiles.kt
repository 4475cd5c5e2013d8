package com.fenbevio.terminal.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.fenbevio.terminal.data.PublicTerminalStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the SKT PDF to Downloads/terminal; false when it could not be written. */
fun saveSktPdfDownloads(context: Context, bytes: ByteArray, name: String): Boolean =
    runCatching { PublicTerminalStore(context).put(name, bytes) }.isSuccess

/**
 * Writes a PDF to the shared cache folder and hands it to an e-mail app as an attachment.
 * Returns null when the app opened, else the message to show.
 */
suspend fun mailLabelPdf(context: Context, bytes: ByteArray, name: String, subject: String): String? {
    val file = withContext(Dispatchers.IO) {
        runCatching { File(File(context.cacheDir, "share").apply { mkdirs() }, name).apply { writeBytes(bytes) } }.getOrNull()
    } ?: return "PDF kaydedilemedi"
    val uri = FileProvider.getUriForFile(context, "com.fenbevio.personel.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, subject)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        context.startActivity(Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        null
    } catch (e: ActivityNotFoundException) {
        "E-posta uygulaması yok"
    }
}
