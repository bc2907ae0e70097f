package ua.fenvovan.mp.domain.module.bundle

import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths
import kotlin.math.abs

/**
 * Минимальный ручной парсер JSON-массива строк под ключом [fieldName].
 * Возвращает `null`, если ключ или скобки не найдены.
 */
internal fun parseJsonStringArray(json: String, fieldName: String): List<String>? {
    val key = "\"$fieldName\""
    // This takes the first occurrence of the quoted key anywhere in the text, even inside a value
    // or a nested object.
    val keyIndex = json.indexOf(key).takeIf { it >= 0 } ?: return null
    val afterKey = json.substring(keyIndex + key.length)
    val bracket = afterKey.indexOf('[').takeIf { it >= 0 } ?: return null
    val arrayBody = afterKey.substring(bracket + 1)
    // Consume up to the first closing bracket outside a quoted string.
    val end = closingBracketIndex(arrayBody).takeIf { it >= 0 } ?: return null
    val inner = arrayBody.substring(0, end)
    // A blank body such as [] or [ ] counts as found, so the result is an empty list, not null.
    if (inner.isBlank()) return emptyList()
    return parseJsonQuotedStrings(inner)
}

private fun closingBracketIndex(source: String): Int {
    var inString = false
    var escaped = false
    source.forEachIndexed { i, ch ->
        when {
            escaped -> escaped = false
            inString && ch == '\\' -> escaped = true
            ch == '"' -> inString = !inString
            !inString && ch == ']' -> return i
        }
    }
    return -1
}

/**
 * Parses `"field": "value"` and returns [value].
 */
internal fun parseJsonStringField(json: String, fieldName: String): String? {
    val key = "\"$fieldName\""
    val keyIndex = json.indexOf(key).takeIf { it >= 0 } ?: return null
    val afterKey = json.substring(keyIndex + key.length)
    val colon = afterKey.indexOf(':').takeIf { it >= 0 } ?: return null
    val afterColon = afterKey.substring(colon + 1).trimStart()
    // Non-string values such as numbers, true or null give null.
    if (!afterColon.startsWith('"')) return null
    return parseJsonQuotedStrings("\"" + afterColon.removePrefix("\"")).firstOrNull()
}

/**
 * Collects every `"string value"` encountered in [source], applying basic
 * JSON string-escape decoding. The scanner tolerates whitespace, commas, and
 * brackets between values but ignores anything outside of a quoted string.
 */
private fun parseJsonQuotedStrings(source: String): List<String> {
    val results = mutableListOf<String>()
    val buffer = StringBuilder()
    var inString = false
    var escaped = false
    var unicode: StringBuilder? = null
    for (ch in source) {
        when {
            unicode != null -> {
                unicode.append(ch)
                if (unicode.length == 4) {
                    val digits = unicode.toString()
                    digits.toIntOrNull(16)?.let { buffer.append(it.toChar()) }
                        ?: buffer.append('u').append(digits)
                    unicode = null
                }
            }
            escaped && ch == 'u' -> {
                unicode = StringBuilder()
                escaped = false
            }
            escaped -> {
                buffer.append(
                    when (ch) {
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        else -> ch
                    },
                )
                escaped = false
            }
            // Text outside quotes is skipped, so unquoted tokens like numbers are silently
            // dropped.
            !inString && ch == '"' -> {
                inString = true
                buffer.clear()
            }
            inString && ch == '\\' -> escaped = true
            inString && ch == '"' -> {
                results.add(buffer.toString())
                inString = false
            }
            inString -> buffer.append(ch)
        }
    }
    // A string still open at the end of the source is discarded.
    return results
}

/** Pure logic for optional bundle extra files (listing, paths, markers). */
object BundleExtraFiles {
    /**
     * A file whose last-modified time differs from the marker's by more than 5 s is treated as
     * changed after unzipping. For example, a marker at 1_000_000 and a file at 1_006_000 differ
     * by 6_000, so the file counts as updated.
     */
    const val MAX_IMAGINABLE_UNZIPPING_DURATION_MS = 5_000L

