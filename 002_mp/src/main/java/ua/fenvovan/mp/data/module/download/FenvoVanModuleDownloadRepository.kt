/*
 * Downloads, installs, stages and uninstalls modules, and keeps the module registry (the list of
 * downloadable modules) current in a local cache. A registry refresh first compares a remote info
 * version with the cached version. It downloads the full registry only when that version is newer
 * or unknown, trying sources in priority order, and then writes the JSON, info version, sources
 * and registry cache while holding registryCacheMutex. The same mutex guards the two in-memory
 * caches of languages and module lists. Installing downloads the module archive from the first
 * candidate URL that works, lists and plans its entries, then either writes the files to their
 * final paths or stages them with a manifest for a restart; the archive is deleted afterwards in
 * every case. Module lists get their installed and update state from the module catalog plus a
 * scan of module files.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.net.ResumableUrlFileDownloader
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.UrlDownloader
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.data.module.catalog.InstalledModuleFileScanner
import ua.fenvovan.mp.data.module.registry.ModuleRegistryCache
import ua.fenvovan.mp.data.module.registry.FenvoVanRegistryParser
import ua.fenvovan.mp.data.module.registry.UnavailableModuleRegistryCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.UnavailableSqliteDatabaseProvider
import ua.fenvovan.mp.data.style.legacy.LegacyFenvoVanThemeImporter
import ua.fenvovan.mp.data.style.persistence.AppearanceStyleJsonCodec
import ua.fenvovan.mp.data.tts.lexicon.PronunciationLexiconJsonCodec
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource
import ua.fenvovan.mp.domain.module.registry.ModulesFirstStartTimestamp
import ua.fenvovan.mp.domain.module.registry.ModulesUpdateAcknowledgeDatesStore
import ua.fenvovan.mp.domain.module.registry.NoOpModulesUpdateAcknowledgeDatesStore
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlin.Pair
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRefresh
import kotlinx.coroutines.NonCancellable
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import java.util.concurrent.CancellationException
import ua.fenvovan.mp.common.net.HttpUrlEncoder
import ua.fenvovan.mp.common.port.ArchiveEntry
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.UrlDownloadProgress
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.registry.ModuleUpdateAvailability
import ua.fenvovan.mp.domain.module.registry.installedModulePrimaryPath
import ua.fenvovan.mp.domain.tts.lexicon.ClassicWordEnhancementsImport
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.common.port.FileMetadata
import java.io.IOException

/**
 * Returns the kind and abbreviation encoded in a database file name. It returns null when the name
 * does not end in .SQLite3 (ignoring case), when it belongs to a bundle, or when removing the
 * kind's suffix leaves a blank abbreviation. A base name with no recognised suffix counts as a
 * Bible module. bundleRelatedFilePaths uses the result to find the cache files of each database
 * that a bundle installed.
 */
private fun moduleIdentityFromDatabaseFileName(fileName: String): Pair<ModuleKind, String>? {
    if (!fileName.endsWith(".SQLite3", ignoreCase = true)) return null
    val baseName = fileName.dropLast(".SQLite3".length)
    val kind = ModuleFileNameSuffixes.inferKindFromBaseName(baseName) ?: ModuleKind.BIBLE
    if (kind == ModuleKind.BUNDLE) return null
    val suffix = ModuleFileNameSuffixes.databaseModuleSuffixFor(kind)
    val abbreviation = baseName.removeSuffix(suffix)
    if (abbreviation.isBlank()) return null
    return kind to abbreviation
}

/**
 * The 16-byte header that every SQLite 3 database file starts with: the 15 visible characters plus
 * a terminating zero byte. verifyInstalledModuleFiles compares the start of each installed
 * .SQLite3 file against it.
 */
private val SQLITE_HEADER = "SQLite format 3\u0000".encodeToByteArray()

/**
 * True when the file name ends with ".SQLite3" (case-sensitive here) and its base name ends with
 * none of the non-empty module suffixes, so the path is a plain Bible database. Only such files
 * must hold the info and verses tables in verifyInstalledModuleDatabaseOpens. Backslashes are
 * turned into slashes first, so Windows-style paths still yield the file name.
 */
private fun String.isInstalledBibleModuleDatabasePath(): Boolean {
    val fileName = replace('\\', '/').substringAfterLast('/')
    if (!fileName.endsWith(".SQLite3")) return false
    val baseName = fileName.removeSuffix(".SQLite3")
    val activeModuleSuffixes = ModuleFileNameSuffixes.all.filter { it.isNotEmpty() }
    return activeModuleSuffixes.none { baseName.endsWith(it) }
}

/**
 * Truncates rather than rounds to a whole percent, then clamps to 0..1. For example, 0.456 becomes
 * 45.6, toInt gives 45, and the result is 0.45; 1.3 gives 1.0 and -0.2 gives 0.
 */
internal fun Float.roundedToWholePercent(): Float {
    return (this * 100).toInt().coerceIn(0, 100) / 100f
}

/**
 * The share of totalBytes reached by this byte count, clamped to 0..1: 50 of 200 gives 0.25 and
 * 300 of 200 gives 1.0. It is null when the total is null, zero or negative, so callers can show
 * indeterminate progress.
 */
internal fun Long.downloadFraction(totalBytes: Long?): Float? {
    return if (totalBytes != null && totalBytes > 0) {
        (toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0).toFloat()
    } else {
        null
    }
}

/**
 * Turns an operation id into one path segment. After trimming, every character other than a
 * letter, digit, '-', '_' or '.' becomes '_', so " BIBLE-a b/c " becomes "BIBLE-a_b_c". A blank
 * result becomes "module-operation". install and uninstall apply it before the id is used in
 * archive and staging paths.
 */
private fun String.toSafePathSegment(): String {
    return trim()
        .map { character ->
            if (character.isLetterOrDigit() || character == '-' || character == '_' || character == '.') {
                character
            } else {
                '_'
            }
        }
        .joinToString("")
        .ifBlank { "module-operation" }
}

// Internal, because the other files of this package log failures with it too.
internal fun Throwable.withCauses(): String {
    // Lists the exception and its causes, outermost first, each as its toString, for example
    // "java.io.IOException: read failed <- caused by: java.net.SocketException: reset".
    return generateSequence(this) { it.cause }
        .map { it.toString() }
        .toList()
        .joinToString(" <- caused by: ")
}

/**
 * Implements registry loading, module install and module uninstall behind three domain interfaces.
 * fileSystem holds the installed app files and is what verification, scans and size checks read.
 * cacheFileSystem holds the registry cache files, downloaded archives and the module-operations
 * manifests. The internal members are read by the helper types of this package that receive the
 * repository as an argument. The default id providers append Random.nextLong(), so two operations
 * on the same module get different archive and staging paths.
 */
