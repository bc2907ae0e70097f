/*
 * Caches font lookups for the desktop resolver. find walks the directory list in order, building
 * or reusing a recursive stem index per directory, while fontFamilyFor memoises the loaded family
 * per file path. Both public methods are synchronized on the object, so the two maps are only
 * touched under that lock.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.io.extension
import kotlin.io.nameWithoutExtension

/**
 * Maps a font file stem ("Gentium Plus") to the .ttf/.otf file carrying it.
 *
 * Directory scans are cached per directory and re-done when the directory's mtime moves. Lookup
 * tries the exact stem first, then a case-insensitive one.
 */
internal object DesktopFontFileIndex {
    private class DirectoryIndex(
        val modifiedMillis: Long,
        val byStem: Map<String, File>,
        val byLowercaseStem: Map<String, File>,
    )

    /**
     * Keyed by directory path. Entries are replaced when stale and never removed.
     */
    private val directoryIndexes = LinkedHashMap<String, DirectoryIndex>()
    private val fontFamilies = LinkedHashMap<String, FontFamily?>()

    @Synchronized
    fun find(fontName: String): File? {
        val lower = fontName.lowercase(Locale.ROOT)
        for (directory in desktopFontDirectories()) {
            val index = indexFor(directory)
            // Within one directory, an exact stem beats a case-insensitive one. For example,
            // "gentium plus" finds "Gentium Plus.ttf" only through the lowercase map.
            index.byStem[fontName]?.let { return it }
            index.byLowercaseStem[lower]?.let { return it }
        }
        return null
    }

    /** A file that fails to load is tried again on the next call. */
    @Synchronized
    fun fontFamilyFor(file: File): FontFamily? {
        val key = file.path
        // A failed load is stored as null, which getOrPut treats as absent on the next call.
        return fontFamilies.getOrPut(key) { runCatching { FontFamily(Font(file)) }.getOrNull() }
    }

    private fun indexFor(directory: File): DirectoryIndex {
        // A missing directory reports 0 and indexes as empty, and it is rescanned once it appears
        // and its time changes.
        val modified = directory.lastModified()
        directoryIndexes[directory.path]?.let { if (it.modifiedMillis == modified) return it }
        val byStem = LinkedHashMap<String, File>()
        val byLowercaseStem = LinkedHashMap<String, File>()
        collectFontFiles(directory, byStem, byLowercaseStem)
        return DirectoryIndex(modified, byStem, byLowercaseStem).also { directoryIndexes[directory.path] = it }
    }

    private fun collectFontFiles(
        directory: File,
        byStem: MutableMap<String, File>,
        byLowercaseStem: MutableMap<String, File>,
    ) {
        // listFiles gives null for a missing or unreadable directory, leaving the maps unchanged.
        val children = directory.listFiles() ?: return
        for (child in children) {
            if (child.isDirectory) {
                collectFontFiles(child, byStem, byLowercaseStem)
                continue
            }
            val extension = child.extension.lowercase(Locale.ROOT)
            if (extension != "ttf" && extension != "otf") continue
            val stem = child.nameWithoutExtension
            // putIfAbsent keeps the first file seen for a stem. When a .ttf and an .otf or two
            // subfolders share a stem, listing order decides which one wins.
            byStem.putIfAbsent(stem, child)
            byLowercaseStem.putIfAbsent(stem.lowercase(Locale.ROOT), child)
        }
    }
}
