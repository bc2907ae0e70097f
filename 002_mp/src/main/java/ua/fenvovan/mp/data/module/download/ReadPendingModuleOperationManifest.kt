/*
 * Loads one pending-operation manifest from the cache file system and decodes it from JSON.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileMetadata

/**
 * Reads the whole file as UTF-8 text, then deserializes it; read and decode errors reach the
 * caller.
 */
internal suspend fun DefaultModulePendingOperationApplier.readPendingModuleOperationManifest(
    manifestFile: FileMetadata,
): PendingModuleOperationManifest =
    json.decodeFromString(
        deserializer = PendingModuleOperationManifest.serializer(),
        string = cacheFileSystem.read(manifestFile.path).decodeToString(),
    )
