/*
 * Reads length bytes at offset from a staging file in the cache file system.
 */
package ua.fenvovan.mp.data.sync

internal suspend fun SyncRepositoryImpl.readStagingRange(
    staging: String,
    offset: Long,
    length: Int,
): ByteArray {
    return cacheFileSystem.readRange(staging, offset, length)
}
