/*
 * Points to an import source, either a staged file by path or one entry inside an archive.
 */
package ua.fenvovan.mp.domain.importpath

sealed interface ImportSourceRef {
    data class StagedFile(
        val path: String,
    ) : ImportSourceRef

    data class ZipEntry(
        val archivePath: String,
        val entryPath: String,
    ) : ImportSourceRef
}
