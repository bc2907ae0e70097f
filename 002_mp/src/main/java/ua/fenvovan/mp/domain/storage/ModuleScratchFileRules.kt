/*
 * Decides which files under mirrored module folders count as scratch, cache or conflict leftovers.
 * matchesFileName classifies a bare name. matchesRelativePath applies folder-prefix rules and a
 * registry exemption first, then falls back to matchesFileName. shouldDeleteFromDurableModules
 * narrows a name match by keeping -shm, -wal and -journal sidecars whose parent database is among
 * the siblings. All checks are stateless and ignore case.
 */
package ua.fenvovan.mp.domain.storage

/**
 * Canonical rules for scratch, conflict, and cache files under mirrored FenvoVan module folders.
 */
object ModuleScratchFileRules {
    /**
     * Every one of these five names is also accepted by matchesFileName; -modules_cache.json is
     * caught by its leading dash.
     */
    internal val knownDurableModuleLeftoverFileNames = listOf(
        "dictionaries_lookup.SQLite3",
        "ReferenceData.SQLite3",
        "-modules_cache.json",
        "notes_with_referenced_verses.txt",
        "auto_update_log.txt",
    )

    /**
     * Returns true for general scratch, cache, or sync-conflict files under mirrored module paths.
     *
     * Covered patterns include:
     * - sidecars such as `*.cache.*`, `dictionaries_lookup.SQLite3`, `ReferenceData.SQLite3`,
     *   `auto_update_log.txt`, and `*registry*.json`;
     * - `.ttxfolder`, `.style.bin`, a leading `-`, and names containing `conflict`;
     * - generic scratch patterns such as `.tmp`, `.search`, `.new*`, `-shm`, `-wal`,
     *   `-journal`, `*.log`, plus SQLite sidecars like `*.structure-cache.SQLite3` and
     *   `*.search-cache.SQLite3`.
     */
    fun matchesFileName(fileName: String): Boolean {
        // Blank names and the . and .. entries are never scratch, so a directory walk cannot flag
        // its own or its parent folder.
        if (fileName.isBlank() || fileName == "." || fileName == "..") return false
        val normalized = fileName.lowercase()
        if (
            fileName.startsWith("-") ||
            normalized.contains(".cache.")
        ) {
            return true
        }
        // This is a suffix test, so a prefixed name like x_dictionaries_lookup.sqlite3 also
        // matches, while the next two names must match exactly.
        if (normalized.endsWith("dictionaries_lookup.SQLite3".lowercase())) return true
        if (normalized == "referencedata.sqlite3") return true
        if (normalized == "auto_update_log.txt") return true
        if (normalized.contains("registry") && normalized.endsWith(".json")) return true

        // Mixes suffix and substring tests: .new and conflict match anywhere in the name, so
        // foo.new.SQLite3 and conflict copies are both caught.
        return normalized.endsWith(".search") ||
            normalized.endsWith(".tmp") ||
            normalized.contains(".new") ||
            normalized.endsWith("-shm") ||
            normalized.endsWith("-wal") ||
            normalized.endsWith("-journal") ||
            normalized.endsWith(".ttxfolder") ||
            normalized.endsWith(".log") ||
            normalized.contains("conflict") ||
            normalized.endsWith(".structure-cache.SQLite3".lowercase()) ||
            normalized.endsWith(".search-cache.SQLite3".lowercase()) ||
            normalized.endsWith(".cache.SQLite3".lowercase()) ||
            normalized.endsWith(".style.bin".lowercase()) ||
            normalized == "notes_with_referenced_verses.txt"
    }

    fun getKnownDurableModuleLeftoverFileNames(): List<String> = knownDurableModuleLeftoverFileNames

    /**
     * Returns true only for names that matchesFileName accepts and that are not a live SQLite
     * sidecar. Example: Bible.SQLite3-wal with sibling bible.sqlite3 is kept (false); with no such
     * sibling it returns true.
     */
    fun shouldDeleteFromDurableModules(
        fileName: String,
        siblingFileNames: Set<String>,
    ): Boolean {
        if (!matchesFileName(fileName)) return false
        val parentFileName = sqliteSidecarParentFileName(fileName)
        if (parentFileName == null) return true
        // SQLite sidecars are kept while their parent database is still present.
        return siblingFileNames.none { it.equals(parentFileName, ignoreCase = true) }
    }

    /**
     * Tests the suffix on the lowercased name but drops it from the original, so the parent keeps
     * its case. A bare -wal yields an empty parent, hence null, so that sidecar is deletable.
     */
    private fun sqliteSidecarParentFileName(fileName: String): String? {
        val normalized = fileName.lowercase()
        val suffix = when {
            normalized.endsWith("-shm") -> "-shm"
            normalized.endsWith("-wal") -> "-wal"
            normalized.endsWith("-journal") -> "-journal"
            else -> return null
        }
        return fileName.dropLast(suffix.length).takeIf(String::isNotBlank)
    }

    /**
     * The first matching branch wins: whole top-level folders, any path containing macosx, nested
     * .zip files inside an archive, then registry files, which are exempt only in user/extras or
     * at the root. Example: user/extras/a.registry.json gives false, while modules/a.registry.json
     * falls through and matchesFileName accepts it through registry and .json.
     */
    fun matchesRelativePath(
        normalized: String,
        fileName: String = normalized.substringAfterLast('/'),
        insideZipArchive: Boolean = false,
    ): Boolean {
        val lowerPath = normalized.lowercase()
        val lowerName = fileName.lowercase()
        return when {
            lowerPath.startsWith("device/") ||
                lowerPath.startsWith("cache/") ||
                lowerPath.startsWith("sync/") ||
                lowerPath.startsWith("module-indexes/") ||
                lowerPath.startsWith("module-registry/") ||
                lowerPath.startsWith("module-download-archives/") ||
                lowerPath.startsWith("module-operations/") ||
                lowerPath.startsWith("versification-cache/") ||
                lowerPath.startsWith("bible-reference-data/") ||
                lowerPath.startsWith("styles/") ||
                lowerPath.startsWith("diagnostics/") -> true
            lowerPath.contains("macosx") -> true
            insideZipArchive && lowerName.endsWith(".zip") -> true
            ModuleStorageSchema.isExtraRegistryFileName(fileName) &&
                (lowerPath.startsWith("${ModuleStorageSchema.EXTRA_REGISTRIES_DIRECTORY.lowercase()}/") ||
                    !normalized.contains('/')) -> false
            else -> matchesFileName(fileName)
        }
    }
}
