package ua.fenvovan.mp.domain.module

/**
 * Module file-name suffixes used to classify module files by kind.
 */
object ModuleFileNameSuffixes {
    /** Dictionary module database file suffix, for example `kjv.dictionary.sqlite3`. */
    const val DICTIONARY = ".dictionary"

    /** Subheadings module database file suffix, for example `kjv.subheadings.sqlite3`. */
    const val SUBHEADINGS = ".subheadings"

    /** Cross-references module database file suffix, for example `kjv.crossreferences.sqlite3`. */
    const val CROSS_REFERENCES = ".crossreferences"

    /** Commentary module database file suffix, for example `kjv.commentaries.sqlite3`. */
    const val COMMENTARY = ".commentaries"

    /** Reading-plan module database file suffix, for example `my.plan.sqlite3`. */
    const val READING_PLAN = ".plan"

    /** Daily devotional module database file suffix, for example `daily.devotions.sqlite3`. */
    const val DEVOTIONS = ".devotions"

    /** Bundle suffix used in module base names, for example `01kjv.bundle.sqlite3`. */
    const val BUNDLE = ".bundle"

    /** Bundle JSON marker suffix, for example `llt4.bundle.json`. */
    const val BUNDLE_JSON = ".bundle.json"

    /** All non-Bible module-family suffixes, including the bundle suffix. */
    val all: List<String> = listOf(
        DICTIONARY,
        SUBHEADINGS,
        CROSS_REFERENCES,
        COMMENTARY,
        READING_PLAN,
        DEVOTIONS,
        BUNDLE,
    )

    /**
     * Database module file suffix per kind; Bible modules have no suffix.
     */
    val databaseModuleSuffixByKind: Map<ModuleKind, String> = mapOf(
        ModuleKind.BIBLE to "",
        ModuleKind.DICTIONARY to DICTIONARY,
        ModuleKind.SUBHEADINGS to SUBHEADINGS,
        ModuleKind.CROSS_REFERENCES to CROSS_REFERENCES,
        ModuleKind.COMMENTARY to COMMENTARY,
        ModuleKind.READING_PLAN to READING_PLAN,
        ModuleKind.DEVOTION to DEVOTIONS,
    )

    /**
     * BUNDLE is unmapped and gets "", the same as BIBLE.
     */
    fun databaseModuleSuffixFor(kind: ModuleKind): String =
        databaseModuleSuffixByKind[kind].orEmpty()

    /**
     * "" maps to BIBLE. BUNDLE's suffix maps to null because BUNDLE is not in the map.
     */
    fun databaseModuleKindForSuffix(suffix: String): ModuleKind? =
        databaseModuleSuffixByKind.entries.firstOrNull { it.value == suffix }?.key

    /**
     * Infers module kind from a registry `baseName` or on-disk file stem; the longest matching
     * suffix wins. Returns null when no non-empty suffix matches.
     */
    fun inferKindFromBaseName(baseName: String): ModuleKind? {
        val lower = baseName.lowercase()
        // BUNDLE is absent from the suffix map, so it needs its own check.
        if (lower.endsWith(BUNDLE)) return ModuleKind.BUNDLE
        // Longest suffix first, so the result does not depend on map order when one suffix ends
        // another. BIBLE's empty suffix is excluded because it matches every name, so a plain
        // "kjv" yields null, not BIBLE.
        return databaseModuleSuffixByKind.entries
            .filter { it.value.isNotEmpty() }
            .sortedByDescending { it.value.length }
            .firstOrNull { lower.endsWith(it.value) }
            ?.key
    }

    /** True for devotional module file names, for example `daily.devotions.zip`. */
    fun isDevotionModuleFileName(path: String): Boolean {
        // Backslashes are normalized so Windows paths work, and only the file name is tested.
        val lower = path.replace('\\', '/').substringAfterLast('/').lowercase()
        // Each extension is stripped at most once, ".zip" before ".sqlite3". So
        // "x.devotions.sqlite3.zip" matches.
        val nameWithoutArchive = lower.removeSuffix(".zip").removeSuffix(".sqlite3")
        return nameWithoutArchive.endsWith(DEVOTIONS)
    }

    /** True when the filename ends with the bundle marker extension, e.g. `llt4.bundle.json`. */
    fun isBundleMarkerFileName(path: String): Boolean {
        val fileName = path.replace('\\', '/').substringAfterLast('/').lowercase()
        return fileName.endsWith(BUNDLE_JSON)
    }
}
