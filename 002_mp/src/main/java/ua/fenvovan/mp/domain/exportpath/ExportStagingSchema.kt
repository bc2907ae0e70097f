/*
 * Builds relative staging paths; for session "s1" and file "a.zip" the archive path is
 * "export-staging/s1/a.zip".
 */
package ua.fenvovan.mp.domain.exportpath

object ExportStagingSchema {
    const val DIRECTORY = "export-staging"

    fun sessionDirectory(sessionId: String): String = "$DIRECTORY/$sessionId"

    fun archivePath(sessionId: String, fileName: String): String =
        "${sessionDirectory(sessionId)}/$fileName"
}
