/*
 * Pairs an archive's absolute path with its file name.
 */
package ua.fenvovan.mp.domain.module.share

data class ModuleShareArchive(
    val absolutePath: String,
    val fileName: String,
)
