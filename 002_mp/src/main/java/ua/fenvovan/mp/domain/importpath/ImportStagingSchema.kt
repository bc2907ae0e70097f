/*
 * Builds relative staging paths by joining with slashes; for example, session ab and file x.zip
 * give import-staging/ab/x.zip.
 */
package ua.fenvovan.mp.domain.importpath

object ImportStagingSchema {
    const val DIRECTORY: String = "import-staging"

    fun sessionDirectory(sessionId: String): String = "$DIRECTORY/$sessionId"

    fun stagedFilePath(
        sessionId: String,
        fileName: String,
    ): String = "${sessionDirectory(sessionId)}/$fileName"
}
