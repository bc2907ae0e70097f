/*
 * Serves as the iCloud operations when the native bridge cannot be used: isAvailable is false and
 * every operation throws IllegalStateException with setup guidance.
 */
package ua.fenvovan.mp.common.port

object UnavailableMacICloudFileOperations : MacICloudFileOperations {

    override val isAvailable: Boolean = false

    override fun resolveRoot(containerId: String, createIfMissing: Boolean): String? =
        throw unavailable()

    override fun listRegularFiles(rootPath: String): List<MacICloudListedFile> = throw unavailable()

    override fun readFile(absolutePath: String): ByteArray = throw unavailable()

    override fun writeFile(absolutePath: String, data: ByteArray, modifiedAtMillis: Long?) =
        throw unavailable()

    override fun deleteFile(absolutePath: String) = throw unavailable()

    override fun startDownloadIfNeeded(absolutePath: String) = throw unavailable()

    /**
     * Builds a new exception on each call, so each throw carries its own stack trace.
     */
    private fun unavailable(): IllegalStateException =
        IllegalStateException(
            "iCloud Drive is unavailable. Sign in to iCloud on this Mac, enable iCloud Drive, " +
                "and confirm the app\u2019s iCloud Documents entitlement (see docs/ops/icloud-console-values.md).",
        )
}
