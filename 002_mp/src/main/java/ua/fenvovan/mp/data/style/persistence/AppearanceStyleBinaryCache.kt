/*
 * Keeps a decoded AppearanceStyle on disk as a binary file per style name and returns it only
 * while the file's header still matches the current codec version and the caller's source
 * modification time. write builds the 16-byte header with the big-endian helpers and passes header
 * plus protobuf payload to writeAtomically. loadIfFresh reads the same offsets back, treats any
 * mismatch as a miss, then decodes and maps the payload. Read failures and the decode errors it
 * catches return null, write failures are only logged, and delete ignores errors.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlin.time.Clock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.protobuf.ProtoBuf
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * Versioned protobuf cache for appearance styles.
 *
 * File layout: 4-byte magic, 4-byte big-endian codec version,
 * 8-byte big-endian source modification time, then the protobuf payload.
 */
class AppearanceStyleBinaryCache(
    private val cacheFileSystem: FileSystem,
    private val logger: Logger? = null,
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private companion object {
        /**
         * A file whose header holds any other value is treated as a miss by loadIfFresh, so files
         * written under an older value are never decoded.
         */
        const val CODEC_VERSION: Int = 11
        /**
         * 16 bytes, made of 4 for the magic, 4 for the version and 8 for the source modification
         * time.
         */
        const val HEADER_SIZE: Int = 16
        val MAGIC: ByteArray = byteArrayOf('M'.code.toByte(), 'B'.code.toByte(), 'S'.code.toByte(), 'B'.code.toByte())

        val protoBuf: ProtoBuf = ProtoBuf {
            // Fields equal to their defaults are left out of the payload, so decoding depends on
            // AppearanceStylePackedCache keeping the same defaults.
            encodeDefaults = false
        }

        fun hasMagic(bytes: ByteArray): Boolean {
            if (bytes.size < MAGIC.size) {
                return false
            }
            return MAGIC.indices.all { index -> bytes[index] == MAGIC[index] }
        }

        /**
         * Masking with 0xFF stops sign extension: byte 0x80 is -128 as a Byte but becomes 128
         * before the shift. The caller must ensure offset + 3 is in range.
         */
        fun readIntBe(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xFF) shl 24) or
                ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
                (bytes[offset + 3].toInt() and 0xFF)

        /**
         * Each half is masked to 32 bits so that a negative low int, such as -1, does not fill the
         * upper 32 bits with ones.
         */
        fun readLongBe(bytes: ByteArray, offset: Int): Long =
            ((readIntBe(bytes, offset).toLong() and 0xFFFF_FFFFL) shl 32) or
                (readIntBe(bytes, offset + 4).toLong() and 0xFFFF_FFFFL)

        /**
         * toByte keeps only the low 8 bits, so each shift selects one byte, most significant
         * first.
         */
        fun writeIntBe(bytes: ByteArray, offset: Int, value: Int) {
            bytes[offset] = (value ushr 24).toByte()
            bytes[offset + 1] = (value ushr 16).toByte()
            bytes[offset + 2] = (value ushr 8).toByte()
            bytes[offset + 3] = value.toByte()
        }

        fun writeLongBe(bytes: ByteArray, offset: Int, value: Long) {
            writeIntBe(bytes, offset, (value ushr 32).toInt())
            writeIntBe(bytes, offset + 4, value.toInt())
        }
    }

    suspend fun loadIfFresh(styleName: String, sourceMtimeMillis: Long): AppearanceStyle? {
        val path = ModuleCacheSchema.appearanceStyleCachePath(styleName)
        val startedAt = nowEpochMs()
        val bytes = try {
            cacheFileSystem.read(path)
        } catch (_: Exception) {
            return null
        }
        val readMs = nowEpochMs() - startedAt
        // This size check keeps the fixed-offset reads below within bounds, so a file shorter than
        // 16 bytes is a miss rather than an exception.
        if (bytes.size < HEADER_SIZE || !hasMagic(bytes)) {
            return null
        }
        val version = readIntBe(bytes, MAGIC.size)
        if (version != CODEC_VERSION) {
            return null
        }
        val cachedMtime = readLongBe(bytes, MAGIC.size + 4)
        // The match must be exact, so any change to the source time invalidates the cache, even a
        // move to an earlier time.
        if (cachedMtime != sourceMtimeMillis) {
            return null
        }
        val payload = bytes.copyOfRange(HEADER_SIZE, bytes.size)
        val protoStartedAt = nowEpochMs()
        val packed = try {
            protoBuf.decodeFromByteArray(AppearanceStylePackedCache.serializer(), payload)
        } catch (_: SerializationException) {
            return null
        } catch (_: IllegalArgumentException) {
            return null
        }
        val protoMs = nowEpochMs() - protoStartedAt
        // This schema check on the decoded payload is separate from the header's CODEC_VERSION
        // check.
        if (!packed.isSupportedSchema()) {
            return null
        }
        val mapStartedAt = nowEpochMs()
        val style = packed.toAppearanceStyle()
        logger?.log(
            "Appearance style bin hit name=$styleName path=$path bytes=${bytes.size} read=${readMs}ms proto=${protoMs}ms map=${nowEpochMs() - mapStartedAt}ms",
        )
        return style
    }

    suspend fun write(styleName: String, style: AppearanceStyle, sourceMtimeMillis: Long) {
        val path = ModuleCacheSchema.appearanceStyleCachePath(styleName)
        val startedAt = nowEpochMs()
        try {
            val payload = protoBuf.encodeToByteArray(
                AppearanceStylePackedCache.serializer(),
                AppearanceStylePackedCache.fromAppearanceStyle(style),
            )
            val output = ByteArray(HEADER_SIZE + payload.size)
            MAGIC.copyInto(output)
            // The offsets written here mirror the ones loadIfFresh reads: version at 4,
            // modification time at 8, payload at 16.
            writeIntBe(output, MAGIC.size, CODEC_VERSION)
            writeLongBe(output, MAGIC.size + 4, sourceMtimeMillis)
            payload.copyInto(output, HEADER_SIZE)
            cacheFileSystem.writeAtomically(path, output)
            logger?.log(
                "Appearance style bin write name=$styleName path=$path bytes=${output.size} (${nowEpochMs() - startedAt}ms)",
            )
        } catch (error: Exception) {
            // The error is swallowed, so the caller is not told and the next loadIfFresh simply
            // misses.
            logger?.log("Appearance style bin write failed name=$styleName path=$path error=${error.message}")
        }
    }

    suspend fun delete(styleName: String) {
        val path = ModuleCacheSchema.appearanceStyleCachePath(styleName)
        try {
            cacheFileSystem.delete(path)
        } catch (_: Exception) {
            // Deletion failures are ignored.
        }
    }
}
