/*
 * Turns the entries of a downloaded module archive into a staging plan, giving each file a
 * normalized source path, a final target path and a staging path under the operation's cache area.
 * planStaging drops directory entries and placeholders, rejects blank or unsafe paths, checks
 * expected paths for non-bundle modules and excludes devotion module files. Bundle modules route
 * paths through the bundle rules, may skip extra files through BundleExtraFiles, and gain a
 * generated JSON marker file. Plain modules have database files renamed after the module's base
 * name, and their sidecar YAML files are moved under modules/.
 */
package ua.fenvovan.mp.data.module.download

import java.util.Locale
import ua.fenvovan.mp.common.port.ArchiveEntry
import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

// Bundle marker bytes: {"abbreviation":..,"listing":[..]}
internal fun bundleMarkerJson(abbreviation: String, listing: List<String>): ByteArray {
    // Each listing entry is escaped and quoted, so a listing of a.SQLite3 and user/x becomes
    // ["a.SQLite3","user/x"].
    val list = listing.joinToString(",", "[", "]") { "\"${it.jsonEscape()}\"" }
    return "{\"abbreviation\":\"${abbreviation.jsonEscape()}\",\"listing\":$list}".encodeToByteArray()
}

/**
 * Escapes only double quote, backslash, newline, carriage return and tab; every other character is
 * copied as it is.
 */
private fun String.jsonEscape() = buildString {
    for (c in this@jsonEscape) when (c) {
        '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n")
        '\r' -> append("\\r"); '\t' -> append("\\t"); else -> append(c)
    }
}

class FenvoVanModuleDownloadPlanner {
    /**
     * Every non-directory entry is normalized before anything else, so one unsafe path rejects the
     * whole archive. relativePathsToIgnore and existingTargetPaths are consulted only for bundle
     * modules.
     */
    fun planStaging(
        module: DownloadableModule,
        archiveEntries: List<ArchiveEntry>,
        operationId: String,
        relativePathsToIgnore: Set<String>? = null,
        existingTargetPaths: Set<String> = emptySet(),
    ): ModuleDownloadStagingPlan {
        // The sanitized id feeds both the staging paths and the manifest path, so they share one
        // directory name; for example "op 1/x" becomes "op_1_x".
        val safeOperationId = operationId.toSafePathSegment()
        val normalizedFiles = archiveEntries
            .filterNot { it.isSkippedDirectoryEntry() }
            .map { entry ->
                NormalizedArchiveEntry(
                    sourcePath = entry.path.normalizedArchivePath(),
                    data = entry.data,
                )
            }
        val files = normalizedFiles
            .filterNot { it.sourcePath.isBundleDirectoryPlaceholder() }
        if (files.isEmpty()) {
            throw ModuleDownloadPlanningException("Downloaded archive contains no files.")
        }

        validateExpectedPaths(module = module, files = files)

        // Devotion module files are never staged.
        val installableFiles = files.filterNot { ModuleFileNameSuffixes.isDevotionModuleFileName(it.sourcePath) }
        // A bundle may end up with no installable files and still yield a plan that holds only its
        // marker.
        if (installableFiles.isEmpty() && !module.isBundleDownloadable()) {
            throw ModuleDownloadPlanningException("Downloaded archive contains no installable files.")
        }

        // The target path is computed before the extraction check, so destExists is tested against
        // the final installed location rather than the archive path.
        val stagedFiles = installableFiles.mapNotNull { file ->
            val targetPath = file.sourcePath.toTargetPath(module)
            if (module.isBundleDownloadable() &&
                !BundleExtraFiles.shouldExtractZipEntry(
                    zipEntryRelativePath = file.sourcePath,
                    destExists = existingTargetPaths.contains(targetPath),
                    relativePathsToIgnore = relativePathsToIgnore,
                )
            ) {
                return@mapNotNull null
            }
            ModuleDownloadStagedFile(
                sourcePath = file.sourcePath,
                targetPath = targetPath,
                stagingPath = ModuleCacheSchema.moduleOperationStagingPath(
                    operationId = safeOperationId,
                    relativePath = targetPath,
                ),
                data = file.data,
            )
        }
        // distinctBy keeps the first file for each target path: archive files come before the
        // marker, so duplicates collapse to the earliest entry, and the marker is dropped if an
        // archive file already maps to its path.
        val stagedFilesWithBundleMarker = if (module.isBundleDownloadable()) {
            // The marker lists every installable source path of the archive, staged or not.
            val bundleContentListing = installableFiles.map { it.sourcePath }
            (stagedFiles + bundleMarkerFile(module, safeOperationId, bundleContentListing))
                .distinctBy { it.targetPath }
        } else {
            stagedFiles
        }

        return ModuleDownloadStagingPlan(
            operationId = safeOperationId,
            manifestPath = ModuleCacheSchema.moduleOperationManifestPath(safeOperationId),
            stagedFiles = stagedFilesWithBundleMarker,
        )
    }

