/*
 * Reduces installed module paths to a bare file name, and pulls a module abbreviation out of a
 * database module file name.
 */
package ua.fenvovan.mp.data.module.catalog

internal fun String.normalizedInstalledModuleFileName(): String =
    replace('\\', '/').substringAfterLast("/")

internal fun String.moduleAbbreviation(moduleSuffix: String): String? {
    val fileName = substringAfterLast('/').substringAfterLast('\\')
    // Conflict copies are never treated as modules, matched case-insensitively.
    if (fileName.contains("conflict", ignoreCase = true)) return null
    val fileSuffix = "$moduleSuffix.SQLite3"
    if (!fileName.endsWith(fileSuffix)) return null
    return fileName.removeSuffix(fileSuffix).takeIf { it.isNotBlank() }
}