    /**
     * Delimiter of entries in a raw (non-array) listing string.
     */
    const val LISTING_DELIMITER = "|"

    /**
     * Possible module files; the bundle marker is the first path.
     */
    fun possibleModuleRelativePaths(abbreviation: String): List<String> {
        val abbr = abbreviation.trim()
        // A blank abbreviation yields no paths, rather than names like "modules/.SQLite3".
        if (abbr.isEmpty()) return emptyList()
        // The marker must stay first. markerTimestampMillis takes the first existing snapshot, so
        // with snapshots in this order the marker's time wins when the marker exists.
        return listOf(
            ModuleStorageSchema.bundleMarkerPath(abbr),
            ModuleStorageSchema.moduleDatabasePath(abbr),
            ModuleStorageSchema.commentaryDatabasePath(abbr),
            "modules/$abbr.dictionary.SQLite3",
            ModuleStorageSchema.crossReferencesDatabasePath(abbr),
            ModuleStorageSchema.subheadingsDatabasePath(abbr),
            "modules/$abbr.plan.SQLite3",
            "modules/$abbr.devotions.SQLite3",
            ModuleStorageSchema.versificationYamlPath(abbr),
            ModuleStorageSchema.numberingYamlPath(abbr),
        )
    }

    fun listingPathsFromRaw(listing: String?): List<String> {
        if (listing.isNullOrBlank()) return emptyList()
        // Empty segments are dropped, so "a||b" gives [a, b]. Leading slashes are left here and
        // stripped by later steps.
        return listing.split(LISTING_DELIMITER)
            .map { it.trim().replace('\\', '/') }
            .filter { it.isNotEmpty() }
    }

    /**
     * Parses a bundle marker listing:
     * - JSON `listing` array
     * - otherwise a `|`-delimited JSON `data1` string field
     */
    fun parseBundleMarkerListing(json: String): List<String> {
        // When parseJsonStringArray returns a list, that list is used as is and data1 is never
        // read.
        parseJsonStringArray(json, "listing")?.let { return it }
        val data1 = parseJsonStringField(json, "data1")
        if (data1 != null) return listingPathsFromRaw(data1)
        return emptyList()
    }

    /**
     * Dot-prefixed entries are dropped, which covers hidden files as well as "./x" and "../x".
     */
    fun extraListingPaths(listing: List<String>): List<String> =
        listing
            .map { it.replace('\\', '/').trim().trimStart('/') }
            .filter { it.isNotEmpty() && !it.startsWith(".") }

    /**
     * After normalization, "/foo.txt" counts as a root entry and "user/a.txt" as a subdirectory
     * entry.
     */
    fun isSubdirectoryExtra(listingPath: String): Boolean =
        listingPath.replace('\\', '/').trim().trimStart('/').contains('/')

    fun isZipRootEntry(listingPath: String): Boolean = !isSubdirectoryExtra(listingPath)

    fun installedPathForListingEntry(listingPath: String): String? {
        val normalized = listingPath.replace('\\', '/').trim().trimStart('/')
        if (normalized.isEmpty() || normalized.startsWith(".")) return null
        // Any ".." segment rejects the entry, for example "user/../x".
        if (hasParentSegment(normalized)) return null
        // The theme and word-enhancement checks must come before the "user/" check, otherwise
        // classic files would keep their listing path instead of being redirected.
        if (isClassicThemeListingPath(normalized)) return stylePathForThemeListing(normalized)
        if (isClassicWordEnhancementsListingPath(normalized)) {
            return PronunciationLexiconPaths.primaryLanguageFileForClassicListing(normalized)
        }
        if (normalized.startsWith("user/")) return normalized
        if (normalized.startsWith("modules/")) return normalized
        // A bare file name is installed under modules/.
        if (!normalized.contains('/')) return "modules/$normalized"
        // Nested paths outside user/ and modules/ are not installed.
        return null
    }

