/*
 * Turns a picture URI into a file path by its kind. A file URI gives its own path. A URI whose
 * path starts with document is split into volume or type and rest. Any other content URI is looked
 * up in its DATA column. getDataColumn runs the content-resolver query for both lookup cases and
 * closes the cursor itself.
 */
package torsaria.com.searchbyimage

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object ActivityResultHelper {

    /**
     * The file path behind a picked or shared picture: a file URI's path, a content URI's
     * MediaStore DATA column, or a document of the external-storage or media provider. Callers use
     * it on API 19 and later only. Returns null when no path is known.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        if ("document" == uri.pathSegments.firstOrNull()) {
            // A document ID such as primary:DCIM/a.jpg splits at the colon into the volume or type
            // before it and the rest after it.
            val split = DocumentsContract.getDocumentId(uri).split(":")
            if (uri.authority == "com.android.externalstorage.documents" && "primary".equals(split[0], ignoreCase = true)) {
                return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            }
            if (uri.authority == "com.android.providers.media.documents" && split[0] == "image") {
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", arrayOf(split[1]))
            }
            // Documents of any other volume or provider, such as 1234-5678:a.jpg, give null here
            // and never reach the plain content lookup below.
            return null
        }
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            return getDataColumn(context, uri, null, null)
        }
        return null
    }

    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // A null cursor and a query with no rows both give null.
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null) ?: return null
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            }
        } finally {
            cursor.close()
        }
        return null
    }
}
