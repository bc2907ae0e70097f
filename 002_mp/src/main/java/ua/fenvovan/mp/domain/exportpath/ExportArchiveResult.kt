/*
 * Describes a finished export archive: location, name, options and file count.
 */
package ua.fenvovan.mp.domain.exportpath

data class ExportArchiveResult(
    val absolutePath: String,
    val fileName: String,
    val includeModules: Boolean,
    val fileCount: Int,
)
