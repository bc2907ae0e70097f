/*
 * Builds relative storage paths for module databases and their companion files. Each *FileName
 * helper joins an abbreviation, a fixed infix and an extension. The matching *Path helper adds the
 * modules/ prefix, except for markup files, which go to user/markup, and user-defined cross
 * references, which go to user/crossreferences. isBibleModuleDatabaseFileName and
 * isExtraRegistryFileName classify names. ModuleScratchFileRules uses isExtraRegistryFileName to
 * exempt registry files from scratch cleanup.
 */
package ua.fenvovan.mp.domain.storage

import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes

/**
 * Tracked FenvoVan `modules/` filenames including `*.dictionary.SQLite3` and known sidecar suffixes.
 * **User-defined** cross references live under [CROSS_REFERENCES_USER_DIRECTORY];
 * see [crossReferencesDatabasePath].
 */
object ModuleStorageSchema {
    const val MODULES_DIRECTORY = "modules"
    const val MODULE_DATABASE_EXTENSION = ".SQLite3"
    const val USER_DIRECTORY = "user"
    const val MARKUP_DIRECTORY = "$USER_DIRECTORY/markup"
    const val MARKUP_DATABASE_SUFFIX = ".markup$MODULE_DATABASE_EXTENSION"
    const val DICTIONARIES_LOOKUP_FILE_NAME = "dictionaries_lookup$MODULE_DATABASE_EXTENSION"
    const val CROSS_REFERENCES_USER_DIRECTORY = "$USER_DIRECTORY/crossreferences"
    const val EXTRA_REGISTRIES_DIRECTORY = "$USER_DIRECTORY/extras"
    const val EXTRA_REGISTRY_FILE_SUFFIX = ".registry.json"
    const val VERSIFICATION_YAML_SUFFIX = ".versification.yaml"
    const val NUMBERING_YAML_SUFFIX = ".numbering.yaml"

    /**
     * Leaves a name that already ends in the exact, case-sensitive .SQLite3 untouched, so KJV and
     * KJV.SQLite3 both become KJV.SQLite3. The other helpers below append without this check.
     */
    fun moduleDatabaseFileName(moduleAbbreviation: String): String =
        if (moduleAbbreviation.endsWith(MODULE_DATABASE_EXTENSION)) {
            moduleAbbreviation
        } else {
            "$moduleAbbreviation$MODULE_DATABASE_EXTENSION"
        }

    fun moduleDatabasePath(moduleAbbreviation: String): String =
        "$MODULES_DIRECTORY/${moduleDatabaseFileName(moduleAbbreviation)}"

    /**
     * Whether [fileName] is treated as a Bible module **database** in `modules/` (not a markup,
     * known-suffix sidecar, placeholder, or conflict `*.SQLite3` file).
     */
    fun isBibleModuleDatabaseFileName(fileName: String): Boolean {
        // Strips both / and \ directory parts, so modules/KJV.SQLite3 and C:\m\KJV.SQLite3 both
        // give KJV.SQLite3.
        val name = fileName.substringAfterLast('/').substringAfterLast('\\')
        // The extension test is case-sensitive, so KJV.sqlite3 is rejected here.
        if (!name.endsWith(MODULE_DATABASE_EXTENSION)) return false
        val base = name.removeSuffix(MODULE_DATABASE_EXTENSION)
        // A bare .SQLite3 leaves a blank base. Leading-dash names are treated as scratch by
        // ModuleScratchFileRules.
        if (base.isBlank() || base.startsWith("-")) return false
        // Example: KJV.markup.SQLite3 has base KJV.markup and is rejected.
        if (base.endsWith(".markup")) return false
        if (name.contains("conflict", ignoreCase = true)) return false
        // Rejects any base that ends in one of the companion suffixes listed in
        // ModuleFileNameSuffixes.all.
        return ModuleFileNameSuffixes.all.none { suffix -> base.endsWith(suffix) }
    }

