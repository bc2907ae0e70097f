/*
 * Converts a legacy theme entry inside a module bundle archive into an appearance style file, for
 * a repository that serves as module registry, installer and uninstaller. The entry is extracted
 * from the archive into a temporary file on the cache file system, read back as JSON, imported as
 * a style and encoded. The encoded style is then written to the target file system inside a
 * sync-apply hold. Any leftover classic theme listing file on the main file system is deleted
 * afterwards.
 */
package ua.fenvovan.mp.data.module.download

import kotlin.time.Clock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.data.style.legacy.LegacyFenvoVanThemeImporter
import ua.fenvovan.mp.data.style.persistence.AppearanceStyleJsonCodec
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.domain.sync.SyncApplyGate

public class FenvoVanModuleDownloadRepository(
    internal val zipArchiveExtractor: ZipArchiveExtractor,
    internal val fileSystem: FileSystem,
    internal val cacheFileSystem: FileSystem,
    internal val logger: Logger? = null,
    private val syncApplyGate: SyncApplyGate,
    private val legacyThemeImporter: LegacyFenvoVanThemeImporter,
    private val appearanceStyleJsonCodec: AppearanceStyleJsonCodec,
    private val now: () -> String,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    // Extracts a legacy theme from the bundle archive and writes it to targetPath as an appearance style;
    // retired original themes are skipped and their target is removed instead.
    private suspend fun writeConvertedBundleTheme(
        sourcePath: String,
        archivePath: String,
        targetPath: String,
        targetFileSystem: FileSystem,
    ) {
        // The millisecond suffix gives calls made in different milliseconds different temp names,
        // and the finally block removes the file.
        val tempPath = "module-operations/theme-import-${Clock.System.now().toEpochMilliseconds()}.tmp"
        try {
            // Both the archive and the temp copy live on the cache file system. An extraction
            // failure propagates to the caller after cleanup.
            zipArchiveExtractor.extractEntryToFile(
                archiveFileSystem = cacheFileSystem,
                archivePath = archivePath,
                entryPath = sourcePath,
                targetFileSystem = cacheFileSystem,
                targetPath = tempPath,
            )
            val themeJson = cacheFileSystem.read(tempPath).decodeToString()
            // Only the part after the last '/' is used, so "themes/Dark.json" passes "Dark.json".
            val rawStyleName = AppearanceStylePaths.styleNameFromLegacyThemeFileName(sourcePath.substringAfterLast('/'))
            // Backslashes become slashes and leading slashes are stripped, so "\themes\a.json"
            // becomes "themes/a.json", a path relative to fileSystem.
            val leftoverThemePath = sourcePath.replace('\\', '/').trim().trimStart('/')
            if (!AppearanceStyleNames.isRetiredFenvoVanOriginalName(rawStyleName)) {
                val styleName = AppearanceStyleNames.normalizeStyleName(rawStyleName)
                // The import, encoding and write all run inside the hold, keyed by targetPath.
                syncApplyGate.withSyncApplyHold(
                    targetRelativePath = targetPath,
                    reason = "style_edit",
                ) {
                    val style = legacyThemeImporter.importSync(themeJson, styleName, now())
                    val styleBytes = appearanceStyleJsonCodec.encodeStyle(style).encodeToByteArray()
                    targetFileSystem.writeAtomically(targetPath, styleBytes)
                }
                // The leftover is deleted only after the write returned, and a failed delete is
                // ignored.
                if (BundleExtraFiles.isClassicThemeListingPath(leftoverThemePath)) {
                    runCatching { fileSystem.delete(leftoverThemePath) }
                }
            } else {
                // For retired names, the leftover and any earlier target are removed, with
                // failures ignored. The early return skips the success log, but finally still
                // runs.
                if (BundleExtraFiles.isClassicThemeListingPath(leftoverThemePath)) {
                    runCatching { fileSystem.delete(leftoverThemePath) }
                }
                runCatching { targetFileSystem.delete(targetPath) }
                logger?.log("Skipped converting retired FenvoVan original theme: source=$sourcePath")
                return
            }
            logger?.log("Converted bundle theme to appearance style: source=$sourcePath target=$targetPath")
        } finally {
            // runCatching keeps a failed cleanup from replacing an exception already thrown in the
            // try block.
            runCatching { cacheFileSystem.delete(tempPath) }
        }
    }

    private companion object
}
