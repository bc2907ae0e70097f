/*
 * Groups a bundle's listed file paths into display categories, each entry carrying a presence flag
 * and, for module files, a description. Each raw path is first normalized: backslashes become
 * slashes, leading slashes are stripped, and dot-prefixed names are joined to the abbreviation. It
 * is then looked up in the presence map and classified. Font and theme folders are matched on the
 * raw path, any other nested path counts as other, and root files are sorted by module suffix.
 * Entries collect in per-category buckets in listing order, and the result holds the non-empty
 * categories in a fixed order alongside the trimmed info HTML.
 */
package ua.fenvovan.mp.domain.module.bundle

import java.util.Locale
import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Builds [BundleContentsDetail] from listing paths and file presence results.
 */
object BundleContentsDetailBuilder {

    /**
     * Database file suffix; it also marks a root file as a candidate module and is stripped before
     * suffix matching.
     */
    private const val DATABASE_EXTENSION = ".sqlite3"

    /**
     * @param abbreviation Bundle abbreviation (prefix for dotted paths).
     * @param infoHtml Bundle info HTML; trimmed before use.
     * @param listingPaths Paths listed for the bundle.
     * @param presenceByListingPath Listing path → whether that file is present.
     * @param moduleDescription Module description resolver.
     */
    fun build(
        abbreviation: String,
        infoHtml: String,
        listingPaths: List<String>,
        presenceByListingPath: Map<String, Boolean>,
        moduleDescription: (base: String, kind: ModuleKind) -> String
    ): BundleContentsDetail {
        // One bucket exists for every enum entry, so the getValue call below cannot miss a key.
        val buckets: Map<BundleContentsCategoryType, MutableList<BundleContentsEntry>> =
            BundleContentsCategoryType.entries.associateWith { mutableListOf<BundleContentsEntry>() }

        for (listingPath in listingPaths) {
            // Blank or slash-only paths normalize to null and are skipped.
            val normalizedPath = normalizeListingPath(abbreviation, listingPath) ?: continue
            // The normalized path is tried first, then the raw path, and a path found in neither
            // counts as absent; e.g. raw ".plan.sqlite3" with abbreviation "KJV" is checked as
            // "KJV.plan.sqlite3", then ".plan.sqlite3".
            val present = presenceByListingPath[normalizedPath]
                ?: presenceByListingPath[listingPath]
                ?: false
            val fileName = normalizedPath.substringAfterLast('/')
            val displayName = BundleExtraFiles.displayNameFromFileName(normalizedPath)
            val category = classify(listingPath, normalizedPath)
            // Module categories get a description from the resolver for the matching ModuleKind,
            // while font and theme entries keep the empty default description.
            val entry = when (category) {
                BundleContentsCategoryType.BIBLE -> BundleContentsEntry(
                    displayName = displayName,
                    description = moduleDescription(displayName, ModuleKind.BIBLE),
                    present = present
                )
                BundleContentsCategoryType.COMMENTARY -> BundleContentsEntry(
                    displayName = displayName,
                    description = moduleDescription(displayName, ModuleKind.COMMENTARY),
                    present = present
                )
                BundleContentsCategoryType.DICTIONARY -> BundleContentsEntry(
                    displayName = displayName,
                    description = moduleDescription(displayName, ModuleKind.DICTIONARY),
                    present = present
                )
                BundleContentsCategoryType.SUBHEADINGS -> BundleContentsEntry(
                    displayName = displayName,
                    description = moduleDescription(displayName, ModuleKind.SUBHEADINGS),
                    present = present
                )
                BundleContentsCategoryType.CROSS_REFERENCES -> BundleContentsEntry(
                    displayName = displayName,
                    description = moduleDescription(displayName, ModuleKind.CROSS_REFERENCES),
                    present = present
                )
                BundleContentsCategoryType.READING_PLAN -> BundleContentsEntry(
                    displayName = displayName,
                    description = moduleDescription(displayName, ModuleKind.READING_PLAN),
                    present = present
                )
                BundleContentsCategoryType.FONT,
                BundleContentsCategoryType.THEME -> BundleContentsEntry(
                    displayName = displayName,
                    present = present
                )
                // Other entries show the normalized path itself rather than the derived display
                // name, so nested files keep their folder in the name.
                BundleContentsCategoryType.OTHER -> BundleContentsEntry(
                    displayName = if (normalizedPath.contains('/')) normalizedPath else fileName,
                    present = present
                )
            }
            buckets.getValue(category).add(entry)
        }

        // Categories appear in this fixed order, and addCategory drops any category whose bucket
        // is empty.
        val categories = buildList {
            addCategory(buckets, BundleContentsCategoryType.BIBLE)
            addCategory(buckets, BundleContentsCategoryType.COMMENTARY)
            addCategory(buckets, BundleContentsCategoryType.DICTIONARY)
            addCategory(buckets, BundleContentsCategoryType.SUBHEADINGS)
            addCategory(buckets, BundleContentsCategoryType.CROSS_REFERENCES)
            addCategory(buckets, BundleContentsCategoryType.READING_PLAN)
            addCategory(buckets, BundleContentsCategoryType.FONT)
            addCategory(buckets, BundleContentsCategoryType.THEME)
            addCategory(buckets, BundleContentsCategoryType.OTHER)
        }

        return BundleContentsDetail(
            infoHtml = infoHtml.trim(),
            categories = categories
        )
    }