class FenvoVanModuleDownloadRepository(
    internal val urlDownloader: UrlDownloader,
    internal val zipArchiveExtractor: ZipArchiveExtractor,
    internal val fileSystem: FileSystem,
    internal val cacheFileSystem: FileSystem,
    internal val logger: Logger? = null,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val registrySources: List<ModuleRegistrySource> = FenvoVanRegistrySources.production,
    internal val moduleDownloadUrlTransform: (originalUrl: String) -> String = { it },
    private val registryParser: FenvoVanRegistryParser = FenvoVanRegistryParser(),
    internal val downloadPlanner: FenvoVanModuleDownloadPlanner = FenvoVanModuleDownloadPlanner(),
    internal val registryCache: ModuleRegistryCache = UnavailableModuleRegistryCache,
    private val moduleStorageDatabaseProvider: SqliteDatabaseProvider =
        UnavailableSqliteDatabaseProvider,
    internal val json: Json = Json {
        // Lets registry, manifest and cache files that carry extra fields still decode.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and missing nullable properties decode as
        // null.
        explicitNulls = false
    },
    private val onInstalledModulesChanged: suspend () -> Unit = {},
    private val modulesUpdateAcknowledgeDatesStore: ModulesUpdateAcknowledgeDatesStore =
        NoOpModulesUpdateAcknowledgeDatesStore,
    private val modulesFirstStartTimestamp: ModulesFirstStartTimestamp? = null,
    private val registryCacheUiLanguage: () -> String = { "" },
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val legacyThemeImporter: LegacyFenvoVanThemeImporter = LegacyFenvoVanThemeImporter(),
    private val appearanceStyleJsonCodec: AppearanceStyleJsonCodec = AppearanceStyleJsonCodec(),
    private val pronunciationLexiconJsonCodec: PronunciationLexiconJsonCodec = PronunciationLexiconJsonCodec(),
    private val remapClassicPinToPivot: (String, PronunciationVersePin) -> PronunciationVersePin = { _, pin -> pin },
    private val now: () -> String = { Clock.System.now().toString() },
    private val operationIdProvider: (DownloadableModule) -> String = { module ->
        "${module.kind.name}-${module.fileName}-${Random.nextLong()}"
    },
    private val deleteOperationIdProvider: (ModuleKind, String) -> String = { kind, installFileName ->
        "DELETE-${kind.name}-$installFileName-${Random.nextLong()}"
    },
    ) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {
    // Finds module files on fileSystem; listInstalledModules adds only those of its non-Bible
    // results that the catalog does not already list.
    private val installedModuleFileScanner = InstalledModuleFileScanner(fileSystem)

    // One downloader serves every candidate URL of every install and writes each archive into
    // cacheFileSystem.
    private val archiveDownloader = ResumableUrlFileDownloader(
        urlDownloader = urlDownloader,
        logger = logger,
    )

    // Held while the cached registry is read or rewritten and while the memory caches below are
    // read or filled. Network downloads in resolveRegistry run outside it, so a slow source does
    // not block cached reads.
    internal val registryCacheMutex = Mutex()

    // Registry languages remembered after the first non-empty read, and reset to null by
    // clearMemoryRegistryCache.
    private var memoryRegistryLanguages: List<String>? = null

    // Module lists keyed by listCacheKey, filled on first read and emptied whenever
    // clearMemoryRegistryCache runs.
    internal val memoryModulesByListKey = mutableMapOf<String, List<DownloadableModule>>()

    // Test registry is used only when every configured source is a test source.
    private val useTestRegistry = registrySources.isNotEmpty() && registrySources.all { it.test }

    // loadRegistry revalidates or downloads the registry, then each module's installed and update
    // state comes from a fresh scan. It throws ModuleDownloadException only when every source
    // fails and nothing is cached.
    override suspend fun loadModuleRegistry(): ModuleRegistry = withContext(dispatcherProvider.io) {
        val registry = loadRegistry()
        withInstalledModuleState(registry)
    }

    // Only checks that the SQLite registry cache file or the cached registry JSON exists; a true
    // result does not mean the content parses.
    override suspend fun hasCachedModuleRegistry(): Boolean = withContext(dispatcherProvider.io) {
        cacheFileSystem.exists("module-registry/registry-cache.SQLite3") ||
            cacheFileSystem.exists("module-registry/registry.json")
    }

    private companion object {
        /**
         * Must stay equal to REGISTRY_INFO_CACHE_PATH: cacheRegistryInfoVersion writes the info
         * file under that constant, and loadCachedModuleRegistryInfoVersion reads it under this
         * one.
         */
        private const val cachedModuleRegistryInfoPath = "module-registry/registry_info.json"

        /**
         * Names the same file as REGISTRY_RELATIVE_PATH and the literal path
         * downloadRegistryFromSources writes; loadCachedRegistryJsonVersion reads through this
         * constant.
         */
        private const val cachedModuleRegistryPath = "module-registry/registry.json"

        const val REGISTRY_SOURCE_ATTEMPT_TIMEOUT_MS = 30_000L

        const val REGISTRY_INFO_CACHE_PATH = "module-registry/registry_info.json"

        /**
         * Each registry or info download gets 30 seconds in total through withTimeout. On expiry
         * the TimeoutCancellationException counts as a failed source, not as cancellation of the
         * caller.
         */
        const val registryDownloadTimeoutMs = 30_000L

        private const val REGISTRY_RELATIVE_PATH = "module-registry/registry.json"
}

    // Makes no network call. It reads the registry cache, or else the registry JSON, while holding
    // the lock, and applies installed state after releasing it. It returns null when nothing is
    // cached or the JSON does not parse.
    override suspend fun loadCachedModuleRegistry(): ModuleRegistry? = withContext(dispatcherProvider.io) {
        val registry = registryCacheMutex.withLock {
            loadCachedModuleRegistryOrNull()
        } ?: return@withContext null
        withInstalledModuleState(registry)
    }

    // Returns the first version found in the registry cache, then the info file, then the registry
    // JSON.
    override suspend fun loadCachedModuleRegistryVersion(): Long? = withContext(dispatcherProvider.io) {
        registryCacheMutex.withLock {
            resolveCachedModuleRegistryVersion()
        }
    }

    // Uses up to three steps: the memory value, then the registry cache, then a full cached load
    // followed by a second read. An empty result is never stored, so the next call tries every
    // step again.
    override suspend fun loadCachedModuleRegistryLanguages(): List<String> = withContext(dispatcherProvider.io) {
        registryCacheMutex.withLock {
            memoryRegistryLanguages?.takeIf { values -> values.isNotEmpty() }?.let { values ->
                return@withContext values
            }

            registryCache.loadRegistryLanguages()
                ?.filter { value -> value.isNotBlank() }
                ?.takeIf { values -> values.isNotEmpty() }
                ?.let { values ->
                    memoryRegistryLanguages = values
                    return@withLock values
                }

            // Load the full registry, then read the cached languages again.
            loadCachedModuleRegistryOrNull()
            registryCache.loadRegistryLanguages()
                ?.filter { value -> value.isNotBlank() }
                ?.takeIf { values -> values.isNotEmpty() }
                ?.let { values ->
                    memoryRegistryLanguages = values
                    return@withLock values
                }

            emptyList()
        }
    }

    override suspend fun loadCachedListedDownloadableModules(
        listFilter: ModuleRegistryListFilter,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        // The key has no language part; for a filter named ALL it is "ALL:".
        val cacheKey = listCacheKey(language = null, listFilter = listFilter)
        registryCacheMutex.withLock {
            memoryModulesByListKey[cacheKey]
        }?.let { return@withContext it }

        val sqliteModules = registryCacheMutex.withLock {
            // Loaded while the lock is held; a miss here reads registryCache.loadModules for this
            // filter.
            memoryModulesByListKey[cacheKey] ?: registryCache.loadModules(listFilter)
        }
        // Another caller may have filled the cache while the modules were loading.
        registryCacheMutex.withLock {
            memoryModulesByListKey[cacheKey]
        }?.let { return@withContext it }
        // The first list stored for a key is reused until clearMemoryRegistryCache empties the
        // map.
        registryCacheMutex.withLock {
            memoryModulesByListKey[cacheKey] = sqliteModules
        }
        sqliteModules
    }

    override suspend fun loadCachedDownloadableModulesForLanguage(
        language: String,
        listFilter: ModuleRegistryListFilter,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        // Delegates to CachedModulesForLanguageLoader on the IO dispatcher.
        loadCachedDownloadableModulesForLanguageInternal(
            language = language,
            listFilter = listFilter,
        )
    }

    override suspend fun loadCachedDownloadableModulesMatching(
        keys: Collection<Pair<ModuleKind, String>>,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        // Delegates to InstalledModulesMatchingLoader on the IO dispatcher.
        loadCachedDownloadableModulesMatchingInternal(keys)
    }

    override suspend fun withInstalledModuleState(
        modules: List<DownloadableModule>,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        // The public variant always rescans installed modules instead of keeping the modules' own
        // flags.
        withInstalledModuleState(modules, rescanInstalledFiles = true)
    }

    // A cold flow: each collection reloads the cached registry, emits Downloading only while a
    // full registry download runs, then emits one Available. Unlike loadRegistry, a failure in
    // resolveRegistry is not replaced by the cache; it fails the flow.
    override fun refreshModuleRegistry(
        force: Boolean,
        loadFullCachedModuleRegistry: Boolean,
    ): Flow<ModuleRegistryRefresh> = channelFlow {
        val cachedModuleRegistry = withContext(dispatcherProvider.io) {
            loadCachedModuleRegistryLocked(loadFullCachedModuleRegistry)
        }

        // With force, the info-version check is skipped and the full registry is always
        // downloaded. Progress values are fractions, or null while the total is unknown.
        val (registry, registryUpdated) = resolveRegistry(
            cachedModuleRegistry,
            forceFullDownload = force,
            onProgress = { progress -> send(ModuleRegistryRefresh.Downloading(progress)) },
        )
        val moduleRegistry = withContext(dispatcherProvider.io) {
            moduleRegistryForRefresh(loadFullCachedModuleRegistry, registryUpdated, registry)
        }

        send(
            ModuleRegistryRefresh.Available(
                moduleRegistry = moduleRegistry,
                registryUpdated = registryUpdated,
            ),
        )
    }

    // Emits RESOLVING, DOWNLOADING with progress, and UNZIPPING. It then emits either INSTALLING
    // and INSTALLED, or STAGING and READY_FOR_RESTART, both carrying the operation id. The archive
    // delete in finally runs under NonCancellable, so it still completes when the collector
    // cancels.
    override fun install(
        module: DownloadableModule,
        relativePathsToIgnore: Set<String>?,
    ): Flow<ModuleDownloadProgress> = channelFlow {
        // The sanitized id also names this operation's archive in the cache, so concurrent
        // installs do not share a file.
        val operationId = operationIdProvider(module).toSafePathSegment()
        logger?.log("Module download started: ${module.abbreviation}, operationId=$operationId")
        val archivePath = ModuleCacheSchema.moduleDownloadArchivePath(operationId = operationId)
        try {
            send(ModuleDownloadProgress(ModuleDownloadStage.RESOLVING))

            send(ModuleDownloadProgress(ModuleDownloadStage.DOWNLOADING))
            // Every progress value from the downloader is forwarded to the collector.
            downloadFromCandidates(module, archivePath) { progress -> send(progress) }

            send(ModuleDownloadProgress(ModuleDownloadStage.UNZIPPING))
            // Listing and planning run on the default dispatcher; file writes run on the IO
            // dispatcher.
            val archiveEntries = withContext(dispatcherProvider.default) { listArchiveEntries(archivePath) }
            logger?.log(
                "Module download archive listed: ${module.abbreviation}, entries=${archiveEntries.size}: " +
                    archiveEntries.joinToString { it.path },
            )
            val plan = withContext(dispatcherProvider.default) {
                // A null relativePathsToIgnore becomes an empty set inside buildStagingPlan.
                buildStagingPlan(module, archiveEntries, operationId, relativePathsToIgnore)
            }

            if (canInstallDirectly(module, plan)) {
                // Files go straight into their final location, so the module is installed right away.
                send(ModuleDownloadProgress(ModuleDownloadStage.INSTALLING))
                withContext(dispatcherProvider.io) { installDirectly(plan, module, archivePath) }

                // The set of installed modules changed on disk.
                onInstalledModulesChanged()
                logger?.log(
                    "Module download installed successfully: ${module.abbreviation}, operationId=${plan.operationId}, " +
                        "files=${plan.stagedFiles.size}",
                )
                // Measured from the files now on disk, so it is null when none of the planned
                // targets is found.
                val size = installedSizeBytes(plan)
                send(
                    ModuleDownloadProgress(
                        stage = ModuleDownloadStage.INSTALLED,
                        operationId = plan.operationId,
                        installedSizeBytes = size,
                    ),
                )
            } else {
                // Files are copied into this operation's staging directory and take effect after a restart.
                send(ModuleDownloadProgress(ModuleDownloadStage.STAGING))
                withContext(dispatcherProvider.io) { stageFiles(plan, module, archivePath) }
                logger?.log(
                    "Module download staged successfully: ${module.abbreviation}, operationId=${plan.operationId}, " +
                        "files=${plan.stagedFiles.size}",
                )
                send(ModuleDownloadProgress(ModuleDownloadStage.READY_FOR_RESTART, operationId = plan.operationId))
            }
        } catch (t: Throwable) {
            logger?.log("Module download failed: ${module.abbreviation}, operationId=$operationId: ${t.withCauses()}")
            throw t
        } finally {
            // The downloaded archive is removed whether or not the install succeeded.
            withContext(NonCancellable) { cleanUpArchive(archivePath) }
        }
    }

    // Only stages the deletion; the flow ends with READY_FOR_RESTART and the operation id. It
    // deletes no file directly.
    override fun uninstall(
        kind: ModuleKind,
        abbreviation: String,
        relativePathsToKeep: Set<String>,
    ): Flow<ModuleDownloadProgress> = channelFlow {
        val operationId = deleteOperationIdProvider(kind, abbreviation).toSafePathSegment()
        logger?.log("Module deletion staging started: $abbreviation, kind=${kind.name}, operationId=$operationId")
        send(ModuleDownloadProgress(ModuleDownloadStage.DELETING))

        try {
            val deletionPlan = withContext(dispatcherProvider.io) {
                // uninstallDeletionPlan builds the deletion plan from the kind, abbreviation, kept
                // paths and operation id.
                stageModuleDeletion(
                    kind = kind,
                    abbreviation = abbreviation,
                    relativePathsToKeep = relativePathsToKeep,
                    operationId = operationId,
                )
            }
            logger?.log(
                "Module deletion staged successfully: $abbreviation, kind=${kind.name}, operationId=$operationId, " +
                    "files=${deletionPlan.relatedFiles.appPaths.size + deletionPlan.relatedFiles.cachePaths.size}, " +
                    "removedPendingUpdates=${deletionPlan.removedPendingUpdates}",
            )
            send(ModuleDownloadProgress(ModuleDownloadStage.READY_FOR_RESTART, operationId = operationId))
        } catch (throwable: Throwable) {
            // Cancellation passes through without a failure log.
            if (throwable is CancellationException) throw throwable
            logger?.log(
                "Module deletion staging failed: $abbreviation, kind=${kind.name}, operationId=$operationId: " +
                    throwable.withCauses(),
            )
            throw throwable
        }
    }

    // Tries the candidate URLs in order; the first successful download ends the search.
    private suspend fun downloadFromCandidates(
        module: DownloadableModule,
        archivePath: String,
        onProgress: suspend (ModuleDownloadProgress) -> Unit,
    ) {
        // Tells an empty candidate list apart from a list whose every URL failed, which picks the
        // exception message.
        var attemptedUrl = false
        var lastThrowable: Throwable? = null

        for (candidateUrl in module.candidateUrls) {
            attemptedUrl = true
            val transformedUrl = moduleDownloadUrlTransform(candidateUrl)
            // The URL is transformed (unchanged by default), then passed through HttpUrlEncoder;
            // logs show this final form.
            val url = HttpUrlEncoder.encodeIllegalCharacters(transformedUrl)
            try {
                val sizeBytes = withContext(dispatcherProvider.io) {
                    // Each attempt starts with no reported value. A report of 1000 of 4000 bytes
                    // sends 0.25, and later reports that give the same fraction are dropped. With
                    // an unknown total, null is sent once.
                    var lastReportedFraction: Float? = null
                    archiveDownloader.download(
                        url = url,
                        fileSystem = cacheFileSystem,
                        targetPath = archivePath,
                        onProgress = { (downloaded, total) ->
                            val nextFraction = if (total != null && total > 0L) {
                                (downloaded.toFloat() / total).coerceIn(0f, 1f)
                            } else {
                                null
                            }
                            if (nextFraction != lastReportedFraction) {
                                lastReportedFraction = nextFraction
                                onProgress(
                                    ModuleDownloadProgress(
                                        ModuleDownloadStage.DOWNLOADING,
                                        module.abbreviation,
                                        nextFraction,
                                    ),
                                )
                            }
                        },
                    )
                }
                // The size on disk is read only for the success log.
                val persistedSize = withContext(dispatcherProvider.io) {
                    cacheFileSystem.sizeBytes(archivePath)
                }
                logger?.log(
                    "Module download source succeeded: ${module.abbreviation}: $url ($sizeBytes bytes, archiveOnDisk=$persistedSize, registrySizeBytes=${module.sizeBytes})",
                )
                return
            } catch (throwable: Throwable) {
                // Cancellation stops the loop; any other error moves on to the next candidate.
                if (throwable is CancellationException) throw throwable
                lastThrowable = throwable
                logger?.log("Module download source failed: $url: ${throwable.withCauses()}")
            }
        }

        // Only the last failure becomes the cause; earlier ones are in the log.
        throw ModuleDownloadException(
            message = if (!attemptedUrl) {
                "No downloadable URL is defined for ${module.abbreviation}."
            } else {
                "No downloadable URL succeeded for ${module.abbreviation}."
            },
            cause = lastThrowable,
        )
    }

    // Target paths of the probe staging plan that already exist on disk.
    suspend fun planExistingTargetPaths(
        module: DownloadableModule,
        archiveEntries: List<ArchiveEntry>,
    ): Set<String> =
        downloadPlanner.planStaging(
            module,
            archiveEntries,
            "existing-targets",
            null,
            emptySet(),
        ).stagedFiles.map { it.targetPath }.filter { fileSystem.exists(it) }.toSet()

    // Collects what deleting a bundle would remove. The app paths are the bundle's installed files
    // still on disk, minus those BundleExtraFiles.filesToDelete keeps for relativePathsToKeep. The
    // cache paths are those derived from the bundle's databases and deleted styles.
    suspend fun bundleRelatedFilePaths(
        abbreviation: String,
        relativePathsToKeep: Set<String>,
    ): ModuleRelatedFilePaths {
        // A missing marker file gives an empty extra-file listing.
        val markerPath = ModuleStorageSchema.bundleMarkerPath(abbreviation)
        val listing =
            if (fileSystem.exists(markerPath)) {
                BundleExtraFiles.parseBundleMarkerListing(
                    fileSystem.read(markerPath).decodeToString(),
                )
            } else {
                emptyList()
            }
        // Sibling pronunciation lexicon files are added before the existence filter, so only files
        // present on disk remain.
        val potentialFiles =
            expandTtsLexiconSiblingPaths(
                BundleExtraFiles.allBundleInstalledPaths(abbreviation, listing),
            )
                .filter { fileSystem.exists(it) }
        val installedFiles =
            BundleExtraFiles.filesToDelete(
                allInstalledPaths = potentialFiles,
                relativePathsToKeep = relativePathsToKeep,
            )
        // One size snapshot serves every database lookup below.
        val sizeCalculator = ModuleInstalledFileSizeCalculator(fileSystem, cacheFileSystem)
        val sizeIndex = sizeCalculator.snapshot()
        // Each deleted database contributes the cache paths that the size index links to its kind
        // and abbreviation. Other files add nothing, because moduleIdentityFromDatabaseFileName
        // returns null for them.
        val derivedCacheRoots =
            installedFiles.flatMap { path ->
                val fileName = path.substringAfterLast('/')
                val moduleIdentity = moduleIdentityFromDatabaseFileName(fileName)
                if (moduleIdentity == null) {
                    emptyList()
                } else {
                    sizeIndex.relatedFilePaths(
                        kind = moduleIdentity.first,
                        abbreviation = moduleIdentity.second,
                    ).cachePaths
                }
            }
        // Styles deleted together with listing paths also lose their appearance style cache paths.
        val loadedStyleCacheRoots =
            BundleExtraFiles.styleNamesDeletedWithListingPaths(
                listingPaths = BundleExtraFiles.extraListingPaths(listing),
                relativePathsToKeep = relativePathsToKeep,
            ).map(ModuleCacheSchema::appearanceStyleCachePath)
        // Duplicates are dropped and first-seen order is kept.
        val cacheRoots = (derivedCacheRoots + loadedStyleCacheRoots).distinct()
        return ModuleRelatedFilePaths(
            appPaths = installedFiles,
            cachePaths = cacheRoots,
        )
    }

    // canInstallDirectlyCheck returns a function, which is invoked with the IO coroutine scope to
    // give the decision.
    private suspend fun canInstallDirectly(
        module: DownloadableModule,
        plan: ModuleDownloadStagingPlan,
    ): Boolean =
        withContext(dispatcherProvider.io) {
            canInstallDirectlyCheck(
                module = module,
                plan = plan,
                repository = this@FenvoVanModuleDownloadRepository,
            )(this)
        }

    // ListArchiveEntries reads the entry list of the downloaded archive.
    private suspend fun listArchiveEntries(archivePath: String): List<ArchiveEntry> =
        ListArchiveEntries(this, archivePath)()

    private suspend fun buildStagingPlan(
        module: DownloadableModule,
        archiveEntries: List<ArchiveEntry>,
        operationId: String,
        relativePathsToIgnore: Set<String>?,
    ): ModuleDownloadStagingPlan =
        ModuleStagingPlanBuilder(this, module, archiveEntries, operationId, relativePathsToIgnore.orEmpty())()

    private suspend fun installDirectly(
        plan: ModuleDownloadStagingPlan,
        module: DownloadableModule,
        archivePath: String,
    ) = InstallStagedFiles(plan, this, archivePath, module)()

    private suspend fun stageFiles(
        plan: ModuleDownloadStagingPlan,
        module: DownloadableModule,
        archivePath: String,
    ) = StageFilesAndWriteManifest(plan, this, module, archivePath)()

    // A failed delete is only logged, so it cannot replace the install's own result.
    private suspend fun cleanUpArchive(archivePath: String) {
        // DeleteArchiveResult returns a result, and its failure is turned into a log line.
        DeleteArchiveResult(this, archivePath)().onFailure { exception ->
            logger?.log("Module download archive could not be deleted: $archivePath: ${exception.withCauses()}")
        }
    }

    private suspend fun stageModuleDeletion(
        kind: ModuleKind,
        abbreviation: String,
        relativePathsToKeep: Set<String>,
        operationId: String,
    ): ModuleDeletionPlan = uninstallDeletionPlan(kind, abbreviation, relativePathsToKeep, operationId)

    private suspend fun loadCachedDownloadableModulesForLanguageInternal(
        language: String,
        listFilter: ModuleRegistryListFilter,
    ): List<DownloadableModule> = CachedModulesForLanguageLoader(language, this, listFilter)()

    private suspend fun loadCachedDownloadableModulesMatchingInternal(
        keys: Collection<Pair<ModuleKind, String>>,
    ): List<DownloadableModule> = InstalledModulesMatchingLoader(keys, this)()

    // Removes every pending install manifest in module-operations for this kind and abbreviation,
    // with its staged files and operation directory, and returns how many it removed. Manifests
    // that cannot be read are logged, skipped and not counted.
    suspend fun removePendingInstallOperations(
        kind: ModuleKind,
        abbreviation: String
    ): Int {
        return cacheFileSystem.listFiles("module-operations")
            .filter { metadata -> metadata.path.endsWith(".json") }
            .count { metadata ->
                val manifest = runCatching {
                    json.decodeFromString(
                        PendingModuleOperationManifest.serializer(),
                        cacheFileSystem.read(metadata.path).decodeToString()
                    )
                }.getOrElse { exception ->
                    logger?.log("Pending module operation could not be checked for cleanup: ${metadata.path}: ${exception.withCauses()}")
                    return@count false
                }
                // Kinds are compared ignoring case, because toPendingOperation stores the
                // lowercase kind name. Abbreviations are compared ignoring case too, and only
                // "install" manifests match.
                if (
                    manifest.operation != "install" ||
                    !manifest.kind.equals(kind.name, ignoreCase = true) ||
                    !manifest.abbreviation.equals(abbreviation, ignoreCase = true)
                ) {
                    return@count false
                }

                // Staged files go first, then the operation directory, then the manifest.
                manifest.stagedFiles.forEach { file ->
                    cacheFileSystem.delete(file.stagingPath)
                }
                cacheFileSystem.delete("module-operations/${manifest.id}")
                cacheFileSystem.delete(metadata.path)
                true
            }
    }

    // Prefers a fresh or confirmed registry, then the cached one. Only if both are missing does it
    // throw, with the last failure as cause.
    private suspend fun loadRegistry(): ModuleRegistry {
        // Only reading the cached registry is guarded by the mutex; resolving runs outside it.
        val cached = registryCacheMutex.withLock { loadCachedModuleRegistryOrNull() }
        // With a cached registry whose version is not older than the remote info version, this
        // returns the cache without downloading.
        val fresh = runCatching {
            resolveRegistry(cached, false).registry
        }.onFailure { exception ->
            if (exception is CancellationException) {
                throw exception
            }
        }
        fresh.getOrNull()?.let { return it }

        if (cached != null) {
            logger?.log("Using cached module registry after all registry sources failed.")
            return cached
        }

        val lastFailure = fresh.exceptionOrNull()
        val failureSuffix = lastFailure?.let { " Last failure: ${it.withCauses()}" }.orEmpty()
        logger?.log("Module registry could not be downloaded and no cached registry is available.$failureSuffix")
        throw ModuleDownloadException(
            "Module registry could not be downloaded.",
            lastFailure
        )
    }

    // Downloads only when needed. With cache version 120 and remote info 120, the cache is
    // returned with registryUpdated false. Remote info 121, or no info version at all, leads to a
    // full download.
    private suspend fun resolveRegistry(
        cachedModuleRegistry: ModuleRegistry?,
        forceFullDownload: Boolean,
        onProgress: suspend (Float?) -> Unit = {},
    ): ResolvedRegistry {
        if (!forceFullDownload && cachedModuleRegistry != null) {
            val remoteVersion = fetchRemoteRegistryVersion()
            if (remoteVersion != null && remoteVersion <= cachedModuleRegistry.version) {
                return ResolvedRegistry(
                    registry = cachedModuleRegistry,
                    registryUpdated = false,
                )
            }
        }

        logger?.log(
            "Module registry full download started." +
                (if (forceFullDownload) " (forced)" else "") +
                cachedModuleRegistry?.let { cached -> " cachedVersion=${cached.version}" }.orEmpty(),
        )
        val registry = downloadRegistryFromSources(cachedModuleRegistry, onProgress)
        // A download that returned the cache because it was older keeps the same version, so
        // updated is false.
        val updated = cachedModuleRegistry == null || registry.version > cachedModuleRegistry.version
        logger?.log("Module registry full download finished: version=${registry.version}, updated=$updated")
        return ResolvedRegistry(
            registry = registry,
            registryUpdated = updated,
        )
    }

    // Returns the first version parsed from a source's info URL, caching it on the way. When every
    // source fails, it falls back to the last cached info version, and returns null only when that
    // is missing too.
    private suspend fun fetchRemoteRegistryVersion(): Long? {
        var lastError: Throwable? = null
        resolveActiveRegistrySources().forEach { source ->
            val url = source.infoUrl.trim()
            // A blank info URL is skipped without a log.
            if (url.isBlank()) return@forEach

            try {
                val body = downloadRegistryBytes(url) {}.decodeToString()
                val version = registryParser.parseInfo(body)
                cacheRegistryInfoVersion(version)
                return version
            } catch (error: Throwable) {
                // Timeouts count as a failed source; any other cancellation propagates.
                if (error is CancellationException && error !is TimeoutCancellationException) {
                    throw error
                }
                lastError = error
                logger?.log(
                    "Module registry info source failed: $url: ${error.withCauses()}",
                )
            }
        }

        // Offline, resolveRegistry compares against the last fetched info version. When that
        // matches the cached registry, no full download is attempted.
        val cachedVersion = loadCachedModuleRegistryInfoVersion()
        if (cachedVersion != null) {
            return cachedVersion
        }

        lastError?.let { error ->
            logger?.log(
                "Module registry info could not be fetched; falling back to full registry download. " +
                    "Last failure: ${error.withCauses()}",
            )
        }
        return null
    }

    // A failed write is only logged, so the returned version is still used; cancellation is
    // rethrown.
    private suspend fun cacheRegistryInfoVersion(version: Long) {
        try {
            val payload = json.encodeToString(
                RegistryInfoCacheDto.serializer(),
                RegistryInfoCacheDto(version = version),
            ).encodeToByteArray()
            cacheFileSystem.writeAtomically(REGISTRY_INFO_CACHE_PATH, payload)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger?.log("Module registry info cache could not be saved: ${error.withCauses()}")
        }
    }

    // A missing file returns null without a log, through a non-local return out of runCatching.
    // Read or parse errors are logged and give null.
    private suspend fun loadCachedModuleRegistryInfoVersion(): Long? {
        return runCatching {
            if (!cacheFileSystem.exists(cachedModuleRegistryInfoPath)) {
                return null
            }

            registryParser.parseInfo(cacheFileSystem.read(cachedModuleRegistryInfoPath).decodeToString())
        }.onFailure { error ->
                logger?.log("Cached module registry info could not be loaded: ${error.withCauses()}")
            }
            .getOrNull()
    }

    // Falls back from the registry cache to the cached info file, then to the cached registry JSON.
    private suspend fun resolveCachedModuleRegistryVersion(): Long? {
        return registryCache.loadVersion()
            ?: loadCachedModuleRegistryInfoVersion()
            ?: loadCachedRegistryJsonVersion()
    }

    // Parses the whole cached registry JSON just to read its version.
    private suspend fun loadCachedRegistryJsonVersion(): Long? {
        return runCatching {
            if (!cacheFileSystem.exists(cachedModuleRegistryPath)) {
                return null
            }

            registryParser.parse(cacheFileSystem.read(cachedModuleRegistryPath).decodeToString()).version
        }.onFailure { error ->
                logger?.log("Cached module registry json version could not be loaded: ${error.withCauses()}")
            }
            .getOrNull()
    }

    // Tries sources in resolveActiveRegistrySources order and returns the first registry that
    // downloads and parses. When a download is older than the cache, it returns the cache at once
    // without writing or trying more sources, e.g. downloaded 118 against cached 120.
    private suspend fun downloadRegistryFromSources(
        cachedModuleRegistry: ModuleRegistry?,
        onProgress: suspend (Float?) -> Unit,
    ): ModuleRegistry {
        var attempted = false
        var lastError: Throwable? = null
        resolveActiveRegistrySources().forEach { source ->
            val registryUrl = source.url.trim()
            // Blank URLs are skipped and do not count as attempted.
            if (registryUrl.isBlank()) return@forEach
            attempted = true
            try {
                logger?.log("Module registry download source trying: $registryUrl")
                // Each source starts as indeterminate progress before its own fractions arrive.
                onProgress(null)
                // Each source keeps its own last reported progress value.
                var lastReportedFraction: Float? = null
                val downloadedRegistry = downloadRegistryBytes(
                    url = registryUrl,
                    onProgress = { progress ->
                        val fraction = progress.fraction
                        if (fraction != lastReportedFraction) {
                            lastReportedFraction = fraction
                            onProgress(fraction)
                        }
                    },
                )
                // The payload may be plain JSON or a ZIP that holds it.
                val registryJson = decodeRegistryPayload(downloadedRegistry)
                val registry = registryParser.parse(registryJson)
                if (cachedModuleRegistry != null && registry.version < cachedModuleRegistry.version) {
                    logger?.log(
                        "Module registry download ignored older version from $registryUrl: " +
                            "downloaded=${registry.version}, cached=${cachedModuleRegistry.version}",
                    )
                    return@downloadRegistryFromSources cachedModuleRegistry
                }
                // All cache writes and the memory reset happen in one lock hold, so a reader
                // holding the lock sees either the old state or the complete new one.
                registryCacheMutex.withLock {
                    cacheFileSystem.writeAtomically("module-registry/registry.json", registryJson.encodeToByteArray())
                    cacheRegistryInfoVersion(registry.version)
                    persistRegistrySources(registry.version, registry.registrySources)
                    clearMemoryRegistryCache()
                    registryCache.save(registry, registryCacheUiLanguage())
                }
                logger?.log("Module registry download source succeeded: $registryUrl, version=${registry.version}")
                return registry
            } catch (error: CancellationException) {
                if (error is TimeoutCancellationException) {
                    lastError = error
                    logger?.log("Module registry source failed: $registryUrl: ${error.withCauses()}")
                } else {
                    throw error
                }
            } catch (error: Throwable) {
                lastError = error
                logger?.log("Module registry source failed: $registryUrl: ${error.withCauses()}")
            }
        }
        // The message tells "none configured" apart from "all failed".
        throw ModuleDownloadException(
            if (!attempted) "No module registry source is defined." else "No module registry source succeeded.",
            lastError,
        )
    }

    // Returns the first non-empty tier, filtered to the active test or production mode and sorted
    // by ascending priority. The sort is stable, so ties keep their order. Sources persisted from
    // a downloaded registry therefore replace the built-in list on later runs.
    private suspend fun resolveActiveRegistrySources(): List<ModuleRegistrySource> {
        // Priority 1: persisted URLs from the most recent downloaded registry.
        val persisted = forActiveRegistryMode(loadPersistedRegistrySources())
        if (persisted.isNotEmpty()) {
            return persisted
                .sortedBy { it.priority }
        }
        // Priority 1.5: URLs from the cached registry JSON.
        val fromCachedJson = forActiveRegistryMode(loadRegistrySourcesFromCachedRegistryJson())
        if (fromCachedJson.isNotEmpty()) {
            return fromCachedJson
                .sortedBy { it.priority }
        }
        // Priority 1.6: URLs from the legacy Classic file.
        val fromLegacyFile = forActiveRegistryMode(loadRegistrySourcesFromLegacyClassicFile())
        if (fromLegacyFile.isNotEmpty()) {
            return fromLegacyFile
                .sortedBy { it.priority }
        }
        // Priority 2: built-in sources; all of them when none matches the active registry mode.
        val builtIn = forActiveRegistryMode(registrySources)
        return builtIn.ifEmpty { registrySources }
            .sortedBy { it.priority }
    }

    // Keeps sources whose test flag matches the active mode and which have at least one non-blank
    // URL.
    private fun forActiveRegistryMode(sources: List<ModuleRegistrySource>): List<ModuleRegistrySource> =
        sources.filter { source ->
            source.test == useTestRegistry && (source.url.isNotBlank() || source.infoUrl.isNotBlank())
        }

    // Writes the sources of a downloaded registry, with its version, to the persisted file that is
    // read first next time. Failures are only logged.
    private suspend fun persistRegistrySources(version: Long, sources: List<ModuleRegistrySource>) {
        // An empty list leaves any earlier persisted file in place.
        if (sources.isEmpty()) return
        runCatching {
            val dto = PersistedRegistryDto(
                version = version,
                registries = sources.map { source ->
                    PersistedRegistrySourceDto(
                        url = source.url,
                        info_url = source.infoUrl,
                        test = source.test,
                        priority = source.priority,
                    )
                },
            )
            cacheFileSystem.writeAtomically(
                path = "module-registry/persisted_registry.json",
                data = json.encodeToString(PersistedRegistryDto.serializer(), dto).encodeToByteArray(),
            )
            logger?.log("Persisted ${sources.size} module registry source(s) from downloaded registry version=$version")
        }.onFailure { throwable ->
            logger?.log("Module registry sources could not be persisted: ${throwable.withCauses()}")
        }
    }

    // A missing file returns an empty list silently; read or parse errors are logged. Either way
    // the next tier is tried.
    private suspend fun loadPersistedRegistrySources(): List<ModuleRegistrySource> {
        return runCatching {
            if (!cacheFileSystem.exists("module-registry/persisted_registry.json")) return@runCatching emptyList()
            registryParser.parsePersistedRegistrySources(
                cacheFileSystem.read("module-registry/persisted_registry.json").decodeToString(),
            )
        }.getOrElse { throwable ->
            logger?.log("Persisted module registry sources could not be loaded: ${throwable.withCauses()}")
            emptyList()
        }
    }

    // Parses the full cached registry JSON only to take its sources.
    private suspend fun loadRegistrySourcesFromCachedRegistryJson(): List<ModuleRegistrySource> = runCatching {
        if (cacheFileSystem.exists("module-registry/registry.json")) {
            registryParser.parse(cacheFileSystem.read("module-registry/registry.json").decodeToString()).registrySources
        } else {
            emptyList()
        }
    }.onFailure { error ->
        logger?.log("Cached module registry json sources could not be loaded: ${error.withCauses()}")
    }.getOrDefault(emptyList())

    // Reads the older persisted source file from the app file system rather than the cache.
    private suspend fun loadRegistrySourcesFromLegacyClassicFile(): List<ModuleRegistrySource> = runCatching {
        val legacyPath = "modules/persisted_registry.json"
        if (fileSystem.exists(legacyPath)) {
            val sources = registryParser.parsePersistedRegistrySources(
                fileSystem.read(legacyPath).decodeToString(),
            )
            // Once persisted, the first tier finds these sources, so this file is used again only
            // while the persisted file is missing, unreadable or holds no source for the active
            // mode.
            if (sources.isNotEmpty()) {
                // Copy the classic sources into the current cache under the cached registry version.
                persistRegistrySources(resolveCachedModuleRegistryVersion() ?: 0L, sources)
                logger?.log(
                    "Migrated ${sources.size} module registry source(s) from classic " + legacyPath,
                )
            }
            sources
        } else {
            emptyList()
        }
    }.onFailure { error ->
        logger?.log("Classic persisted registry sources could not be loaded: ${error.withCauses()}")
    }.getOrDefault(emptyList())

    // The 30-second limit covers the whole transfer, progress callbacks included.
    private suspend fun downloadRegistryBytes(
        url: String,
        onProgress: suspend (UrlDownloadProgress) -> Unit,
    ): ByteArray {
        return withContext(dispatcherProvider.io) {
            withTimeout(registryDownloadTimeoutMs) {
                val downloader = requireNotNull(urlDownloader) { "Module registry downloader is not configured." }
                downloader.download(url, onProgress = onProgress)
            }
        }
    }

    // With a full load requested, this returns the complete cached registry. Otherwise it returns
    // a handle that has only the cached version and no modules, which is enough for
    // resolveRegistry's version comparison. It returns null when no version is cached.
    suspend fun loadCachedModuleRegistryForRefresh(
        loadFullCachedModuleRegistry: Boolean,
    ): ModuleRegistry? {
        if (loadFullCachedModuleRegistry) {
            return loadCachedModuleRegistryOrNull()
        }

        val version = resolveCachedModuleRegistryVersion()
        if (version != null) {
            logger?.log(
                "Module registry refresh: using cached version handle version=$version without loading all modules",
            )
            return ModuleRegistry(
                version = version,
                modules = emptyList(),
            )
        }

        return null
    }

    // Takes the registry cache first. Otherwise it parses the registry JSON and saves the result
    // into the registry cache, resetting the memory caches so they are rebuilt from it. Parse
    // errors are logged and give null.
    private suspend fun loadCachedModuleRegistryOrNull(): ModuleRegistry? {
        registryCache.load()?.let { return it }
        if (!cacheFileSystem.exists(REGISTRY_RELATIVE_PATH)) return null
        return runCatching {
            val payload = cacheFileSystem.read(REGISTRY_RELATIVE_PATH).decodeToString()
            registryParser.parse(payload).also { registry ->
                clearMemoryRegistryCache()
                registryCache.save(registry, registryCacheUiLanguage())
            }
        }.onFailure { error ->
            logger?.log("Cached module registry could not be loaded: ${error.withCauses()}")
        }.getOrNull()
    }

    // Must run whenever the registry cache content changes, or the memoized languages and lists
    // would describe the old registry.
    private fun clearMemoryRegistryCache() {
        memoryRegistryLanguages = null
        memoryModulesByListKey.clear()
    }

    // Combines the filter name with the trimmed, lowercased language, so the filter ALL with " EN
    // " gives "ALL:en" and a null language gives "ALL:".
    internal fun listCacheKey(language: String?, listFilter: ModuleRegistryListFilter): String =
        "${listFilter.name}:${language?.trim()?.lowercase().orEmpty()}"

    // The payload is either plain JSON or a ZIP archive holding the JSON registry.
    private fun decodeRegistryPayload(data: ByteArray): String {
        // Text that starts with "{" after leading whitespace is taken as JSON.
        val decoded = data.decodeToString()
        if (decoded.trimStart().startsWith("{")) return decoded
        // Takes the first file entry whose lowercase name is registry.json, registry, or any .json
        // name, so "data/Registry.JSON" matches.
        val zipEntry = zipArchiveExtractor.extract(data)
            .filterNot { it.directory }
            .firstOrNull { entry ->
                val name = entry.path.replace('\\', '/').substringAfterLast('/').lowercase()
                name == "registry.json" || name == "registry" || name.endsWith(".json")
            } ?: throw ModuleDownloadException("Downloaded registry ZIP does not contain a JSON registry.")
        return zipEntry.data.decodeToString()
    }

    // Merges catalog entries for every kind with file-scanned modules. File results are kept only
    // for non-Bible kinds not already listed under the same kind and lowercase abbreviation.
    private suspend fun listInstalledModules(): List<InstalledModule> {
        val databaseInstalledModules = ModuleKind.entries
            .flatMap { kind -> moduleCatalogRepository.listInstalledModules(kind) }
        val databaseKeys = databaseInstalledModules
            .map { module -> module.kind to module.abbreviation.lowercase() }
            .toSet()
        val fileInstalledModules = installedModuleFileScanner.listInstalledModules()
            .filter { module ->
                module.kind != ModuleKind.BIBLE && (module.kind to module.abbreviation.lowercase()) !in databaseKeys
            }
        return databaseInstalledModules + fileInstalledModules
    }

    // Without a rescan, each module keeps its own locallyPresent and installedSizeBytes, and only
    // the update flag is recomputed. An empty list returns at once, so no scan runs.
    internal suspend fun withInstalledModuleState(
        modules: List<DownloadableModule>,
        rescanInstalledFiles: Boolean,
    ): List<DownloadableModule> {
        if (modules.isEmpty()) {
            return modules
        }

        // Installed modules are matched by kind and case-insensitive abbreviation.
        val installedModulesByKey = if (rescanInstalledFiles) {
            // With duplicate keys, associateBy keeps the last installed module.
            listInstalledModules().associateBy { installedModule ->
                installedModule.kind to installedModule.abbreviation.lowercase()
            }
        } else {
            emptyMap()
        }
        // Null when no first-start timestamp is configured.
        val appInstalledAtEpochMillis = modulesFirstStartTimestamp?.epochMillis()

        return modules.map { downloadableModule ->
            val key = downloadableModule.kind to downloadableModule.abbreviation.lowercase()
            val installedModule = installedModulesByKey[key]
            val locallyPresent = if (rescanInstalledFiles) {
                installedModule != null
            } else {
                downloadableModule.locallyPresent
            }
            val installedSizeBytes = if (rescanInstalledFiles) {
                installedModule?.sizeBytes
            } else {
                downloadableModule.installedSizeBytes
            }
            val installedFilePath = installedModulePrimaryPath(
                kind = downloadableModule.kind,
                abbreviation = downloadableModule.abbreviation,
            )
            // A last-modified time is read only for modules present locally with a known primary
            // path.
            val installedAtEpochMillis = installedFilePath
                ?.takeIf { locallyPresent }
                ?.let { fileSystem.lastModifiedMillis(it) }
            val updateDateEpochMillis = ModuleUpdateAvailability.parseIsoDateToEpochMillis(
                downloadableModule.updateDate,
            )
            // The acknowledged date is looked up by abbreviation alone.
            val acknowledgeDateIso = modulesUpdateAcknowledgeDatesStore.acknowledgedDateIso(
                abbreviation = downloadableModule.abbreviation,
            )
            val acknowledgeDateEpochMillis = ModuleUpdateAvailability.parseIsoDateToEpochMillis(
                acknowledgeDateIso,
            )

            // isNewOrUpdated combines the update, first-start, last-modified and acknowledged
            // times with presence; all other fields are copied unchanged.
            downloadableModule.copy(
                locallyPresent = locallyPresent,
                updateAvailable = ModuleUpdateAvailability.isNewOrUpdated(
                    updateDateEpochMillis = updateDateEpochMillis,
                    firstStartEpochMillis = appInstalledAtEpochMillis,
                    moduleExists = locallyPresent,
                    moduleLastModifiedEpochMillis = installedAtEpochMillis,
                    acknowledgedUpdateDateEpochMillis = acknowledgeDateEpochMillis,
                ),
                installedSizeBytes = installedSizeBytes,
            )
        }
    }

    // The registry variant always rescans.
    internal suspend fun withInstalledModuleState(registry: ModuleRegistry): ModuleRegistry {
        return registry.copy(
            modules = withInstalledModuleState(
                modules = registry.modules,
                rescanInstalledFiles = true,
            ),
        )
    }

    // Builds the manifest that staging writes. removePendingInstallOperations later matches its
    // "install" operation and the lowercase kind name.
    internal fun DownloadableModule.toPendingOperation(
        plan: ModuleDownloadStagingPlan,
    ): PendingModuleOperationManifest {
        return PendingModuleOperationManifest(
            id = plan.operationId,
            operation = "install",
            abbreviation = abbreviation,
            kind = kind.name.lowercase(),
            updateDate = updateDate,
            stagedFiles = plan.stagedFiles.map { file ->
                PendingModuleOperationFile(
                    sourcePath = file.sourcePath,
                    stagingPath = file.stagingPath,
                    targetPath = file.targetPath,
                )
            },
        )
    }

    // Picks the first matching case. Blank sourcePath writes in-memory data. A theme whose target
    // equals its theme install path is converted to a style. A word enhancements file whose target
    // equals its install path is converted to lexicon files. Anything else is extracted as-is.
    internal suspend fun writeStagedFile(
        file: ModuleDownloadStagedFile,
        archivePath: String,
        targetPath: String,
        targetFileSystem: FileSystem,
    ) {
        when {
            // Files without an archive source carry their content in memory.
            file.sourcePath.isBlank() -> {
                targetFileSystem.writeAtomically(
                    path = targetPath,
                    data = file.data,
                )
            }

            BundleExtraFiles.bundleThemeInstallTargetPath(file.sourcePath)
                ?.takeIf { file.targetPath == it } != null -> {
                writeConvertedBundleTheme(
                    sourcePath = file.sourcePath,
                    archivePath = archivePath,
                    targetPath = targetPath,
                    targetFileSystem = targetFileSystem,
                )
            }

            // This branch ignores targetPath and writes one lexicon file per imported language
            // instead.
            BundleExtraFiles.bundleWordEnhancementsInstallTargetPath(file.sourcePath)
                ?.takeIf { file.targetPath == it } != null -> {
                writeConvertedBundleWordEnhancements(
                    sourcePath = file.sourcePath,
                    archivePath = archivePath,
                    targetFileSystem = targetFileSystem,
                )
            }

            else -> {
                // The archive is read from cacheFileSystem and the entry written straight to
                // targetPath.
                zipArchiveExtractor.extractEntryToFile(
                    archiveFileSystem = cacheFileSystem,
                    archivePath = archivePath,
                    entryPath = file.sourcePath,
                    targetFileSystem = targetFileSystem,
                    targetPath = targetPath,
                )
            }
        }
    }

    // Adds to the given paths every pronunciation lexicon file found in the directories
    // of the TTS lexicon paths among them.
    private suspend fun expandTtsLexiconSiblingPaths(paths: List<String>): List<String> {
        // The ordered sets keep the original paths first, in order, and drop duplicates.
        val out = LinkedHashSet<String>()
        out.addAll(paths)
        val dirs = LinkedHashSet<String>()
        paths.forEach { p ->
            val s = p.replace('\\', '/').trim().trimStart('/')
            if (s.startsWith("user/tts/lexicons/") && s.endsWith(".pronunciation.json", ignoreCase = true)) {
                dirs.add(s.substringBeforeLast('/'))
            }
        }
        for (dir in dirs) {
            // Every .pronunciation.json file found is added as listFiles reports its path.
            fileSystem.listFiles(dir).forEach { meta ->
                if (meta.path.endsWith(".pronunciation.json", ignoreCase = true)) {
                    out.add(meta.path)
                }
            }
        }
        return out.toList()
    }

    /**
     * Converts bundled classic word enhancements into pronunciation lexicon files and writes
     * them to the target file system.
     */
    private suspend fun writeConvertedBundleWordEnhancements(
        sourcePath: String,
        archivePath: String,
        targetFileSystem: FileSystem,
    ) {
        // The entry is first extracted to a temporary file in the cache file system so it can be
        // read as text.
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
                classicJson = classicJson,
                remapPinToPivot = remapClassicPinToPivot,
            )
            importedByLanguage.forEach { (language, lexicon) ->
                val path = PronunciationLexiconPaths.languageFile(setId, language)
                val bytes = pronunciationLexiconJsonCodec.encode(lexicon).encodeToByteArray()
                // Each language file is written while the sync apply hold for its path is held.
                syncApplyGate.withSyncApplyHold(path, "tts.lexicon_editor_dirty") {
                    targetFileSystem.writeAtomically(path, bytes)
                }
            }
            // A leftover classic listing file on the app file system is deleted, and any failure
            // to do so is ignored.
            val classicSourcePath = sourcePath.replace('\\', '/').trim().trimStart('/')
            if (BundleExtraFiles.isClassicWordEnhancementsListingPath(classicSourcePath)) {
                runCatching { fileSystem.delete(classicSourcePath) }
            }
            logger?.log("Converted bundle word enhancements to pronunciation lexicon: source=$sourcePath setId=$setId languages=${importedByLanguage.keys.sorted()}")
        } finally {
            // The temporary file is removed on success and on failure; errors from that delete are
            // ignored.
            runCatching { cacheFileSystem.delete(tempPath) }
        }
    }

    // Extracts a legacy theme from the bundle archive and writes it to targetPath as an appearance style;
    // retired original themes are skipped and their target is removed instead.
    private suspend fun writeConvertedBundleTheme(
        sourcePath: String,
        archivePath: String,
        targetPath: String,
        targetFileSystem: FileSystem,
    ) {
        // The theme is first extracted to a temporary file in the cache file system so it can be
        // read as text.
        val tempPath = "module-operations/theme-import-${Clock.System.now().toEpochMilliseconds()}.tmp"
        try {
            zipArchiveExtractor.extractEntryToFile(
                archiveFileSystem = cacheFileSystem,
                archivePath = archivePath,
                entryPath = sourcePath,
                targetFileSystem = cacheFileSystem,
                targetPath = tempPath,
            )
            val themeJson = cacheFileSystem.read(tempPath).decodeToString()
            val rawStyleName = AppearanceStylePaths.styleNameFromLegacyThemeFileName(sourcePath.substringAfterLast('/'))
            val leftoverThemePath = sourcePath.replace('\\', '/').trim().trimStart('/')
            // Only names not retired are imported, after normalizing the style name.
            if (!AppearanceStyleNames.isRetiredFenvoVanOriginalName(rawStyleName)) {
                val styleName = AppearanceStyleNames.normalizeStyleName(rawStyleName)
                syncApplyGate.withSyncApplyHold(
                    path = targetPath,
                    reasonId = "style_edit",
                ) {
                    // The style is built and written inside the hold for targetPath.
                    val style = legacyThemeImporter.importSync(themeJson, styleName, now())
                    val styleBytes = appearanceStyleJsonCodec.encodeStyle(style).encodeToByteArray()
                    targetFileSystem.writeAtomically(targetPath, styleBytes)
                }
                if (BundleExtraFiles.isClassicThemeListingPath(leftoverThemePath)) {
                    runCatching { fileSystem.delete(leftoverThemePath) }
                }
            } else {
                if (BundleExtraFiles.isClassicThemeListingPath(leftoverThemePath)) {
                    runCatching { fileSystem.delete(leftoverThemePath) }
                }
                // For a retired theme the target is deleted, so no style from an earlier install
                // remains under that path.
                runCatching { targetFileSystem.delete(targetPath) }
                logger?.log("Skipped converting retired FenvoVan original theme: source=$sourcePath")
                return
            }
            logger?.log("Converted bundle theme to appearance style: source=$sourcePath target=$targetPath")
        } finally {
            // The finally block also runs after the early return of the retired-theme branch.
            runCatching { cacheFileSystem.delete(tempPath) }
        }
    }

    // Throws ModuleDownloadException at the first problem. Each target must exist, and each
    // .SQLite3 file (ignoring case) must start with the SQLite header. When a database provider is
    // configured, the database must also open.
    internal suspend fun verifyInstalledModuleFiles(targetPaths: List<String>) {
        targetPaths.forEach { targetPath ->
            if (!fileSystem.exists(targetPath)) {
                throw ModuleDownloadException("Installed module file is missing: $targetPath")
            }
            val fileName = targetPath.substringAfterLast('/')
            if (fileName.endsWith(".SQLite3", ignoreCase = true)) {
                // A 10-byte file fails with "too small (10 bytes)"; a full-length header that
                // differs fails as not a SQLite database.
                val header = fileSystem.readPrefix(targetPath, SQLITE_HEADER.size)
                if (header.size < SQLITE_HEADER.size) {
                    throw ModuleDownloadException("Installed module file is too small: $targetPath (${header.size} bytes)")
                }
                if (!header.contentEquals(SQLITE_HEADER)) {
                    throw ModuleDownloadException("Installed module file is not a SQLite database: $targetPath")
                }
                // The open check runs only when a database provider is configured.
                if (moduleStorageDatabaseProvider !is UnavailableSqliteDatabaseProvider) {
                    verifyInstalledModuleDatabaseOpens(targetPath)
                }
            }
        }
    }

    // Opens the file read-only and runs one query, closing it afterwards. A failed open, or a
    // Bible database without both the info and verses tables, throws ModuleDownloadException.
    private suspend fun verifyInstalledModuleDatabaseOpens(targetPath: String) {
        val database = moduleStorageDatabaseProvider.openReadOnlyDatabase(targetPath)
            ?: throw ModuleDownloadException("Installed module SQLite database could not be opened: $targetPath")
        try {
            if (targetPath.isInstalledBibleModuleDatabasePath()) {
                val tables =
                    database.query(
                        """
                        SELECT name
                        FROM sqlite_master
                        WHERE type = 'table' AND name IN ('info', 'verses')
                        """.trimIndent(),
                    ).map { row -> row.stringAt(0) }.toSet()
                if (!(tables.contains("info") && tables.contains("verses"))) {
                    throw ModuleDownloadException("Installed module SQLite database is missing required tables: $targetPath")
                }
            } else {
                // The result is ignored; the query only has to succeed.
                database.query(
                    """
                    SELECT name
                    FROM sqlite_master
                    WHERE type = 'table'
                    LIMIT 1
                    """.trimIndent(),
                )
            }
        } finally {
            database.close()
        }
    }

    // Adds up the sizes of the planned targets found among the listings of "modules" and "user".
    // Targets missing from those listings add 0, and a total of 0 becomes null. For example,
    // targets of 4096 and 1024 bytes give 5120.
    private suspend fun installedSizeBytes(plan: ModuleDownloadStagingPlan): Long? =
        withContext(dispatcherProvider.io) {
            val files = fileSystem.listFiles("modules") + fileSystem.listFiles("user")
            val filesByPath = files.associateBy(FileMetadata::path)
            plan.stagedFiles
                .sumOf { stagedFile -> filesByPath[stagedFile.targetPath]?.sizeBytes ?: 0L }
                .takeIf { sizeBytes -> sizeBytes > 0L }
        }

    // The message falls back to the cause's simple class name when the cause has no message.
    private class DownloadedModuleFileException(
        val filePath: String,
        cause: Throwable
    ) : IOException(cause.message ?: cause::class.java.simpleName, cause)

    // registryUpdated is true when there was no cache or the downloaded version is newer.
    private data class ResolvedRegistry(
        val registry: ModuleRegistry,
        val registryUpdated: Boolean
    )

    // removedPendingUpdates is the number of pending install manifests removed for the module.
    internal data class ModuleDeletionPlan(
        val relatedFiles: ModuleRelatedFilePaths,
        val removedPendingUpdates: Int
    )
}
