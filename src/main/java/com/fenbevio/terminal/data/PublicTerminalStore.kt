/*
 * Copies a file's bytes into the shared Downloads/terminal folder and returns the display path
 * "Downloads/terminal/<name>". On Android 10 and later it goes through MediaStore.Downloads.
 * Earlier rows of the same name whose relative path contains "terminal" are deleted; then a
 * pending row is inserted, written, unmarked and read back to compare sizes. Older versions write
 * the file directly through a .partial temp file and then ask the media scanner to index it. Empty
 * input throws before either path is taken.
 */
package com.fenbevio.terminal.data

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.util.Locale

class PublicTerminalStore(private val context: Context) {

    fun put(name: String, bytes: ByteArray): String {
        if (bytes.isEmpty()) error("$name boş; Downloads/terminal içine yazılmadı")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) putStore(name, bytes) else putFile(name, bytes)
    }

    private fun putFile(name: String, bytes: ByteArray): String {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "terminal",
        )
        // mkdirs runs only when the folder is missing, and its failure throws.
        if (!dir.exists() && !dir.mkdirs()) error("Downloads/terminal klasörü oluşturulamadı")
        val target = File(dir, name)
        val temp = File(dir, "$name.partial")
        temp.writeBytes(bytes)
        if (target.exists() && !target.delete()) error("$name eski kopyası silinemedi")
        if (!temp.renameTo(target)) {
            target.writeBytes(bytes)
            temp.delete()
        } else {
            temp.delete()
        }
        // The size is checked twice, first by file length and then by reading every byte back.
        if (!target.isFile || target.length() != bytes.size.toLong()) {
            error("$name Downloads/terminal içine yazılamadı")
        }
        if (target.readBytes().size != bytes.size) error("$name doğrulanamadı")
        // The scan is requested with no callback, so the path is returned without waiting for
        // indexing.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(target.absolutePath),
            arrayOf(mime(name)),
            null,
        )
        return "Downloads/terminal/$name"
    }

    private fun putStore(name: String, bytes: ByteArray): String {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Same-name rows under a terminal path are removed first, so the new row doesn't sit
        // beside an older copy.
        deleteSameName(collection, name)
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/terminal/"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime(name))
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // IS_PENDING=1 hides the row from other apps until the bytes are written and the flag
            // is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: error("$name Downloads/terminal içine eklenemedi")
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: error("$name yazılamadı")
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
            val readBack = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("$name geri okunamadı")
            if (readBack.size != bytes.size) error("$name boyutu uyuşmuyor (${readBack.size})")
            return "Downloads/terminal/$name"
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            if (e is IllegalStateException) throw e
            error("$name Downloads/terminal içine yazılamadı")
        }
    }

    private fun deleteSameName(collection: android.net.Uri, name: String) {
        val resolver = context.contentResolver
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
        )
        resolver.query(
            collection,
            projection,
            "${MediaStore.MediaColumns.DISPLAY_NAME}=?",
            arrayOf(name),
            null,
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                // A null path reads as empty. The match ignores case and backslashes and checks
                // for a substring, so any relative path containing "terminal" qualifies.
                val path = cursor.getString(pathColumn).orEmpty().replace('\\', '/').lowercase(Locale.ROOT)
                if ("terminal" in path) {
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(idColumn)), null, null)
                }
            }
        }
    }

    /**
     * Unknown extensions fall back to application/octet-stream.
     */
    private fun mime(name: String): String = when {
        name.endsWith(".xml", true) -> "text/xml"
        name.endsWith(".csv", true) -> "text/csv"
        name.endsWith(".json", true) -> "application/json"
        else -> "application/octet-stream"
    }
}