    private fun MutableList<BundleContentsCategory>.addCategory(
        buckets: Map<BundleContentsCategoryType, List<BundleContentsEntry>>,
        type: BundleContentsCategoryType
    ) {
        val entries = buckets.getValue(type)
        if (entries.isNotEmpty()) {
            add(BundleContentsCategory(type = type, entries = entries))
        }
    }

    /**
     * Paths starting with a dot are prefixed with the abbreviation.
     */
    private fun normalizeListingPath(abbreviation: String, listingPath: String): String? {
        // Backslashes are unified before trimming, so "\fonts\a.ttf" becomes "fonts/a.ttf".
        val trimmed = listingPath.replace('\\', '/').trim().trimStart('/')
        if (trimmed.isEmpty()) return null
        // The abbreviation is joined with no separator: ".dictionary.sqlite3" with "KJV" gives
        // "KJV.dictionary.sqlite3".
        return if (trimmed.startsWith(".")) {
            "$abbreviation$trimmed"
        } else {
            trimmed
        }
    }

    private fun classify(
        rawListingPath: String,
        normalizedPath: String
    ): BundleContentsCategoryType {
        // Font and theme checks use the raw path, cleaned but not joined to the abbreviation, and
        // match folder prefixes case-sensitively.
        val lowerRaw = rawListingPath.replace('\\', '/').trim().trimStart('/')
        if (isFontRelativePath(lowerRaw)) {
            return BundleContentsCategoryType.FONT
        }
        if (isThemeRelativePath(lowerRaw)) {
            return BundleContentsCategoryType.THEME
        }

        val lower = normalizedPath.replace('\\', '/').trim().trimStart('/')
        // Every remaining nested path is other, so module detection applies only to root-level
        // files.
        if (lower.contains('/')) {
            return BundleContentsCategoryType.OTHER
        }
        val fileName = lower.substringAfterLast('/')
        return zipRootModuleCategory(fileName) ?: BundleContentsCategoryType.OTHER
    }

    /** Classifies a root-level file name by its module suffix. */
    private fun zipRootModuleCategory(fileName: String): BundleContentsCategoryType? {
        val lower = fileName.lowercase(Locale.ROOT)
        // A root file counts as a module candidate only if it is a database file or its base ends
        // in a known module suffix.
        if (!lower.endsWith(DATABASE_EXTENSION) && !looksLikeModuleBaseName(lower)) {
            return null
        }
        // ".zip" or the database extension is stripped, so "kjv.commentaries.sqlite3" leaves
        // "kjv.commentaries", which maps to COMMENTARY.
        val base = lower.removeSuffix(".zip").removeSuffix(DATABASE_EXTENSION)
        return when {
            base.endsWith(".commentaries") -> BundleContentsCategoryType.COMMENTARY
            base.endsWith(".dictionary") -> BundleContentsCategoryType.DICTIONARY
            base.endsWith(".subheadings") -> BundleContentsCategoryType.SUBHEADINGS
            base.endsWith(".crossreferences") -> BundleContentsCategoryType.CROSS_REFERENCES
            base.endsWith(".plan") -> BundleContentsCategoryType.READING_PLAN
            // Devotions and bundle files are routed to other before the Bible fallback, so
            // "x.devotions.sqlite3" is not counted as a Bible.
            base.endsWith(".devotions") -> BundleContentsCategoryType.OTHER
            base.endsWith(".bundle") -> BundleContentsCategoryType.OTHER
            // Any remaining database file or dotless base is a Bible: "kjv.sqlite3" leaves base
            // "kjv" and maps to BIBLE. Anything else returns null, which classify turns into
            // other.
            lower.endsWith(DATABASE_EXTENSION) || !base.contains('.') -> BundleContentsCategoryType.BIBLE
            else -> null
        }
    }

    private fun looksLikeModuleBaseName(lowerFileName: String): Boolean {
        // This uses the same suffix stripping as zipRootModuleCategory, so both judge the same
        // base name.
        val base = lowerFileName.removeSuffix(".zip").removeSuffix(DATABASE_EXTENSION)
        return ModuleFileNameSuffixes.all.any { base.endsWith(it) }
    }

    private fun isFontRelativePath(relativePath: String): Boolean {
        val p = relativePath.replace('\\', '/').trim().trimStart('/')
        // "fonts/a.ttf" and "user/fonts/a.ttf" match, while "Fonts/a.ttf" does not.
        return p.startsWith("user/fonts/") || p.startsWith("fonts/")
    }

    private fun isThemeRelativePath(relativePath: String): Boolean {
        val p = relativePath.replace('\\', '/').trim().trimStart('/')
        // Either folder name, themes or styles, counts as a theme, at the root or under user.
        return p.startsWith("user/themes/") ||
            p.startsWith("user/styles/") ||
            p.startsWith("themes/") ||
            p.startsWith("styles/")
    }
}
