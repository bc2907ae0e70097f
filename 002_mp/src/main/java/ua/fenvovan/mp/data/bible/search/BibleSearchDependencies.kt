/*
 * Assembles the Bible search stack. It builds one words index from the module and cache database
 * providers and file systems, then hands that index to a repository, then wraps the repository in
 * a runner. The dispatcher provider, logger and sync-apply gate given here go to both the index
 * and the repository. As a result, index preparation and search queries run under the same gate
 * and report to the same logger.
 */
package ua.fenvovan.mp.data.bible.search

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

data class BibleSearchDependencies(
    val repository: BibleSearchRepository,
    val runner: BibleSearchRunner,
) {
    companion object {
        /**
         * Every optional argument has a default: a stub keep-alive, no logger, a no-op sync gate,
         * a fresh composite resolver and no read cache.
         */
        @Suppress("LongParameterList")
        fun create(
            moduleDatabaseProvider: SqliteDatabaseProvider,
            cacheDatabaseProvider: SqliteDatabaseProvider,
            moduleFileSystem: FileSystem,
            cacheFileSystem: FileSystem,
            dispatcherProvider: DispatcherProvider,
            keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
            logger: Logger? = null,
            syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
            compositeBibleModules: CompositeBibleModules = CompositeBibleModules(),
            moduleReadCache: ModuleSqliteReadCache? = null,
        ): BibleSearchDependencies {
            // Only the index receives the cache database provider and cache file system; the
            // repository is given the module side alone.
            val wordsIndex = BibleSearchWordsIndex(
                moduleDatabaseProvider = moduleDatabaseProvider,
                cacheDatabaseProvider = cacheDatabaseProvider,
                moduleFileSystem = moduleFileSystem,
                cacheFileSystem = cacheFileSystem,
                dispatcherProvider = dispatcherProvider,
                logger = logger,
                syncApplyGate = syncApplyGate,
            )
            // The repository gets this exact index instance, so the index it prepares and attaches
            // during a search is the one built above.
            val repository = BibleSearchRepository(
                moduleDatabaseProvider = moduleDatabaseProvider,
                moduleFileSystem = moduleFileSystem,
                dispatcherProvider = dispatcherProvider,
                wordsIndex = wordsIndex,
                logger = logger,
                syncApplyGate = syncApplyGate,
                compositeBibleModules = compositeBibleModules,
                moduleReadCache = moduleReadCache,
            )
            // The runner talks only to the repository and adds the keep-alive around each run.
            val runner = BibleSearchRunner(
                repository = repository,
                dispatcherProvider = dispatcherProvider,
                keepAlive = keepAlive,
            )
            // The returned repository is the same object the runner uses, so direct repository
            // calls share its index and gate.
            return BibleSearchDependencies(repository, runner)
        }
    }
}
