package ua.fenvovan.mp.data.widget

import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.widget.WidgetPaintSnapshotWriter
import ua.fenvovan.mp.domain.widget.WidgetSnapshot

/**
 * Persists [WidgetSnapshot] files as JSON in the cache file system.
 */
class FileWidgetPaintSnapshotWriter(
    private val cacheFileSystem: FileSystem,
    private val json: Json = Json {
        /**
         * Lets files carrying keys this DTO lacks still decode instead of making read return null.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) : WidgetPaintSnapshotWriter {
    override suspend fun write(snapshot: WidgetSnapshot) {
        val dto = WidgetPaintSnapshotDto.fromDomain(snapshot)
        // Must match the path built in read, one file per instance.
        val path = "sync/widget_snapshots/${snapshot.instanceId}.json"
        cacheFileSystem.write(path, json.encodeToString(dto).encodeToByteArray())
    }

    /** Reads a stored snapshot; returns null when it is missing or cannot be read. */
    suspend fun read(instanceId: String): WidgetSnapshot? {
        val path = "sync/widget_snapshots/$instanceId.json"
        if (!cacheFileSystem.exists(path)) return null
        // Any read or decode failure, such as truncated JSON, becomes null.
        return runCatching {
            json.decodeFromString<WidgetPaintSnapshotDto>(
                cacheFileSystem.read(path).decodeToString(),
            ).toDomain()
        }.getOrNull()
    }
}
