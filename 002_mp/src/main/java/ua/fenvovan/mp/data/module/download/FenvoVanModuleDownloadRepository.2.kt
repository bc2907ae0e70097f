package ua.fenvovan.mp.data.module.download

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
import ua.fenvovan.mp.domain.module.ModuleKind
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

/**
 * Operation ids end in Random.nextLong(), so repeated operations on the same kind and install file
 * get distinct ids that are not reproducible between runs.
 */
class FenvoVanModuleDownloadRepository(
    private val urlDownloader: UrlDownloader,
    private val zipArchiveExtractor: ZipArchiveExtractor,
    private val fileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val logger: Logger? = null,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val registrySources: List<ModuleRegistrySource> = FenvoVanRegistrySources.production,
    private val moduleDownloadUrlTransform: (originalUrl: String) -> String = { it },
    private val registryParser: FenvoVanRegistryParser = FenvoVanRegistryParser(),
    private val downloadPlanner: FenvoVanModuleDownloadPlanner = FenvoVanModuleDownloadPlanner(),
    private val registryCache: ModuleRegistryCache = UnavailableModuleRegistryCache,
    private val moduleStorageDatabaseProvider: SqliteDatabaseProvider =
        UnavailableSqliteDatabaseProvider,
    private val json: Json = Json {
        // Registry JSON may carry fields this parser does not model; ignoring unknown keys keeps
        // such entries loadable instead of failing the whole parse.
        ignoreUnknownKeys = true
        // With explicitNulls off, null properties are left out when encoding, and absent keys
        // decode to null only for properties that default to null.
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
        "${module.kind.name}-${module.installFileName}-${Random.nextLong()}"
    },
    private val deleteOperationIdProvider: (ModuleKind, String) -> String = { kind, installFileName ->
        "DELETE-${kind.name}-$installFileName-${Random.nextLong()}"
    },
    ) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    // Installed modules are scanned in fileSystem, while registry caches live in cacheFileSystem;
    // the two roots are never swapped.
    private val installedModuleFileScanner = InstalledModuleFileScanner(fileSystem)
    private val archiveDownloader = ResumableUrlFileDownloader(
        urlDownloader = urlDownloader,
        logger = logger,
    )

    // The in-memory registry fields below are plain mutable state with no locking of their own,
    // and io-dispatcher calls may run in parallel.
    private val registryCacheMutex = Mutex()
    private var memoryRegistryLanguages: List<String>? = null
    private val memoryModulesByListKey = mutableMapOf<String, List<DownloadableModule>>()

    // Test registry is used only when every configured source is a test source.
    private val useTestRegistry = registrySources.isNotEmpty() && registrySources.all { it.test }

    // The registry is loaded first and only then merged with installed module state, so install
    // flags reflect the disk at call time.
    override suspend fun loadModuleRegistry(): ModuleRegistry = withContext(dispatcherProvider.io) {
        val registry = loadRegistry()
        withInstalledModuleState(registry)
    }

    // Either the SQLite cache or the JSON file counts as a cache. Only existence is checked, so a
    // corrupt file still returns true.
    override suspend fun hasCachedModuleRegistry(): Boolean = withContext(dispatcherProvider.io) {
        cacheFileSystem.exists("module-registry/registry-cache.SQLite3") ||
            cacheFileSystem.exists("module-registry/registry.json")
    }

    private companion object {
        /**
         * 30_000 ms is 30 seconds per registry source attempt.
         */
        const val REGISTRY_SOURCE_ATTEMPT_TIMEOUT_MS = 30_000L
    }
}