    /**
     * Skipped for bundles and for modules with no expected paths. Expected paths are normalized
     * the same way, so a malformed one also throws, and paths under user/ are never required.
     */
    private fun validateExpectedPaths(
        module: DownloadableModule,
        files: List<NormalizedArchiveEntry>,
    ) {
        if (module.expectedPaths.isEmpty()) return
        if (module.isBundleDownloadable()) return

        val sourcePaths = files.map { it.sourcePath }.toSet()
        val missingPaths = module.expectedPaths
            .map { it.normalizedArchivePath() }
            .filterNot { it.startsWith("user/") }
            .filterNot { it in sourcePaths }
        if (missingPaths.isNotEmpty()) {
            throw ModuleDownloadPlanningException(
                "Downloaded archive is missing expected file(s): ${missingPaths.joinToString()}.",
            )
        }
    }

    /**
     * For plain modules, any database file goes to modules/ under the installed module name, and
     * any sidecar YAML goes to modules/ with its name unchanged, whatever folder it came from;
     * other paths are kept. For example, data/KJV.SQLite3 becomes modules/ followed by the base
     * name, the suffix and .SQLite3.
     */
    private fun String.toTargetPath(module: DownloadableModule): String {
        if (module.isBundleDownloadable()) {
            return toBundleTargetPath()
        }
        val fileName = substringAfterLast("/")
        if (startsWith("modules/")) {
            return if (fileName.isModuleDatabaseFileName()) {
                "modules/${fileName.toInstalledModuleFileName(module)}"
            } else if (fileName.isModuleSidecarFileName()) {
                "modules/$fileName"
            } else {
                this
            }
        }
        return if (fileName.isModuleDatabaseFileName()) {
            "modules/${fileName.toInstalledModuleFileName(module)}"
        } else if (fileName.isModuleSidecarFileName()) {
            "modules/$fileName"
        } else {
            this
        }
    }

    /**
     * Theme and word-enhancement targets are checked first, and user/ paths are kept. Database and
     * sidecar files nested under modules/ are flattened, so modules/sub/A.SQLite3 becomes
     * modules/A.SQLite3. Root-level database, sidecar or marker names go into modules/, and
     * anything else, such as docs/readme.txt, throws.
     */
    private fun String.toBundleTargetPath(): String {
        BundleExtraFiles.bundleThemeInstallTargetPath(this)?.let { return it }
        BundleExtraFiles.bundleWordEnhancementsInstallTargetPath(this)?.let { return it }
        if (startsWith("user/")) return this
        if (startsWith("modules/")) {
            val fileName = substringAfterLast("/")
            return if (fileName.isModuleDatabaseFileName() || fileName.isModuleSidecarFileName()) {
                "modules/$fileName"
            } else {
                this
            }
        }
        if ('/' !in this) {
            if (isModuleDatabaseFileName() || isModuleSidecarFileName() || ModuleFileNameSuffixes.isBundleMarkerFileName(this)) {
                return "modules/$this"
            }
            throw ModuleDownloadPlanningException(
                "Bundle contains a path outside allowed app data areas: $this",
            )
        }
        throw ModuleDownloadPlanningException(
            "Bundle contains a path outside allowed app data areas: $this",
        )
    }

    /**
     * Without a base name, the name is kept as it is, except that a name starting with a dot gets
     * the abbreviation prepended. Otherwise a known suffix already present in the file name is
     * kept, and only when there is none does the kind's default suffix apply.
     */
    private fun String.toInstalledModuleFileName(module: DownloadableModule): String {
        val moduleBaseName = module.moduleBaseName()
            ?: return if (startsWith(".")) {
                "${module.abbreviation}$this"
            } else {
                this
            }
        val moduleSuffix = databaseModuleSuffixOrNull() ?: ModuleFileNameSuffixes.databaseModuleSuffixFor(module.kind)
        return "$moduleBaseName$moduleSuffix.SQLite3"
    }

    /**
     * An entry counts as a directory if flagged as one or if its path ends with a slash after
     * backslashes are converted.
     */
    private fun ArchiveEntry.isSkippedDirectoryEntry(): Boolean {
        if (directory) return true
        return path.replace('\\', '/').trim().endsWith('/')
    }