    /**
     * All paths that may exist on disk for one listing entry, including the classic listing path itself.
     */
    fun installedPathsForListingEntry(listingPath: String): List<String> {
        val normalized = listingPath.replace('\\', '/').trim().trimStart('/')
        if (normalized.isEmpty() || normalized.startsWith(".")) return emptyList()
        if (hasParentSegment(normalized)) return emptyList()
        // Both paths are returned because either the redirected style file or the original listing
        // file may exist on disk.
        if (isClassicThemeListingPath(normalized)) {
            return listOf(stylePathForThemeListing(normalized), normalized)
        }
        if (isClassicWordEnhancementsListingPath(normalized)) {
            return listOf(
                PronunciationLexiconPaths.primaryLanguageFileForClassicListing(normalized),
                normalized,
            )
        }
        return listOfNotNull(installedPathForListingEntry(normalized))
    }

    /** Listing path for an installed path (root module files are listed without the `modules/` prefix). */
    fun listingPathForInstalledPath(installedPath: String): String {
        val normalized = installedPath.replace('\\', '/').trim().trimStart('/')
        val modulesPrefix = "modules/"
        // Only direct children of modules/ lose the prefix. "modules/a/b" is returned unchanged.
        if (normalized.startsWith(modulesPrefix) &&
            !normalized.removePrefix(modulesPrefix).contains('/')
        ) {
            return normalized.removePrefix(modulesPrefix)
        }
        return normalized
    }

    /** True for classic `user/themes/{name}.theme.json`. */
    fun isClassicThemeListingPath(listingPath: String): Boolean {
        val normalized = listingPath.replace('\\', '/').trim().trimStart('/')
        if (!normalized.startsWith("user/themes/")) return false
        // Only the suffix check ignores case. The "user/themes/" prefix is case-sensitive, and
        // nested folders under it also match.
        return normalized.substringAfterLast('/').endsWith(".theme.json", ignoreCase = true)
    }

    fun stylePathForThemeListing(listingPath: String): String =
        AppearanceStylePaths.stylePath(displayNameFromFileName(listingPath))

    /** Style path a classic theme is installed to, or null for other paths. */
    fun bundleThemeInstallTargetPath(sourcePath: String): String? {
        val normalized = sourcePath.replace('\\', '/').trim().trimStart('/')
        if (!isClassicThemeListingPath(normalized)) return null
        return stylePathForThemeListing(normalized)
    }

    /** True when the listing path's file name is a classic word-enhancements file name. */
    fun isClassicWordEnhancementsListingPath(listingPath: String): Boolean {
        // Only the file name is checked, so a matching name in any directory qualifies.
        val fileName = listingPath
            .replace('\\', '/')
            .substringAfterLast('/')
        return PronunciationLexiconPaths.isClassicFileName(fileName)
    }

    /** Lexicon path a classic word-enhancements file is installed to, or null for other paths. */
    fun bundleWordEnhancementsInstallTargetPath(sourcePath: String): String? {
        val normalized = sourcePath.replace('\\', '/').trim().trimStart('/')
        if (!isClassicWordEnhancementsListingPath(normalized)) return null
        return PronunciationLexiconPaths.primaryLanguageFileForClassicListing(normalized)
    }

    /** Classic set id from the listing path's file name. */
    fun ttsSetIdForListingPath(listingPath: String): String =
        PronunciationLexiconPaths.setIdFromClassicFileName(
            listingPath.replace('\\', '/').substringAfterLast('/'),
        )

    /**
     * Listing paths whose on-disk files were modified more than
     * [MAX_IMAGINABLE_UNZIPPING_DURATION_MS] apart from the module marker.
     *
     * @param markerTimestampMillis Last-modified time of the module `.marker` file.
     * @param extras Snapshots for listing entries; only subdirectory entries are considered.
     */
    fun enumerateUpdatedExtraFiles(
        markerTimestampMillis: Long,
        extras: List<BundleExtraFileSnapshot>,
    ): List<String> =
        extras
            .filter { snapshot ->
                snapshot.exists &&
                    isSubdirectoryExtra(snapshot.listingPath) &&
                    abs(snapshot.lastModifiedMillis - markerTimestampMillis) >
                        // The comparison is strict and uses abs, so a difference of exactly 5_000
                        // ms in either direction still counts as unmodified.
                        MAX_IMAGINABLE_UNZIPPING_DURATION_MS
            }
            .map { it.listingPath }
            .distinct()
            .sorted()

