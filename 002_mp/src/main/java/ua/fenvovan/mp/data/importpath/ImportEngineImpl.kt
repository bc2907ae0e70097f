package ua.fenvovan.mp.data.importpath

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.common.port.stub.InMemoryFileSystem
import ua.fenvovan.mp.common.port.stub.NoOpLogger
import ua.fenvovan.mp.data.module.download.PendingModuleOperationFile
import ua.fenvovan.mp.data.module.download.PendingModuleOperationManifest
import ua.fenvovan.mp.data.note.legacy.ClassicNotesImporter
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.importpath.ImportApplyResult
import ua.fenvovan.mp.domain.importpath.ImportCandidate
import ua.fenvovan.mp.domain.importpath.ImportEngine
import ua.fenvovan.mp.domain.importpath.ImportKind
import ua.fenvovan.mp.domain.importpath.ImportKindCatalog
import ua.fenvovan.mp.domain.importpath.ImportPrepareResult
import ua.fenvovan.mp.domain.importpath.ImportProgress
import ua.fenvovan.mp.domain.importpath.ImportSourceRef
import ua.fenvovan.mp.domain.importpath.ImportStagingSchema
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository

/**
 * Default [ImportEngine] implementation.
 *
 * It prepares candidates (staging loose files / inspecting ZIP entries) and applies
 * them by kind; plain file copies and annotation replacements go through the
 * sync-apply gate.
 */
