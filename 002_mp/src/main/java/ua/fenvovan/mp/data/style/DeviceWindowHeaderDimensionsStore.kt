/*
 * Stores window header dimensions for each style in one JSON file, keyed by the normalized style
 * name. Reads go through loadLocked, which fills an in-memory map from the file once. Every change
 * runs a pure map transform inside update, under the same mutex, and then rewrites the whole file.
 */
package ua.fenvovan.mp.data.style

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.WindowHeaderDimensions

/**
 * Keeps window header dimensions on this device, per normalized style name, in a JSON file.
 */
class DeviceWindowHeaderDimensionsStore(
    private val fileSystem: FileSystem,
    private val logger: Logger? = null,
) {
    private val mutex = Mutex()
    /**
     * Null until the first load. After that it holds whatever was last loaded or written, so the
     * file is read at most once per instance.
     */
    private var cached: Map<String, WindowHeaderDimensions>? = null

    suspend fun dimensionsFor(styleName: String): WindowHeaderDimensions? =
        mutex.withLock { loadLocked()[key(styleName)] }

    /**
     * A null dimension removes the entry. Other values are stored after normalized() is applied.
     */
    suspend fun set(styleName: String, dimensions: WindowHeaderDimensions?) =
        update { styles ->
            if (dimensions == null) styles - key(styleName)
            else styles + (key(styleName) to dimensions.normalized())
        }

    suspend fun rename(oldName: String, newName: String) {
        // Equal keys would give an unchanged map anyway, so returning here just avoids taking the
        // lock.
        if (key(oldName) == key(newName)) return
        update { styles ->
            val moved = styles[key(oldName)]
            // Removing newName as well means any existing entry under it is dropped. If oldName
            // had no entry, newName ends up with none.
            val withoutOld = styles - key(oldName) - key(newName)
            if (moved == null) withoutOld else withoutOld + (key(newName) to moved)
        }
    }

    suspend fun copy(sourceName: String, newName: String) = update { styles ->
        // Without dimensions for the source, the copy gets none either.
        val carried = styles[key(sourceName)]
        if (carried == null) styles - key(newName) else styles + (key(newName) to carried)
    }

    private suspend fun update(transform: (Map<String, WindowHeaderDimensions>) -> Map<String, WindowHeaderDimensions>) {
        mutex.withLock {
            val before = loadLocked()
            val after = transform(before)
            // An unchanged map skips both the cache update and the write, so set, rename or copy
            // calls that change nothing do no disk I/O.
            if (after == before) return
            cached = after
            val file = FileDto(styles = after.mapValues { (_, dimensions) ->
                EntryDto(heightDp = dimensions.heightDp, buttonWidthDp = dimensions.buttonWidthDp)
            })
            fileSystem.writeAtomically(FILE_PATH, json.encodeToString(FileDto.serializer(), file).encodeToByteArray())
        }
    }

    private suspend fun loadLocked(): Map<String, WindowHeaderDimensions> {
        cached?.let { return it }
        val loaded = if (!fileSystem.exists(FILE_PATH)) emptyMap()
        else runCatching {
            json.decodeFromString(FileDto.serializer(), fileSystem.read(FILE_PATH).decodeToString())
                .styles.mapValues { (_, entry) ->
                    WindowHeaderDimensions(entry.heightDp, entry.buttonWidthDp).normalized()
                }
        }.getOrElse { t ->
            // An unreadable file is treated as having no entries.
            logger?.log("Window header dimensions unreadable path=$FILE_PATH: ${t.message}")
            // This empty result is cached, so a broken file is not read again, and the next change
            // overwrites it.
            emptyMap()
        }
        cached = loaded
        return loaded
    }

    /**
     * Every public method goes through this, so names that normalize alike share one entry.
     */
    private fun key(styleName: String) = AppearanceStyleNames.normalizeStyleName(styleName)

    @Serializable
    private data class FileDto(
        @SerialName("schema_version") val schemaVersion: Int = 1,
        val styles: Map<String, EntryDto> = emptyMap(),
    )

    @Serializable
    private data class EntryDto(
        @SerialName("height_dp") val heightDp: Float,
        @SerialName("button_width_dp") val buttonWidthDp: Float,
    )

    private companion object {
        const val FILE_PATH = "device/window_header_dimensions.json"
        // encodeDefaults makes sure schema_version is written. ignoreUnknownKeys lets files with
        // extra fields still decode.
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }
    }
}
