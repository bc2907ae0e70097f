/*
 * Persists sync bookkeeping as files under "sync/" in the cache file system: metadata, pending
 * upload and delete sets, pending applies, per-file base content, transfer sessions and staging
 * paths. Every public operation except stagingPath first runs a one-time migration. It moves files
 * from "device/sync" and "cache/sync" in the durable file system into "sync/", then clears the
 * durable "cache" root. Per-file records are keyed by flattening a logical path into one file
 * name. Pending uploads and deletes share one JSON file, so saving either set rereads the file and
 * keeps the other.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem

class SyncMetadataStore(
    private val cacheFileSystem: FileSystem,
    private val durableFileSystem: FileSystem = cacheFileSystem,
    private val json: Json = SyncJson,
) {
    /**
     * Set before any move runs, so if a move throws, later calls on this instance do not retry the
     * migration.
     */
    private var migratedLegacy = false

    // Moves sync files from the older durable locations into the cache file system, once per instance.
    suspend fun migrateLegacyDeviceSyncIfNeeded() {
        if (migratedLegacy) return
        migratedLegacy = true
        // Runs before the cache/sync move; because existing targets are skipped, a file present in
        // both places keeps the device/sync copy, and the cache/sync copy is not moved.
        moveLegacyDirectoryIfPresent(durableFileSystem, "device/sync", "sync")
        moveLegacyDirectoryIfPresent(durableFileSystem, "cache/sync", "sync")
        deleteLeftoverAppRootCache()
    }

    private suspend fun moveLegacyDirectoryIfPresent(
        fromFileSystem: FileSystem,
        fromDirectory: String,
        toDirectory: String,
    ) {
        // The trailing slash keeps sibling names out, e.g. "device/syncx/a" does not start with
        // "device/sync/"; "device/sync/bases/a.base" maps to "sync/bases/a.base".
        val prefix = "$fromDirectory/"
        fromFileSystem.listFiles(fromDirectory).forEach { meta ->
            if (meta.path == fromDirectory || !meta.path.startsWith(prefix)) return@forEach
            val relative = meta.path.removePrefix(prefix)
            if (relative.isBlank()) return@forEach
            migrateFileIfPresent(
                fromFileSystem = fromFileSystem,
                from = meta.path,
                toFileSystem = cacheFileSystem,
                to = "$toDirectory/$relative",
            )
        }
    }

    /**
     * Copies and then deletes, so the source is removed only after the atomic write succeeds; an
     * absent source or an existing target leaves both sides untouched.
     */
    private suspend fun migrateFileIfPresent(
        fromFileSystem: FileSystem,
        from: String,
        toFileSystem: FileSystem,
        to: String,
    ) {
        if (!fromFileSystem.exists(from)) return
        if (toFileSystem.exists(to)) return
        val bytes = fromFileSystem.read(from)
        val lastModified = fromFileSystem.lastModifiedMillis(from)
        toFileSystem.writeAtomically(to, bytes)
        // The modification time is carried over only when the source reports one.
        lastModified?.let { toFileSystem.setLastModifiedMillis(to, it) }
        fromFileSystem.delete(from)
    }

    /**
     * Deletes every entry that listFiles returns under the durable "cache" root, then the root
     * itself.
     */
    private suspend fun deleteLeftoverAppRootCache() {
        val leftoverRoot = "cache"
        durableFileSystem.listFiles(leftoverRoot).forEach { durableFileSystem.delete(it.path) }
        // A failure deleting the root, such as when it is absent, is ignored.
        runCatching { durableFileSystem.delete(leftoverRoot) }
    }

    /**
     * Removes metadata, pending lists, bases, transfers and staging alike, then tries to drop
     * "sync" itself.
     */
    suspend fun clearAllScratch() {
        migrateLegacyDeviceSyncIfNeeded()
        val root = "sync"
        cacheFileSystem.listFiles(root).forEach { entry ->
            if (entry.path != root) cacheFileSystem.delete(entry.path)
        }
        runCatching { cacheFileSystem.delete(root) }
    }

    suspend fun loadMetadata(): SyncMetadataDto {
        migrateLegacyDeviceSyncIfNeeded()
        // A missing file yields a default DTO, but a malformed one throws from decodeFromString.
        if (!cacheFileSystem.exists("sync/metadata.json")) return SyncMetadataDto()
        return json.decodeFromString(SyncMetadataDto.serializer(), cacheFileSystem.read("sync/metadata.json").decodeToString())
    }

    suspend fun saveMetadata(metadata: SyncMetadataDto) {
        migrateLegacyDeviceSyncIfNeeded()
        val payload = json.encodeToString(SyncMetadataDto.serializer(), metadata).encodeToByteArray()
        cacheFileSystem.writeAtomically("sync/metadata.json", payload)
    }

    suspend fun loadPendingPaths(): Set<String> = loadPendingOps().paths.toSet()

    suspend fun loadPendingDeletes(): Set<String> = loadPendingOps().deletes.toSet()

    /**
     * Read-modify-write keeps the stored deletes; paths are written sorted with schemaVersion 2.
     */
    suspend fun savePendingPaths(paths: Set<String>) {
        val current = loadPendingOps()
        savePendingOps(current.copy(schemaVersion = 2, paths = paths.sorted()))
    }

    suspend fun savePendingDeletes(deletes: Set<String>) {
        savePendingOps(loadPendingOps().copy(schemaVersion = 2, deletes = deletes.sorted()))
    }

    /**
     * Overwrites both sets without reading the current file.
     */
    suspend fun savePendingOps(paths: Set<String>, deletes: Set<String>) {
        savePendingOps(SyncPendingOpsDto(schemaVersion = 2, paths = paths.sorted(), deletes = deletes.sorted()))
    }

    private suspend fun loadPendingOps(): SyncPendingOpsDto {
        migrateLegacyDeviceSyncIfNeeded()
        if (!cacheFileSystem.exists("sync/pending.json")) return SyncPendingOpsDto()
        // Unlike pending applies and transfers, decode errors here are not caught.
        return json.decodeFromString(SyncPendingOpsDto.serializer(), cacheFileSystem.read("sync/pending.json").decodeToString())
    }

    private suspend fun savePendingOps(dto: SyncPendingOpsDto) {
        migrateLegacyDeviceSyncIfNeeded()
        val payload = json.encodeToString(SyncPendingOpsDto.serializer(), dto).encodeToByteArray()
        cacheFileSystem.writeAtomically("sync/pending.json", payload)
    }

    suspend fun loadPendingApplies(): List<SyncPendingApplyEntryDto> {
        migrateLegacyDeviceSyncIfNeeded()
        if (!cacheFileSystem.exists("sync/pending-applies.json")) return emptyList()
        val bytes = cacheFileSystem.read("sync/pending-applies.json")
        // An undecodable file is treated as having no entries.
        return runCatching { json.decodeFromString(SyncPendingAppliesDto.serializer(), bytes.decodeToString()).entries }
            .getOrDefault(emptyList())
    }

    suspend fun savePendingApplies(entries: List<SyncPendingApplyEntryDto>) {
        migrateLegacyDeviceSyncIfNeeded()
        val payload = json.encodeToString(SyncPendingAppliesDto.serializer(), SyncPendingAppliesDto(entries = entries)).encodeToByteArray()
        cacheFileSystem.writeAtomically("sync/pending-applies.json", payload)
    }

    suspend fun loadBaseContent(path: String): ByteArray? {
        migrateLegacyDeviceSyncIfNeeded()
        val basePath = baseContentPath(path)
        if (!cacheFileSystem.exists(basePath)) return null
        return cacheFileSystem.read(basePath)
    }

    suspend fun saveBaseContent(path: String, data: ByteArray) {
        migrateLegacyDeviceSyncIfNeeded()
        val basePath = baseContentPath(path)
        cacheFileSystem.writeAtomically(basePath, data)
    }

    suspend fun deleteBaseContent(path: String) {
        migrateLegacyDeviceSyncIfNeeded()
        val basePath = baseContentPath(path)
        if (cacheFileSystem.exists(basePath)) cacheFileSystem.delete(basePath)
    }

    suspend fun loadTransferSession(path: String): SyncTransferSessionDto? {
        migrateLegacyDeviceSyncIfNeeded()
        val transferPath = transferPath(path)
        if (!cacheFileSystem.exists(transferPath)) return null
        val bytes = cacheFileSystem.read(transferPath)
        // An unreadable session returns null, the same as when no session is stored.
        return runCatching {
            json.decodeFromString(
                SyncTransferSessionDto.serializer(),
                bytes.decodeToString(),
            )
        }.getOrNull()
    }

    suspend fun saveTransferSession(session: SyncTransferSessionDto) {
        migrateLegacyDeviceSyncIfNeeded()
        val transferPath = transferPath(session.path)
        cacheFileSystem.writeAtomically(
            transferPath,
            json.encodeToString(SyncTransferSessionDto.serializer(), session).encodeToByteArray(),
        )
    }

    suspend fun clearTransferSession(path: String) {
        migrateLegacyDeviceSyncIfNeeded()
        val transferPath = transferPath(path)
        if (cacheFileSystem.exists(transferPath)) cacheFileSystem.delete(transferPath)
    }

    /**
     * Performs no file access and does not trigger migration; e.g. " /notes/a.md" becomes
     * "sync/staging/notes_a.md.staged".
     */
    fun stagingPath(path: String): String = "sync/staging/${path.trim().trimStart('/').replace('/', '_')}.staged"

    suspend fun clearStaging(path: String) {
        migrateLegacyDeviceSyncIfNeeded()
        val staged = stagingPath(path)
        if (cacheFileSystem.exists(staged)) cacheFileSystem.delete(staged)
    }

    /**
     * Uses the same flattening as stagingPath, e.g. "notes/a.md" becomes
     * "sync/bases/notes_a.md.base".
     */
    private fun baseContentPath(path: String): String = "sync/bases/${path.trim().trimStart('/').replace('/', '_')}.base"

    /**
     * Keyed by the session's path, so saving a new session for a path replaces the older one.
     */
    private fun transferPath(path: String): String = "sync/transfers/${path.trim().trimStart('/').replace('/', '_')}.transfer.json"

    companion object {
        /**
         * ignoreUnknownKeys lets decoding skip fields that the DTOs lack, and encodeDefaults
         * writes fields holding default values such as schemaVersion.
         */
        val SyncJson = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }
    }
}
