/*
 * Pairs a module's matched app-storage paths with its generated cache paths.
 */
package ua.fenvovan.mp.data.module.download

data class ModuleRelatedFilePaths(
    val appPaths: List<String>,
    val cachePaths: List<String>,
)
