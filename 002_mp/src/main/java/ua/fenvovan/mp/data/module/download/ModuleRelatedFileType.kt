/*
 * Decides whether a stored path belongs to one module, identified by its abbreviation plus a kind
 * suffix. rulesFor builds one matcher per suffix of the kind, and none for bundles.
 * matchesModuleFile checks the installed database name, and for an empty suffix also the
 * versification and numbering YAML. matchesGeneratedFile checks index and cache files keyed by
 * abbreviation plus suffix, inside or outside the module-indexes folder.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

// Matches installed module files and generated index/cache files belonging to one module abbreviation + suffix.
internal data class ModuleRelatedFileType(
    private val abbreviation: String,
    private val moduleSuffix: String,
) {
    /**
     * Only the file name is compared, so a file matches in any directory.
     */
    fun matchesModuleFile(path: String): Boolean {
        val name = path.normalizedPath().substringAfterLast("/")
        if (name == moduleFileName) return true
        if (moduleSuffix.isEmpty()) {
            return name == ModuleStorageSchema.versificationYamlFileName(abbreviation) ||
                name == ModuleStorageSchema.numberingYamlFileName(abbreviation)
        }
        return false
    }

    /**
     * After removing the module-indexes prefix, a path equal to the index key or inside a folder
     * of that name matches regardless of file name; for example, module-indexes/KJV/x matches the
     * key KJV. Any other path is judged by its file name alone.
     */
    fun matchesGeneratedFile(path: String): Boolean {
        var p = path.normalizedPath()
        p = p.removeKnownDirectoryPrefix("module-indexes")
        if (p != indexKey && !p.startsWith("$indexKey/")) {
            val name = p.substringAfterLast("/")
            if (!matchesGeneratedFileName(name)) return false
        }
        return true
    }

    /**
     * With a non-empty suffix, any name beginning with the key and a dot matches; for example, the
     * key KJV.plan matches KJV.plan.foo.
     */
    private fun matchesGeneratedFileName(name: String): Boolean {
        if (name == indexKey) return true
        if (name == "$indexKey.search-cache.SQLite3") return true
        if (name == "$indexKey.structure-cache.SQLite3") return true
        if (!name.startsWith("$indexKey.")) return false
        if (moduleSuffix.isNotEmpty()) return true
        // With an empty suffix, files of other module kinds sharing the abbreviation must not match.
        val suffix = name.removePrefix(indexKey)
        return ModuleFileNameSuffixes.all.none { suffix.startsWith(it) }
    }

    private val moduleFileName: String get() = "$abbreviation$moduleSuffix.SQLite3"
    private val indexKey: String get() = "$abbreviation$moduleSuffix"

    companion object {
        fun rulesFor(kind: ModuleKind, abbreviation: String): List<ModuleRelatedFileType> =
            suffixesFor(kind).map { ModuleRelatedFileType(abbreviation, it) }

        /**
         * Only BIBLE takes its suffix from ModuleFileNameSuffixes; the other kinds use the literal
         * suffixes listed here.
         */
        private fun suffixesFor(kind: ModuleKind): List<String> = when (kind) {
            ModuleKind.BIBLE -> listOf(ModuleFileNameSuffixes.databaseModuleSuffixFor(ModuleKind.BIBLE))
            ModuleKind.SUBHEADINGS -> listOf(".subheadings")
            ModuleKind.CROSS_REFERENCES -> listOf(".crossreferences")
            ModuleKind.COMMENTARY -> listOf(".commentaries")
            ModuleKind.DICTIONARY -> listOf(".dictionary")
            ModuleKind.READING_PLAN -> listOf(".plan")
            ModuleKind.BUNDLE -> emptyList()
            ModuleKind.DEVOTION -> listOf(".devotions")
        }
    }
}
