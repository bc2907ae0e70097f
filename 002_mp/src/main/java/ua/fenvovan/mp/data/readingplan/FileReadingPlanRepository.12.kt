package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class FileReadingPlanRepository(
    private val fileSystem: FileSystem,
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate,
    private val readCache: ModuleSqliteReadCache? = null,
) : ReadingPlanRepository {

    private suspend fun <T> withDatabase(
        path: String,
        block: suspend (SqliteDatabase) -> T,
    ): T? {
        val cache = readCache
        if (cache != null) {
            return cache.use(path, block)
        }
        return syncApplyGate.withSyncApplyHold(path, "module_read") {
            val database = databaseProvider.openReadOnlyDatabase(path) ?: return@withSyncApplyHold null
            try {
                block(database)
            } finally {
                database.close()
            }
        }
    }

    // Keeps a copy of unreadable content next to the original; write failures are ignored.
    private suspend fun preserveBrokenFile(
        path: String,
        text: String,
    ) {
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        runCatching {
            fileSystem.writeAtomically(brokenPath, text.encodeToByteArray())
        }
    }

    private companion object {
        fun String?.toInfoBoolean(): Boolean =
            this.equals("true", ignoreCase = true) || this == "1"
    }
}
