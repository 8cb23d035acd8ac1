/*
 * Finds supported disc-image files under one or more document-tree folders and turns them into
 * Game entries sorted by lowercase title. The single-folder scan walks directories with an
 * explicit stack of document ID and relative-path pairs, queries each directory's children through
 * the content resolver, and builds a Game for each supported file. After the walk it drops plain
 * .iso entries shadowed by a .xiso.iso at the same path. The multi-folder scan merges per-folder
 * results and keeps the first Game seen for each document ID.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.util.ArrayDeque
import java.util.Locale

object GameScanner {

    private val gameExts = setOf("iso", "xiso", "cso", "cci")

    /**
     * Rows are read by position below (0 ID, 1 name, 2 MIME, 3 size), so reordering this array
     * breaks those reads.
     */
    private val CHILD_COLUMNS = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE
    )

    /**
     * Matches one (), [] or {} group with no closer inside, so "Halo (USA) [!]" loses both tags.
     */
    private val BRACKETED = Regex("""\([^\)]*\)|\[[^\]]*\]|\{[^\}]*\}""")
    private val SPACES = Regex("""\s+""")

    /** Scans several roots and merges them, removing duplicates by document ID. */
    fun scan(context: Context, folders: List<Uri>): List<Game> {
        val seenUris = HashSet<String>()
        val merged = ArrayList<Game>()
        for (folder in folders) merged.addAll(scan(context, folder))
        val unique = ArrayList<Game>()
        for (game in merged) {
            // HashSet.add returns false for a repeat, so the earlier folder in the list wins a
            // duplicate.
            if (seenUris.add(documentId(game.uri))) unique.add(game)
        }
        return unique.sortedBy { it.title.lowercase() }
    }

    /** Document ID of a file URI (id within its tree), for dedup; falls back to the URI text. */
    private fun documentId(uri: Uri): String {
        return try { DocumentsContract.getDocumentId(uri) }
        catch (_: IllegalArgumentException) { uri.toString() }
    }

    fun scan(context: Context, folder: Uri): List<Game> {
        // Walks the tree depth-first; the "Original ISOs" subfolder is skipped.
        val rootDocId = try {
            // A document URI names a folder inside a tree, so scanning starts there instead of at
            // the tree root.
            if (DocumentsContract.isDocumentUri(context, folder))
                DocumentsContract.getDocumentId(folder)
            else
                DocumentsContract.getTreeDocumentId(folder)
        } catch (_: IllegalArgumentException) { return emptyList() }

        val games = mutableListOf<Game>()
        val stack = ArrayDeque<Pair<String, String>>()
        stack.add(rootDocId to "") // rootDocId -> relative path prefix

        while (stack.isNotEmpty()) {
            // Taking from the end makes the deque a stack, so the walk is depth-first.
            val (docId, prefix) = stack.removeLast()
            try {
                val children = DocumentsContract.buildChildDocumentsUriUsingTree(folder, docId)
                val cursor = context.contentResolver.query(children, CHILD_COLUMNS, null, null, null)
                    ?: continue
                cursor.use { c ->
                    while (c.moveToNext()) {
                        val childId = c.getString(0) ?: continue
                        val name = c.getString(1) ?: continue
                        val mime = c.getString(2)
                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                            if (!name.equals("Original ISOs", ignoreCase = true))
                                stack.add(childId to "$prefix$name/")
                        } else if (!mime.isNullOrEmpty() && isSupported(name)) {
                            val title = toTitle(name)
                            val uri = DocumentsContract.buildDocumentUriUsingTree(folder, childId)
                            // A missing size is recorded as 0.
                            val size = if (c.isNull(3)) 0L else c.getLong(3)
                            games.add(Game(title, uri, "$prefix$name", size, folder))
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        // A .xiso.iso hides the plain .iso with the same base path
        val pathsLc = HashSet<String>()
        for (g in games) pathsLc.add(g.relativePath.lowercase())
        games.removeAll { g ->
            val lc = g.relativePath.lowercase()
            // Comparison is lowercase, so "A/Halo.iso" is removed when "a/halo.XISO.iso" exists.
            lc.endsWith(".iso") && !lc.endsWith(".xiso.iso") &&
                    lc.substringBeforeLast(".iso") + ".xiso.iso" in pathsLc
        }
        games.sortBy { it.title.lowercase() }
        return games
    }

    private fun isSupported(name: String): Boolean {
        val lower = name.lowercase()
        if (lower.endsWith(".xiso.iso")) return true
        // A name with no dot yields an empty extension and is rejected.
        val ext = lower.substringAfterLast('.', "")
        return ext.isNotEmpty() && ext in gameExts
    }

    /** Title from the file name part of a relative path. */
    fun fileTitle(relativePath: String, brackets: Boolean): String =
        toTitle(relativePath.substringAfterLast('/'), brackets)

    private fun toTitle(fileName: String, brackets: Boolean = false): String {
        val lower = fileName.lowercase()
        // dropLast(9) removes exactly ".xiso.iso", so "Halo.xiso.iso" gives "Halo", not
        // "Halo.xiso".
        val base = (if (lower.endsWith(".xiso.iso")) fileName.dropLast(9)
        else if ('.' in fileName) fileName.substringBeforeLast('.') else fileName).trim()
        if (brackets) return base // bracketed tags kept
        val untagged = BRACKETED.replace(base, " ")
        val stripped = SPACES.replace(untagged, " ").trim()
        // A name that is only tags, such as "(USA).iso", would strip to empty, so the
        // untrimmed-of-tags base "(USA)" is returned.
        return stripped.ifEmpty { base }
    }
}