class ImportEngineImpl(
    private val appFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val zipExtractor: ZipArchiveExtractor,
    private val syncApplyGate: SyncApplyGate,
    private val annotationCollectionRepository: AnnotationCollectionRepository,
    private val memorizeCollectionRepository: MemorizeCollectionRepository,
    private val appearanceStyleRepository: AppearanceStyleRepository,
    private val pronunciationLexiconRepository: PronunciationLexiconRepository,
    private val profileRepository: ProfileRepository,
    private val classicNotesImporter: ClassicNotesImporter,
    private val classicReadingPlansImporter: ClassicReadingPlansImporter,
    private val logger: Logger = NoOpLogger,
    private val now: () -> String = { Clock.System.now().toString() },
    private val newSessionId: () -> String = {
        "s-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(1000, 9999)}"
    },
    private val json: Json = Json,
) : ImportEngine {

    // The default id has the form "s-<epoch millis>-<n>", where n is 1000 to 9998 because the
    // upper bound of nextInt is exclusive. An example is "s-1700000000000-4821".
    override fun createSessionId(): String = newSessionId()

    // ---- prepare ----

    override suspend fun prepareFromBytes(files: List<Pair<String, ByteArray>>): ImportPrepareResult {
        // Raw bytes always start a fresh session. Callers that staged files themselves use
        // prepareFromStagedPaths with their own id.
        val sessionId = newSessionId()

        // (1) Sanitize names, compute unique staged paths, write staged files.
        val staged = files.map { (name, bytes) ->
            val safeName = sanitizeFileName(name)
            val stagedPath = uniqueStagedPath(sessionId, safeName)
            // Every file is staged before classification. Files later classified as OMITTED stay
            // in the session directory until it is cleared.
            cacheFileSystem.write(stagedPath, bytes)
            safeName to stagedPath
        }

        // (2) Delegate classification to the path-based method (DRY).
        return prepareFromStagedPaths(sessionId, staged)
    }

    override suspend fun prepareFromStagedPaths(
        sessionId: String,
        stagedFiles: List<Pair<String, String>>,
        onProgress: (ImportProgress) -> Unit,
    ): ImportPrepareResult {
        onProgress(ImportProgress.ReadingInputFiles)

        val candidates = mutableListOf<ImportCandidate>()
        for ((originalName, stagedPath) in stagedFiles) {
            val lower = originalName.lowercase(Locale.ROOT)
            // Loose record-bundle / memorize collection JSON ZIPs are imported as
            // collections, not generic archives to unfold (they are plain .zip files).
            val isCollectionBundle = lower.endsWith(".annotations.json.zip") ||
                lower.endsWith(".memorize.json.zip")
            // Collection bundles are plain ZIPs but take the loose path. They are classified by
            // their full name and their entries are not listed.
            if (lower.endsWith(".zip") && !isCollectionBundle) {
                onProgress(ImportProgress.ExaminingZipContent)
                candidates += candidatesFromZip(stagedPath, originalName)
            } else {
                // Loose files are classified by name alone, with no enclosing archive name.
                candidateForLoose(originalName, stagedPath, zipBaseName = null)
                    ?.let { candidates += it }
            }
        }

        // De-dup to same target first, then order by kind bucket (modules first,
        // unsupported last).
        val sorted = sortCandidates(collapseSameTarget(candidates))
        return ImportPrepareResult(sessionId, sorted)
    }

    // Order is kind bucket first, then case-insensitive path, then case-sensitive path as a
    // tie-break. For example, "A.json" and "a.json" always come out in the same order.
    private fun sortCandidates(candidates: List<ImportCandidate>): List<ImportCandidate> =
        candidates.sortedWith(
            compareBy<ImportCandidate> { kindSortOrder(it.kind) }
                .thenBy { it.displayRelativePath.lowercase(Locale.ROOT) }
                .thenBy { it.displayRelativePath },
        )

    /** Sort bucket for a kind; lower buckets are listed first. */
    private fun kindSortOrder(kind: ImportKind): Int = when (kind) {
        // Buckets are ordered by their numbers, not by where they appear in this list. Modules
        // take 1 to 8, UNSUPPORTED takes 100 and OMITTED takes 101, so those two always sort last.
        ImportKind.CLASSIC_BOOKMARKS,
        ImportKind.ANNOTATIONS,
        ImportKind.MEMORIZE,
        -> 9
        ImportKind.CLASSIC_WORD_ENHANCEMENTS,
        ImportKind.TTS_PRONUNCIATION,
        -> 16
        ImportKind.CLASSIC_THEME,
        ImportKind.STYLE,
        -> 14
        ImportKind.PROFILE,
        ImportKind.CLASSIC_SETTINGS,
        ImportKind.PROFILE_SNAPSHOT,
        -> 13
        ImportKind.NOTES,
        ImportKind.NOTES_FOLDER_MARKER,
        -> 10
        ImportKind.READING_PLAN_PROGRESS -> 6
        ImportKind.CUSTOM_READING_PLAN,
        ImportKind.READING_PLAN_MODULE,
        -> 5
        ImportKind.BIBLE_MODULE -> 1
        ImportKind.COMMENTARY_MODULE -> 2
        ImportKind.DICTIONARY_MODULE -> 3
        ImportKind.CROSS_REFERENCE_MODULE -> 4
        ImportKind.ABBREVIATIONS -> 18
        ImportKind.SUBHEADINGS_MODULE -> 7
        ImportKind.DEVOTION_MODULE -> 8
        ImportKind.MARKUP -> 11
        ImportKind.USER_CROSS_REFERENCES -> 12
        ImportKind.FONT -> 17
        ImportKind.STYLE_ASSET -> 15
        ImportKind.EXTRA_MODULE_REGISTRY -> 19
        ImportKind.VERSIFICATION_YAML,
        ImportKind.BUNDLE_MARKER,
        -> 20
        ImportKind.UNSUPPORTED -> 100
        ImportKind.OMITTED -> 101
    }

    // ---- apply ----

    override suspend fun apply(
        sessionId: String,
        candidates: List<ImportCandidate>,
        overwriteExisting: Boolean,
        onProgress: (ImportProgress) -> Unit,
    ): ImportApplyResult {
        var imported = 0
        var updated = 0
        var skipped = 0
        var unsupported = 0
        var failed = 0
        val restartKinds = linkedSetOf<ImportKind>()
        val deferredTargetPaths = mutableListOf<String>()
        val errorMessages = mutableListOf<String>()

        try {
            for (candidate in candidates) {
                // Cancellation is checked between candidates. A candidate already being applied
                // runs to completion or to its own failure.
                currentCoroutineContext().ensureActive()

                if (!candidate.isSupported) {
                    unsupported += 1
                    continue
                }
                // This relies on the prepare-time exists flag. No fresh existence check happens
                // here.
                if (candidate.exists && !overwriteExisting) {
                    skipped += 1
                    continue
                }

                onProgress(ImportProgress.Importing(candidate.displayRelativePath))
                // The exists flag was computed during prepare, so a target created since then
                // still counts as imported.
                val existedBefore = candidate.exists

                try {
                    applyOne(candidate, sessionId, deferredTargetPaths)
                    // A deferred copy returns normally, so it counts as imported or updated, not
                    // failed. A retired style that is skipped also counts here.
                    if (existedBefore) updated += 1 else imported += 1
                    if (candidate.kind.restartReason != null) {
                        restartKinds += candidate.kind
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // One bad candidate must not abort the whole batch.
                    failed += 1
                    // A null or blank message falls back to toString(), so every error line has
                    // some detail.
                    val detail = failure.message?.takeIf { it.isNotBlank() } ?: failure.toString()
                    errorMessages += "${candidate.displayRelativePath}: $detail"
                    logger.log("Import failed for ${candidate.displayRelativePath}: $detail")
                }
            }
        } finally {
            // The session's staging tree is removed on success, failure and cancellation alike.
            // Staged files and archives cannot be reused after apply.
            clearSession(sessionId)
        }
        // A restart is needed if any applied kind declares a restartReason or if any copy was
        // deferred to the next start.
        return ImportApplyResult(
            imported,
            updated,
            skipped,
            unsupported,
            failed,
            restartKinds.isNotEmpty() || deferredTargetPaths.isNotEmpty(),
            restartKinds,
            errorMessages,
        )
    }

    override suspend fun clearSession(sessionId: String) {
        deleteTree(ImportStagingSchema.sessionDirectory(sessionId))
    }

    override suspend fun clearAllSessions() {
        deleteTree("import-staging")
    }

    override suspend fun clearOtherSessions(keepSessionId: String) {
        // Delete each staging file that is NOT inside the session's subtree, then delete
        // every subdirectory except the live session's.
        val root = "import-staging"
        // The trailing "/" keeps session "s-1" from also keeping files under "s-10".
        val keepPrefix = ImportStagingSchema.sessionDirectory(keepSessionId) + "/"
        val keepRoot = ImportStagingSchema.sessionDirectory(keepSessionId)
        // Cleanup is best-effort. A failed listing means nothing is deleted, and a failed delete
        // is ignored so the rest still run.
        runCatching { cacheFileSystem.listFiles(root) }.getOrDefault(emptyList())
            .filter { it.path != keepRoot && !it.path.startsWith(keepPrefix) }
            .forEach { runCatching { cacheFileSystem.delete(it.path) } }
        // Children are deleted after the files inside them, so only the directories of other
        // sessions are left to remove.
        runCatching { cacheFileSystem.listChildren(root) }.getOrDefault(emptyList())
            .filter { it.path != keepRoot }
            .forEach { runCatching { cacheFileSystem.delete(it.path) } }
    }

    // Errors are swallowed. A missing root leaves nothing to delete and is not an error.
    private suspend fun deleteTree(root: String) {
        // Delete every file under `root`, then drop the (now empty) root directory.
        val files = runCatching { cacheFileSystem.listFiles(root) }.getOrDefault(emptyList())
        for (file in files) runCatching { cacheFileSystem.delete(file.path) }
        runCatching { cacheFileSystem.delete(root) }
    }

    // ---- preparation internals ----

    /**
     * List a staged archive's entries and classify each into a candidate. Directory
     * entries and [ImportKind.OMITTED] entries are dropped.
     */
    private suspend fun candidatesFromZip(
        archivePath: String,
        zipFileName: String,
    ): List<ImportCandidate> {
        // Enumerate entries from the staged archive to classify them.
        val entryPaths = zipExtractor.listEntryPaths(cacheFileSystem, archivePath)

        val candidates = mutableListOf<ImportCandidate>()
        for (entryPath in entryPaths) {
            // Normalizing here only affects classification and the directory check. The source
            // below keeps the raw entryPath, so extraction uses the archive's own entry name.
            val normalizedEntry = entryPath.replace('\\', '/').trimStart('/')
            // Directory entries end with "/". An entry that is only slashes becomes empty after
            // trimming and is skipped as well.
            if (normalizedEntry.isEmpty() || normalizedEntry.endsWith("/")) continue

            val classification = ImportKindCatalog.classify(normalizedEntry, zipFileName)
            // Drop OMITTED archive internals.
            if (classification.kind == ImportKind.OMITTED) continue

            val source = ImportSourceRef.ZipEntry(
                archivePath = archivePath,
                entryPath = entryPath,
            )
            // Only supported candidates have a real target to probe. Unsupported ones are always
            // reported as not existing.
            val exists = classification.isSupported && appFileSystem.exists(classification.targetPath)
            candidates += ImportCandidate(
                classification = classification,
                source = source,
                exists = exists,
            )
        }
        return candidates
    }

    /**
     * Classify one loose staged file into a candidate. Returns null for an [ImportKind.OMITTED]
     * file so it is dropped from the plan entirely.
     */
    private suspend fun candidateForLoose(
        originalName: String,
        stagedPath: String,
        zipBaseName: String?,
    ): ImportCandidate? {
        val classification = ImportKindCatalog.classify(originalName, zipBaseName)
        if (classification.kind == ImportKind.OMITTED) return null

        val source = ImportSourceRef.StagedFile(path = stagedPath)
        val exists = classification.isSupported && appFileSystem.exists(classification.targetPath)
        return ImportCandidate(
            classification = classification,
            source = source,
            exists = exists,
        )
    }

    // ---- apply internals ----

    /** Apply a single candidate according to its kind. */
    private suspend fun applyOne(
        candidate: ImportCandidate,
        sessionId: String,
        deferredTargetPaths: MutableList<String>,
    ) {
        when (candidate.kind) {
            ImportKind.CLASSIC_BOOKMARKS -> applyClassicBookmarks(candidate)
            ImportKind.ANNOTATIONS -> applyAnnotations(candidate)
            ImportKind.MEMORIZE -> applyMemorize(candidate)
            ImportKind.CLASSIC_WORD_ENHANCEMENTS -> applyClassicWordEnhancements(candidate)
            ImportKind.CLASSIC_THEME -> applyClassicTheme(candidate)
            ImportKind.STYLE -> {
                // A style carrying a retired original name is not installed.
                if (AppearanceStyleNames.isRetiredFenvoVanOriginalName(
                        AppearanceStylePaths.styleNameFromStyleFileName(candidate.classification.fileName),
                    )
                ) {
                    // Returning here makes applyOne finish normally, so the skipped style is still
                    // counted as imported or updated.
                    return
                }
                // Plain overwrite => shared copy/replace path.
                applyCopy(candidate, sessionId, deferredTargetPaths)
            }
            // The path check ignores case. A profile under user/profiles/ is copied as a file,
            // while any other profile is parsed by the repository.
            ImportKind.PROFILE ->
                if (candidate.displayRelativePath.startsWith("user/profiles/", ignoreCase = true)) {
                    // Bundle path: the encoded profile belongs in the profile library.
                    applyCopy(candidate, sessionId, deferredTargetPaths)
                } else {
                    applyProfile(candidate)
                }
            ImportKind.CLASSIC_SETTINGS -> applyProfile(candidate)
            ImportKind.NOTES,
            ImportKind.NOTES_FOLDER_MARKER,
            -> applyNotes(candidate)
            ImportKind.READING_PLAN_PROGRESS -> applyReadingPlanProgress(candidate)
            ImportKind.UNSUPPORTED -> Unit
            ImportKind.OMITTED -> Unit
            else -> applyCopy(candidate, sessionId, deferredTargetPaths)
        }
    }

    /**
     * Generic shared copy/replace: move or extract the candidate into the install root
     * under the sync-apply gate. Staged files are moved, ZIP entries are extracted
     * straight from the archive. If that fails while the target still exists, the
     * replacement is staged as a pending module operation and deferred to restart.
     */
    private suspend fun applyCopy(
        candidate: ImportCandidate,
        sessionId: String,
        deferredTargetPaths: MutableList<String>,
    ) {
        val target = candidate.targetPath
        try {
            // The hold reason comes from the kind. Kinds sent here by the else branch of applyOne
            // use their own entry in holdReasonFor.
            syncApplyGate.withSyncApplyHold(target, holdReasonFor(candidate.kind)) {
                writeCandidateTo(candidate, appFileSystem, target)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Deferral applies only while the live target is still present. If the target is
            // absent, the failure propagates and the candidate counts as failed.
            if (!appFileSystem.exists(target)) {
                throw failure
            }

            // The live file is still in place, so stage the replacement as a pending
            // module operation to be applied at the next start.
            val operationId = "import-$sessionId-${deferredTargetPaths.size}"
            val stagingPath = ModuleCacheSchema.moduleOperationStagingPath(
                operationId,
                candidate.classification.fileName,
            )
            try {
                writeCandidateTo(candidate, cacheFileSystem, stagingPath)
            } catch (stagingFailure: CancellationException) {
                throw stagingFailure
            } catch (stagingFailure: Exception) {
                // The original copy failure is what gets reported. The staging failure is kept
                // only as a suppressed exception, and no manifest is written.
                failure.addSuppressed(stagingFailure)
                throw failure
            }
            val manifest = PendingModuleOperationManifest(
                operationId,
                "install",
                candidate.classification.fileName,
                PENDING_OPERATION_KIND,
                stagedFiles = listOf(
                    PendingModuleOperationFile(
                        candidate.displayRelativePath,
                        stagingPath,
                        target,
                    ),
                ),
            )
            // The manifest is written only after its payload is fully staged, and it is written
            // atomically. A manifest therefore never names a payload that failed to stage.
            cacheFileSystem.writeAtomically(
                ModuleCacheSchema.moduleOperationManifestPath(operationId),
                json.encodeToString(PendingModuleOperationManifest.serializer(), manifest)
                    .encodeToByteArray(),
            )
            // A deferred copy sets the restart flag in the result even when no kind in
            // restartKinds asks for a restart.
            deferredTargetPaths += target
            logger.log(
                "Import of ${candidate.displayRelativePath} deferred until restart, " +
                    "operationId=$operationId: ${failure.message ?: failure}",
            )
        }
    }

    /** Stream [candidate] into [targetFileSystem] at [targetPath] without a byte[]. */
    private suspend fun writeCandidateTo(
        candidate: ImportCandidate,
        targetFileSystem: FileSystem,
        targetPath: String,
    ) {
        when (val source = candidate.source) {
            is ImportSourceRef.StagedFile ->
                targetFileSystem.moveFrom(cacheFileSystem, source.path, targetPath)
            is ImportSourceRef.ZipEntry ->
                zipExtractor.extractEntryToFile(
                    cacheFileSystem,
                    source.archivePath,
                    source.entryPath,
                    targetFileSystem,
                    targetPath,
                )
        }
    }

    private suspend fun applyNotes(candidate: ImportCandidate) {
        val bytes = readCandidateBytes(candidate)
        // Hand the file to the classic notes importer, keyed by its path under user/notes/.
        val relative = candidate.targetPath.removePrefix("user/notes/").trimStart('/')
        classicNotesImporter.import(mapOf(relative to bytes), true)
    }

    private suspend fun applyReadingPlanProgress(candidate: ImportCandidate) {
        val bytes = readCandidateBytes(candidate)
        // The classic importer reads from a file system, so expose the bytes through
        // an in-memory one under user/readingplans.
        val tempFiles = InMemoryFileSystem().apply {
            // The file is placed directly under the directory the importer is pointed at, using
            // the classified file name.
            write("user/readingplans/${candidate.classification.fileName}", bytes)
        }
        classicReadingPlansImporter.importFrom(tempFiles, "user/readingplans", true)
    }

    private suspend fun applyClassicBookmarks(candidate: ImportCandidate) {
        val bytes = readCandidateBytes(candidate)
        // The collection id is derived from the file name alone, so two files with the same name
        // target the same collection.
        val collectionId = ImportKindCatalog.classicBookmarksCollectionId(candidate.classification.fileName)
        annotationCollectionRepository.importClassicBookmarks(
            bytes.decodeToString(),
            collectionId,
            now(),
        )
    }

    private suspend fun applyAnnotations(candidate: ImportCandidate) {
        // Loose `.annotations.json` -> staged bytes -> atomic replace.
        // `.annotations.json.zip` (record-bundle) -> extract the inner
        // `.annotations.json` -> same replace.
        val isBundleZip = candidate.classification.fileName.lowercase(Locale.ROOT)
            .endsWith(".annotations.json.zip")
        val validated = if (isBundleZip) {
            readAnnotationsFromZip(candidate)
        } else {
            readCandidateBytes(candidate)
        }
        val target = candidate.targetPath
        // Annotations are not deferred like applyCopy. A write failure here propagates and the
        // candidate counts as failed.
        syncApplyGate.withSyncApplyHold(target, "annotations.editor_dirty") {
            appFileSystem.writeAtomically(target, validated)
        }
    }

    private suspend fun applyMemorize(candidate: ImportCandidate) {
        // Extract the real collection-JSON bytes. A loose `<name>.memorize` is imported
        // as-is; only a `<name>.memorize.json.zip` record-bundle has its inner collection
        // JSON unwrapped, since a zip must not be passed to importEncodedCollection.
        val collectionBytes = memorizeCollectionBytes(candidate)
        val collectionId = ImportKindCatalog.memorizeCollectionId(candidate.classification.fileName)
        memorizeCollectionRepository.importEncodedCollection(
            collectionId,
            collectionBytes,
            now(),
        )
    }

    /**
     * Returns the encoded-collection bytes for a MEMORIZE candidate. A loose `.memorize`
     * is already the collection JSON. A `.memorize.json.zip` record-bundle is unwrapped to
     * its inner `<name>.memorize.json` rather than passing the zip to
     * [MemorizeCollectionRepository.importEncodedCollection].
     */
    private suspend fun memorizeCollectionBytes(candidate: ImportCandidate): ByteArray {
        // The name is lower-cased only for suffix matching. The original name is still used for
        // the collection id and the error text.
        val fileName = candidate.classification.fileName.lowercase(Locale.ROOT)
        val rawBytes = readCandidateBytes(candidate)
        val isBundleZip = fileName.endsWith(".memorize.json.zip")
        if (!isBundleZip) return rawBytes

        // Pick the first entry that IS the collection JSON. Match by filename only
        // (".memorize.json" with no trailing ".zip"), so a nested `.zip` sibling can
        // never be picked as the collection.
        val extracted = zipExtractor.extract(rawBytes).firstOrNull { entry ->
            val leafName = entry.path.replace('\\', '/').substringAfterLast('/').lowercase(Locale.ROOT)
            leafName.endsWith(".memorize.json") && !leafName.endsWith(".memorize.json.zip")
        } ?: throw IllegalStateException(
            "No memorize JSON inside ${candidate.classification.fileName}",
        )
        return extracted.data
    }

    private suspend fun readAnnotationsFromZip(candidate: ImportCandidate): ByteArray {
        val archivePath = when (val source = candidate.source) {
            is ImportSourceRef.StagedFile -> source.path
            is ImportSourceRef.ZipEntry -> "${source.archivePath}.bundle.tmp".also { bundlePath ->
                zipExtractor.extractEntryToFile(
                    cacheFileSystem,
                    source.archivePath,
                    source.entryPath,
                    cacheFileSystem,
                    bundlePath,
                )
            }
        }
        // Enumerate the archive entries to find the inner `.annotations.json`.
        // Match by filename only, so a nested `.zip` sibling can never be mistaken
        // for the annotations JSON. A bundle without it is an import failure.
        // THEN extract only that one entry — never the archive as opaque JSON.
        val entryPaths = zipExtractor.listEntryPaths(cacheFileSystem, archivePath)
        val jsonEntry = entryPaths.firstOrNull { entryPath ->
            val leafName = entryPath.replace('\\', '/')
                .substringAfterLast('/')
                .lowercase(Locale.ROOT)
            // A leaf ending in ".annotations.json.zip" does not end in ".annotations.json", so
            // nested bundle archives are never matched.
            leafName.endsWith(".annotations.json")
        } ?: throw IllegalStateException(
            "No annotations JSON inside ${candidate.classification.fileName}",
        )

        // Extract only the inner `.annotations.json` entry.
        val archiveBytes = cacheFileSystem.read(archivePath)
        if (candidate.source is ImportSourceRef.ZipEntry) runCatching { cacheFileSystem.delete(archivePath) }
        // This matches on the exact raw path from listEntryPaths. Both listings must report the
        // same entry names, or the entry is reported missing.
        val entry = zipExtractor.extract(archiveBytes).firstOrNull { it.path == jsonEntry }
            ?: throw IllegalStateException("Annotations entry missing: $jsonEntry")
        return entry.data
    }

    private suspend fun applyClassicTheme(candidate: ImportCandidate) {
        val bytes = readCandidateBytes(candidate)
        val styleName = AppearanceStylePaths.styleNameFromLegacyThemeFileName(candidate.classification.fileName)
        appearanceStyleRepository.importLegacyTheme(
            bytes.decodeToString(),
            styleName,
            now(),
        )
    }

    private suspend fun applyClassicWordEnhancements(candidate: ImportCandidate) {
        val bytes = readCandidateBytes(candidate)
        val setId = PronunciationLexiconPaths.setIdFromClassicFileName(candidate.classification.fileName)
        pronunciationLexiconRepository.importClassicJson(
            bytes.decodeToString(),
            setId,
        )
    }

    private suspend fun applyProfile(candidate: ImportCandidate) {
        // Classic settings and loose profile files go through the profile repository.
        val bytes = readCandidateBytes(candidate)
        profileRepository.importProfile(
            candidate.classification.fileName,
            bytes,
            now(),
            true,
        )
    }

    private suspend fun readCandidateBytes(candidate: ImportCandidate): ByteArray {
        return when (val source = candidate.source) {
            is ImportSourceRef.StagedFile -> cacheFileSystem.read(source.path)
            is ImportSourceRef.ZipEntry -> {
                // Spill via the archive-based extraction to a temp, read it back, delete.
                val tempPath = "${source.archivePath}.entry.tmp"
                try {
                    zipExtractor.extractEntryToFile(
                        cacheFileSystem,
                        source.archivePath,
                        source.entryPath,
                        cacheFileSystem,
                        tempPath,
                    )
                    cacheFileSystem.read(tempPath)
                } finally {
                    runCatching { cacheFileSystem.delete(tempPath) }
                }
            }
        }
    }

    // ---- helpers ----

    private fun holdReasonFor(kind: ImportKind): String = when (kind) {
        // Every ImportKind has an explicit entry, so the when stays exhaustive without an else. A
        // newly added kind will not compile until it gets a reason.
        ImportKind.CLASSIC_BOOKMARKS,
        ImportKind.ANNOTATIONS,
        -> "annotations.editor_dirty"
        ImportKind.MEMORIZE -> "memorize.editor_dirty"
        ImportKind.CLASSIC_WORD_ENHANCEMENTS,
        ImportKind.TTS_PRONUNCIATION,
        -> "tts.lexicon_editor_dirty"
        ImportKind.CLASSIC_THEME,
        ImportKind.STYLE,
        ImportKind.STYLE_ASSET,
        -> "style_edit"
        ImportKind.PROFILE,
        ImportKind.CLASSIC_SETTINGS,
        ImportKind.PROFILE_SNAPSHOT,
        -> "pending_settings_save"
        ImportKind.NOTES,
        ImportKind.NOTES_FOLDER_MARKER,
        -> "note.editor_dirty"
        ImportKind.READING_PLAN_PROGRESS,
        ImportKind.CUSTOM_READING_PLAN,
        -> "reading_plans.editor_dirty"
        ImportKind.ABBREVIATIONS -> "book_abbreviations.editor_dirty"
        ImportKind.BIBLE_MODULE,
        ImportKind.COMMENTARY_MODULE,
        ImportKind.DICTIONARY_MODULE,
        ImportKind.CROSS_REFERENCE_MODULE,
        ImportKind.SUBHEADINGS_MODULE,
        ImportKind.DEVOTION_MODULE,
        ImportKind.READING_PLAN_MODULE,
        ImportKind.VERSIFICATION_YAML,
        ImportKind.BUNDLE_MARKER,
        ImportKind.MARKUP,
        ImportKind.USER_CROSS_REFERENCES,
        -> "module_read"
        ImportKind.EXTRA_MODULE_REGISTRY -> "extra_registries.write"
        ImportKind.FONT -> "import.apply"
        ImportKind.UNSUPPORTED,
        ImportKind.OMITTED,
        -> "import.apply"
    }

    /** Compute a unique staged path under the session directory (collision-safe). */
    private suspend fun uniqueStagedPath(sessionId: String, fileName: String): String {
        // A clash keeps the extension after the last dot and appends a counter to the stem. For
        // example, "notes.txt" becomes "notes_1.txt" and then "notes_2.txt", "README" becomes
        // "README_1", and "a.tar.gz" becomes "a.tar_1.gz".
        val primary = ImportStagingSchema.stagedFilePath(sessionId, fileName)
        if (!cacheFileSystem.exists(primary)) return primary

        val dot = fileName.lastIndexOf('.')
        val stem = if (dot >= 0) fileName.substring(0, dot) else fileName
        val ext = if (dot >= 0) fileName.substring(dot) else ""
        var counter = 1
        while (true) {
            val candidate = ImportStagingSchema.stagedFilePath(sessionId, "${stem}_$counter$ext")
            if (!cacheFileSystem.exists(candidate)) return candidate
            counter += 1
        }
    }

    // Only the leaf name is kept, so a staged file cannot land outside the session directory. For
    // example, "C:\dir\a.zip" becomes "a.zip", and "dir/" becomes "file".
    private fun sanitizeFileName(fileName: String): String {
        val normalized = fileName.replace('\\', '/')
        val leaf = normalized.substringAfterLast('/')
        return leaf.ifBlank { "file" }
    }

    /**
     * Collapse candidates that resolve to the same concrete installed target, keeping
     * the last one. Candidates with no concrete target (unsupported or empty
     * targetPath) are passed through untouched after the kept ones.
     */
    private fun collapseSameTarget(candidates: List<ImportCandidate>): List<ImportCandidate> {
        // Re-assigning an existing key keeps its original insertion position but stores the later
        // candidate. The last duplicate wins while the position of the first is kept, and sorting
        // reorders everything afterwards.
        val withTarget = LinkedHashMap<String, ImportCandidate>()
        val passThrough = mutableListOf<ImportCandidate>()
        for (candidate in candidates) {
            val target = candidate.targetPath
            // Unsupported candidates and those with an empty target are never de-duplicated. Each
            // one appears once per input.
            if (!candidate.isSupported || target.isEmpty()) {
                passThrough += candidate
                continue
            }
            withTarget[target] = candidate
        }
        return withTarget.values.toList() + passThrough
    }

    private companion object {
        // Tag written into the pending-operation manifests of deferred imports.
        const val PENDING_OPERATION_KIND = "import"
    }
}
