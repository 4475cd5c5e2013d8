// Stand-in for the device's media provider (MediaStore, authority "media"), as far as the app's
// Downloads use it: insert, update, query by a "column=?" selection, delete, and reading and writing a
// row's file. The rows live in memory; each file lies under Robolectric's external storage, at its
// relative path, and is opened through the content resolver's stream suppliers (Robolectric's file
// descriptors would need JDK module flags). Robolectric has no such provider: the tests install it
// (StandInRule).
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MediaDownloads : ContentProvider() {
    private val rows = ConcurrentHashMap<Long, ContentValues>()
    private val ids = AtomicLong()

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaColumns.MIME_TYPE)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        val row = ContentValues(values ?: ContentValues())
        rows[id] = row
        val item = ContentUris.withAppendedId(uri, id)
        val resolver = shadowOf(context!!.contentResolver)
        resolver.registerOutputStreamSupplier(item) { file(row).apply { parentFile?.mkdirs() }.outputStream() }
        resolver.registerInputStreamSupplier(item) { file(row).inputStream() }
        return item
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        file(row).delete()
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.MIME_TYPE)
        val column = selection?.let { Regex("""\s*(\w+)\s*=\s*\?\s*""").matchEntire(it) }?.groupValues?.get(1)
        return MatrixCursor(columns).apply {
            rows.toSortedMap().filter { column == null || it.value.getAsString(column) == selectionArgs?.firstOrNull() }.forEach { (id, row) ->
                addRow(columns.map { if (it == MediaColumns._ID) id else row.get(it) })
            }
        }
    }

    private fun file(row: ContentValues) =
        File(File(Environment.getExternalStorageDirectory(), row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty()), row.getAsString(MediaColumns.DISPLAY_NAME))

    companion object {
        fun install() {
            Robolectric.setupContentProvider(MediaDownloads::class.java, MediaStore.AUTHORITY)
        }
    }
}
