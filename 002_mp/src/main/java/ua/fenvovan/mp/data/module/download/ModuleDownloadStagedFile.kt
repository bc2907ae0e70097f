/*
 * One file's bytes, together with its source, target and staging paths.
 */
package ua.fenvovan.mp.data.module.download

data class ModuleDownloadStagedFile(
    val sourcePath: String,
    val targetPath: String,
    val stagingPath: String,
    val data: ByteArray,
)
