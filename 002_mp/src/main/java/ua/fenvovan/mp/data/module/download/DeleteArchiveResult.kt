/*
 * Deletes the archive from the cache file system, returning any thrown failure as a failed Result.
 */
package ua.fenvovan.mp.data.module.download

internal class DeleteArchiveResult(
    private val repository: FenvoVanModuleDownloadRepository,
    private val archivePath: String,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        repository.cacheFileSystem.delete(archivePath)
    }
}
