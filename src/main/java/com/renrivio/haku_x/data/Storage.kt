package com.renrivio.haku_x.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.renrivio.haku_x.R

/**
 * Persisted access to the user's chosen folders (Storage Access Framework),
 * so access survives process death.
 */
object Storage {

    /** Take a persistable grant on a tree URI the user just approved, read
     *  and, when [write] is set, write. A rejected grant is swallowed here. */
    fun persistPermission(context: Context, uri: Uri, write: Boolean = true) {
        // Only flags carried by the grant the user approved can be persisted; asking for write on
        // a read-only grant throws SecurityException, which is caught below.
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            (if (write) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
        try {
            context.contentResolver.takePersistableUriPermission(uri, flags)
        } catch (_: SecurityException) {
            // The grant could not be persisted; nothing more to do here.
        }
    }

    /** Whether a persisted READ grant exists for exactly [uri]. */
    fun hasReadPermission(context: Context, uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions
            .any { it.uri == uri && it.isReadPermission }

    /**
     * Whether the user may still reach [uri]'s folder: we hold a persisted read
     * grant on exactly that URI AND the folder is still there as a directory.
     */
    fun isFolderReady(context: Context, uri: Uri?): Boolean {
        if (uri == null || !hasReadPermission(context, uri)) return false
        val folder = DocumentFile.fromTreeUri(context, uri) ?: return false
        // The grant alone does not show the folder still exists, so that is checked as well.
        return folder.exists() && folder.isDirectory
    }

    /** Human-readable label for a chosen tree URI (falls back to the raw URI). */
    fun folderLabel(context: Context, uri: Uri): String =
        DocumentFile.fromTreeUri(context, uri)?.name?.takeIf { it.isNotBlank() } ?: uri.toString()

    /**
     * "Storage › folder" reading, derived from the tree URI's document id
     * (`primary:firmware-dir` → "Internal › firmware-dir", `3082-0F3E:Dacapo` →
     * "Removable › Dacapo"). Falls back to [folderLabel] for other ids.
     */
    fun folderPlace(context: Context, uri: Uri): String {
        // A URI that is not a tree URI throws IllegalArgumentException and gets the plain label.
        val id = try {
            DocumentsContract.getTreeDocumentId(uri)
        } catch (_: IllegalArgumentException) {
            return folderLabel(context, uri)
        }
        // Only the external storage provider's `volume:path` ids are parsed; other providers' ids
        // are not.
        if (uri.authority == "com.android.externalstorage.documents" && ':' in id) {
            val volume = id.substringBefore(':')
            val where = context.getString(
                if (volume == "primary")
                    R.string.storage_internal else R.string.storage_removable
            )
            // Everything after the first colon is kept, so `primary:Games/PS2` reads "Internal ›
            // Games/PS2"; an id ending in a colon leaves the folder part empty.
            return "$where › ${id.substringAfter(':')}"
        }
        return folderLabel(context, uri)
    }

    /** Release the read+write grant for a tree URI the user removed; a
     *  failure to release is swallowed. */
    fun releasePermission(context: Context, uri: Uri) {
        try {
            context.contentResolver.releasePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (_: SecurityException) {
            // No such persisted grant.
        }
    }
}