    /**
     * A name containing a dot is treated as a file; "user", "modules" and extension-less names
     * below them, such as modules/fonts, are placeholders.
     */
    private fun String.isBundleDirectoryPlaceholder(): Boolean {
        val fileName = substringAfterLast('/')
        if ('.' in fileName) return false
        return this == "user" ||
            this == "modules" ||
            startsWith("user/") ||
            startsWith("modules/")
    }

    private fun String.isModuleDatabaseFileName(): Boolean = endsWith(".SQLite3", ignoreCase = true)

    /**
     * Compares only the last path segment, lowercased with Locale.ROOT, so the match is
     * case-insensitive.
     */
    private fun String.isModuleSidecarFileName(): Boolean {
        val fileName = substringAfterLast("/").lowercase(Locale.ROOT)
        return fileName.endsWith(".versification.yaml") || fileName.endsWith(".numbering.yaml")
    }

    /**
     * Strips any folder, then .zip and .SQLite3, then each known suffix once in list order. A
     * blank result falls back to the abbreviation, and a name ending in .bundle yields null.
     */
    private fun DownloadableModule.moduleBaseName(): String? {
        val fileName = fileName.trim()
            .substringAfterLast("/")
            .removeSuffix(".zip")
            .removeSuffix(".SQLite3")
        if (fileName.endsWith(".bundle")) return null

        var baseName = fileName
        ModuleFileNameSuffixes.all.forEach { suffix ->
            baseName = baseName.removeSuffix(suffix)
        }
        return baseName.ifBlank { abbreviation }
    }

    /**
     * Lowercases the file name before trimming, so Pack.BUNDLE.zip counts as a bundle even when
     * kind is not BUNDLE.
     */
    private fun DownloadableModule.isBundleDownloadable(): Boolean {
        if (kind == ModuleKind.BUNDLE) return true
        val normalized = fileName.trim().substringAfterLast("/")
            .lowercase(Locale.ROOT)
            .removeSuffix(".zip")
            .removeSuffix(".SQLite3".lowercase(Locale.ROOT))
        return normalized.endsWith(".bundle")
    }

    /**
     * The marker is staged under the same operation as the archive files, at the bundle marker
     * path for the module's abbreviation.
     */
    private fun bundleMarkerFile(
        module: DownloadableModule,
        operationId: String,
        bundleContentListing: List<String>,
    ): ModuleDownloadStagedFile {
        val targetPath = ModuleStorageSchema.bundleMarkerPath(module.abbreviation)
        return ModuleDownloadStagedFile(
            sourcePath = "",
            targetPath = targetPath,
            stagingPath = ModuleCacheSchema.moduleOperationStagingPath(
                operationId = operationId,
                relativePath = targetPath,
            ),
            data = bundleMarkerJson(
                abbreviation = module.abbreviation,
                listing = bundleContentListing,
            ),
        )
    }

    /**
     * The longest matching suffix wins, so a suffix that is the tail of a longer one cannot shadow
     * it. Empty suffixes are skipped because every name ends with them.
     */
    private fun String.databaseModuleSuffixOrNull(): String? {
        val baseName = removeSuffix(".SQLite3")
        return ModuleFileNameSuffixes.all
            .filter { suffix -> suffix.isNotEmpty() }
            .sortedByDescending { suffix -> suffix.length }
            .firstOrNull { suffix -> baseName.endsWith(suffix) }
    }

    /**
     * Converts backslashes, trims, drops leading slashes and empty segments, so a//b/ becomes a/b.
     * A path with no segments fails as blank before the safety check. The leading-slash test uses
     * the original string, so /a, \a, any . or .. segment and any colon, as in C:x, are rejected.
     */
    private fun String.normalizedArchivePath(): String {
        val normalized = this.replace('\\', '/')
            .trim()
            .trimStart('/')
        val normalizedParts = normalized.split('/')
            .filter { it.isNotBlank() }
        if (normalizedParts.isEmpty()) {
            throw ModuleDownloadPlanningException("Archive contains a blank path.")
        }
        if (startsWith("/") || startsWith("\\") || normalizedParts.any { it == "." || it == ".." } || ":" in normalized) {
            throw ModuleDownloadPlanningException("Archive contains an unsafe path: $this")
        }
        return normalizedParts.joinToString("/")
    }

    /**
     * Characters other than letters, digits, '-', '_' and '.' become underscores, and a blank
     * result falls back to "module-download".
     */
    private fun String.toSafePathSegment(): String {
        val normalized = trim().map { character ->
            if (character.isLetterOrDigit() || character == '-' || character == '_' || character == '.') {
                character
            } else {
                '_'
            }
        }.joinToString("")
        return normalized.ifBlank { "module-download" }
    }

    private data class NormalizedArchiveEntry(
        val sourcePath: String,
        val data: ByteArray,
    )
}