    fun commentaryDatabaseFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation.commentaries$MODULE_DATABASE_EXTENSION"

    fun commentaryDatabasePath(moduleAbbreviation: String): String =
        "$MODULES_DIRECTORY/${commentaryDatabaseFileName(moduleAbbreviation)}"

    fun dictionaryDatabaseFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation.dictionary$MODULE_DATABASE_EXTENSION"

    fun dictionaryDatabasePath(moduleAbbreviation: String): String =
        "$MODULES_DIRECTORY/${dictionaryDatabaseFileName(moduleAbbreviation)}"

    /**
     * Compares the last path segment without regard to case, so a/X.Registry.JSON counts.
     */
    fun isExtraRegistryFileName(fileName: String): Boolean =
        fileName.substringAfterLast('/').substringAfterLast('\\').endsWith(
            EXTRA_REGISTRY_FILE_SUFFIX,
            ignoreCase = true,
        )

    /**
     * Keeps only the last segment and drops any source folder: a/b/x.registry.json maps to
     * user/extras/x.registry.json.
     */
    fun extraRegistryPath(fileName: String): String =
        "$EXTRA_REGISTRIES_DIRECTORY/${fileName.substringAfterLast('/').substringAfterLast('\\')}"

    fun crossReferencesDatabaseFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation.crossreferences$MODULE_DATABASE_EXTENSION"

    /**
     * Path under [MODULES_DIRECTORY], or under [CROSS_REFERENCES_USER_DIRECTORY] when
     * [userDefined] is true.
     */
    fun crossReferencesDatabasePath(
        moduleAbbreviation: String,
        userDefined: Boolean = false,
    ): String {
        // Example: KJV with userDefined true gives
        // user/crossreferences/KJV.crossreferences.SQLite3.
        val fileName = crossReferencesDatabaseFileName(moduleAbbreviation)
        return if (userDefined) {
            "$CROSS_REFERENCES_USER_DIRECTORY/$fileName"
        } else {
            "$MODULES_DIRECTORY/$fileName"
        }
    }

    fun subheadingsDatabaseFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation.subheadings$MODULE_DATABASE_EXTENSION"

    fun subheadingsDatabasePath(moduleAbbreviation: String): String =
        "$MODULES_DIRECTORY/${subheadingsDatabaseFileName(moduleAbbreviation)}"

    fun markupDatabaseFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation$MARKUP_DATABASE_SUFFIX"

    /**
     * Markup databases sit under user/markup rather than modules/: KJV gives
     * user/markup/KJV.markup.SQLite3.
     */
    fun markupDatabasePath(moduleAbbreviation: String): String =
        "$MARKUP_DIRECTORY/${markupDatabaseFileName(moduleAbbreviation)}"

    fun versificationYamlFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation$VERSIFICATION_YAML_SUFFIX"

    fun versificationYamlPath(moduleAbbreviation: String): String =
        "$MODULES_DIRECTORY/${versificationYamlFileName(moduleAbbreviation)}"

    fun numberingYamlFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation$NUMBERING_YAML_SUFFIX"

    fun numberingYamlPath(moduleAbbreviation: String): String =
        "$MODULES_DIRECTORY/${numberingYamlFileName(moduleAbbreviation)}"

    fun readingPlanDatabaseFileName(moduleAbbreviation: String): String =
        "$moduleAbbreviation.plan$MODULE_DATABASE_EXTENSION"

    fun readingPlanDatabasePath(moduleAbbreviation: String): String =
        "$MODULES_DIRECTORY/${readingPlanDatabaseFileName(moduleAbbreviation)}"

    /**
     * Bundle markers are JSON files, not databases, for example NT.bundle.json under modules/.
     */
    fun bundleMarkerFileName(abbreviation: String): String = "$abbreviation.bundle.json"

    fun bundleMarkerPath(abbreviation: String): String =
        "$MODULES_DIRECTORY/${bundleMarkerFileName(abbreviation)}"
}
