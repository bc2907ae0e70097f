/*
 * Describes iCloud container file access by absolute path, with the root resolved from a container
 * id; implementations report through isAvailable whether the calls can work.
 */
package ua.fenvovan.mp.common.port

interface MacICloudFileOperations {

    val isAvailable: Boolean

    fun resolveRoot(containerId: String, createIfMissing: Boolean): String?

    fun listRegularFiles(rootPath: String): List<MacICloudListedFile>

    fun readFile(absolutePath: String): ByteArray

    fun writeFile(absolutePath: String, data: ByteArray, modifiedAtMillis: Long?)

    fun deleteFile(absolutePath: String)

    fun startDownloadIfNeeded(absolutePath: String)
}