    /** Marker timestamp for "updated extra" detection (first existing possible module file). */
    fun markerTimestampMillis(possibleModuleFiles: List<BundleExtraFileSnapshot>): Long =
        possibleModuleFiles.firstOrNull { it.exists }?.lastModifiedMillis ?: 0L

    /**
     * Whether a zip entry should overwrite an existing file during extract.
     *
     * @param zipEntryRelativePath Path inside the downloaded zip.
     * @param destExists Whether the file existed before extract started.
     * @param relativePathsToIgnore null = extract all; otherwise skip these unless root or new.
     */
    fun shouldExtractZipEntry(
        zipEntryRelativePath: String,
        destExists: Boolean,
        relativePathsToIgnore: Set<String>?,
    ): Boolean {
        // Root entries are always extracted, even when listed in the ignore set. Only existing
        // subdirectory entries can be skipped.
        if (isZipRootEntry(zipEntryRelativePath)) return true
        if (!destExists) return true
        if (relativePathsToIgnore == null) return true
        val normalized = zipEntryRelativePath.replace('\\', '/').trim().trimStart('/')
        // The ignore set may hold either the normalized or the raw form of a path, so both forms
        // are checked.
        return normalized !in relativePathsToIgnore && zipEntryRelativePath !in relativePathsToIgnore
    }

    /**
     * Relative file paths installed for a bundle (module files + extras).
     */
    fun allBundleInstalledPaths(
        abbreviation: String,
        listing: List<String>,
    ): List<String> {
        val fromPossible = possibleModuleRelativePaths(abbreviation)
        val fromListing = extraListingPaths(listing).flatMap { installedPathsForListingEntry(it) }
        // distinct matters because listing expansions can repeat module paths or each other.
        return (fromPossible + fromListing).distinct()
    }

    /**
     * Files to delete when uninstalling, relative to module root.
     *
     * @param allInstalledPaths From [allBundleInstalledPaths].
     * @param relativePathsToKeep Listing or installed paths to keep.
     */
    fun filesToDelete(
        allInstalledPaths: List<String>,
        relativePathsToKeep: Set<String>,
    ): List<String> {
        // An empty keep set deletes every installed path, with duplicates removed.
        if (relativePathsToKeep.isEmpty()) return allInstalledPaths.distinct()
        // Each keep entry is expanded to its installed forms, so keeping a classic theme keeps
        // both its style path and its listing path. Entries that expand to nothing are kept as
        // written, and blank ones are dropped.
        val keepInstalled = relativePathsToKeep
            .flatMap { keep ->
                val expanded = installedPathsForListingEntry(keep)
                expanded.ifEmpty { listOfNotNull(keep.takeIf { it.isNotBlank() }) }
            }
            .toSet() +
            relativePathsToKeep
        return allInstalledPaths.filter { path ->
            val listing = listingPathForInstalledPath(path)
            // The listing form is checked as well, so keeping "X.SQLite3" also protects
            // "modules/X.SQLite3".
            path !in keepInstalled && listing !in relativePathsToKeep
        }
    }

    /**
     * Names of classic themes deleted with [listingPaths], excluding [relativePathsToKeep].
     *
     * @param listingPaths Listing paths being removed from this module.
     */
    fun styleNamesDeletedWithListingPaths(
        listingPaths: Collection<String>,
        relativePathsToKeep: Set<String>,
    ): List<String> =
        listingPaths
            .filter { path ->
                path !in relativePathsToKeep && isClassicThemeListingPath(path)
            }
            .map { displayNameFromFileName(it) }
            .distinct()
            .sorted()

    /**
     * Relative paths to skip during download/update for [choice].
     */
    fun relativePathsToIgnoreForDownloadOrUpdate(
        choice: BundleExtraFilesChoice,
        modifiedExtraPaths: Set<String>,
    ): Set<String>? =
        when (choice) {
            BundleExtraFilesChoice.ALL -> null
            BundleExtraFilesChoice.UNMODIFIED -> modifiedExtraPaths
        }

