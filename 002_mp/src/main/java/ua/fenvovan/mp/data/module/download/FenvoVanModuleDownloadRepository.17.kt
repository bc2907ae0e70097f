/*
 * Converts a classic word-enhancement entry inside a bundle archive into per-language
 * pronunciation lexicon files. The entry is extracted to a temporary file in the cache file
 * system, then parsed for all languages with the pin-remap callback. Each lexicon is encoded and
 * written atomically to the target file system under a sync-apply hold. The classic listing file
 * is then removed from the main file system, and the temporary file is always cleaned up at the
 * end.
 */
package ua.fenvovan.mp.data.module.download

import kotlin.time.Clock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.data.tts.lexicon.PronunciationLexiconJsonCodec
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.tts.lexicon.ClassicWordEnhancementsImport
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

/**
 * The archive and the temporary file both live in cacheFileSystem, while the classic listing file
 * is deleted from fileSystem.
 */
class FenvoVanModuleDownloadRepository(
    private val zipArchiveExtractor: ZipArchiveExtractor,
    private val fileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val logger: Logger? = null,
    private val syncApplyGate: SyncApplyGate,
    private val pronunciationLexiconJsonCodec: PronunciationLexiconJsonCodec = PronunciationLexiconJsonCodec,
    private val remapClassicPinToPivot: (bookKey: String, pin: PronunciationVersePin) -> PronunciationVersePin? = { _, _ -> null },
    private val now: () -> String,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    private companion object

    /**
     * Converts bundled classic word enhancements into pronunciation lexicon files and writes
     * them to the target file system.
     */
    private suspend fun writeConvertedBundleWordEnhancements(
        sourcePath: String,
        archivePath: String,
        targetFileSystem: FileSystem,
    ) {
        // The temporary name is made unique by the current epoch milliseconds and sits under
        // module-operations in the cache file system.
        val tempPath = "module-operations/tts-import-${Clock.System.now().toEpochMilliseconds()}.tmp"
        try {
            zipArchiveExtractor.extractEntryToFile(
                archiveFileSystem = cacheFileSystem,
                archivePath = archivePath,
                entryPath = sourcePath,
                targetFileSystem = cacheFileSystem,
                targetPath = tempPath,
            )
            val classicJson = cacheFileSystem.read(tempPath).decodeToString()
            val setId = PronunciationLexiconPaths.setIdFromClassicFileName(
                fileName = sourcePath.substringAfterLast('/'),
            )
            val importedByLanguage = ClassicWordEnhancementsImport.importAllLanguages(
                json = classicJson,
                remapClassicPinToPivot = remapClassicPinToPivot,
            )
            importedByLanguage.forEach { (language, lexicon) ->
                val path = PronunciationLexiconPaths.languageFile(setId, language)
                val bytes = pronunciationLexiconJsonCodec.encode(lexicon).encodeToByteArray()
                // Each write runs while the sync-apply gate holds that lexicon path, with the
                // editor-dirty reason key.
                syncApplyGate.withSyncApplyHold(path, "tts.lexicon_editor_dirty") {
                    targetFileSystem.writeAtomically(path, bytes)
                }
            }
            // The path is normalised before the listing check, so "\bundle\x.json " becomes
            // "bundle/x.json". A failed delete is swallowed because the lexicons are already
            // written.
            val classicSourcePath = sourcePath.replace('\\', '/').trim().trimStart('/')
            if (BundleExtraFiles.isClassicWordEnhancementsListingPath(classicSourcePath)) {
                runCatching { fileSystem.delete(classicSourcePath) }
            }
            // Language keys are sorted so the log output stays the same from run to run.
            logger?.log("Converted bundle word enhancements to pronunciation lexicon: source=$sourcePath setId=$setId languages=${importedByLanguage.keys.sorted()}")
        } finally {
            // This cleanup runs even when extraction or import throws. A failed delete is ignored
            // so it cannot hide the original exception.
            runCatching { cacheFileSystem.delete(tempPath) }
        }
    }

}