    /**
     * Relative paths to keep when uninstalling for [choice].
     */
    fun relativePathsToKeepForDelete(
        choice: BundleExtraFilesChoice,
        modifiedExtraPaths: Set<String>,
    ): Set<String> =
        when (choice) {
            BundleExtraFilesChoice.ALL -> emptySet()
            BundleExtraFilesChoice.UNMODIFIED -> modifiedExtraPaths
        }

    /**
     * Extras scheduled for deletion that are still referenced by [usage].
     */
    fun stillUsedExtraFiles(
        extraListingPaths: List<String>,
        relativePathsToKeep: Set<String>,
        usage: BundleExtraFileUsage,
    ): List<String> {
        // Names have no extension, so a theme and a style sharing a base name collapse into one
        // entry.
        val deletingThemeNames = extraListingPaths
            .filter { path ->
                path !in relativePathsToKeep && isThemeOrStyleListingPath(path)
            }
            .map { displayNameFromFileName(it) }
            .toSet()

        return extraListingPaths.filter { path ->
            if (path in relativePathsToKeep) return@filter false
            val fileName = path.substringAfterLast('/')
            val name = displayNameFromFileName(path)
            when {
                isThemeOrStyleListingPath(path) ->
                    usage.isThemeOrStyleStillNeeded(name, deletingThemeNames)
                isFontListingPath(path) ->
                    usage.isFontUsedByRemainingTheme(name, deletingThemeNames)
                // TTS usage is looked up by the full file name, not by the display name.
                isTtsListingPath(path) ->
                    usage.isTtsSetUsed(fileName)
                else -> false
            }
        }
    }

    /** Splits still-used paths into font names, theme/style names and other paths. */
    fun categorizeStillUsed(paths: List<String>): StillUsedFileCategories {
        val fonts = LinkedHashSet<String>()
        val themes = LinkedHashSet<String>()
        val others = LinkedHashSet<String>()
        paths.forEach { path ->
            if (isFontListingPath(path)) {
                fonts.add(displayNameFromFileName(path))
                return@forEach
            }
            if (isThemeOrStyleListingPath(path)) {
                themes.add(displayNameFromFileName(path))
                return@forEach
            }
            others.add(path)
        }
        return StillUsedFileCategories(fonts.sorted(), themes.sorted(), others.sorted())
    }

    fun formattedPathList(paths: Collection<String>): String =
        paths.distinct().sorted().joinToString("\n")

    fun isFontListingPath(listingPath: String): Boolean =
        listingPath.replace('\\', '/').trim().trimStart('/').startsWith("user/fonts/")

    fun isThemeOrStyleListingPath(listingPath: String): Boolean {
        val normalized = listingPath.replace('\\', '/').trim().trimStart('/')
        return normalized.startsWith("user/themes/") || normalized.startsWith("user/styles/")
    }

    fun isTtsListingPath(listingPath: String): Boolean {
        val normalized = listingPath.replace('\\', '/').trim().trimStart('/')
        if (isClassicWordEnhancementsListingPath(normalized)) return true
        val fileName = normalized.substringAfterLast('/').lowercase()
        return fileName.endsWith(".pronunciation.json") ||
            fileName.contains("word-enhancement") ||
            fileName.contains("wordenhancement") ||
            fileName.contains("tts") && (fileName.endsWith(".json") || normalized.startsWith("user/tts/lexicons/"))
    }

    fun displayNameFromFileName(path: String): String {
        val fileName = path.replace('\\', '/').substringAfterLast('/')
        // The name is cut at the first dot, so "Dark.theme.json" gives "Dark". A name that starts
        // with a dot, such as ".x", is returned whole because dot must be > 0.
        val dot = fileName.indexOf('.')
        return if (dot > 0) fileName.substring(0, dot) else fileName
    }

    private fun hasParentSegment(normalizedPath: String): Boolean =
        normalizedPath.split('/').any { it.trim() == ".." }
}
