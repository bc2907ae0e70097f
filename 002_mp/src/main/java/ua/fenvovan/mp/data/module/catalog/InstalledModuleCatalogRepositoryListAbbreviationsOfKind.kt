/*
 * Lists the installed abbreviations for one module kind by scanning the modules directory, and for
 * cross references also the user directory. Names are merged case-insensitively and sorted.
 */
package ua.fenvovan.mp.data.module.catalog

import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind

internal suspend fun InstalledModuleCatalogRepository.listAbbreviationsOfKind(kind: ModuleKind): List<String> {
    // Bundle marker names lose their .bundle.json suffix, and blank results are dropped.
    if (kind == ModuleKind.BUNDLE) {
        return fileSystem.listFiles("modules")
            .mapNotNull { metadata ->
                val fileName = metadata.path.normalizedInstalledModuleFileName()
                if (ModuleFileNameSuffixes.isBundleMarkerFileName(fileName)) {
                    fileName.removeSuffix(".bundle.json").takeIf { it.isNotBlank() }
                } else {
                    null
                }
            }
            .distinctBy { it.lowercase() }
            .sortedBy { it.lowercase() }
    }
    val moduleSuffix = ModuleFileNameSuffixes.databaseModuleSuffixFor(kind)
    // A kind without a database suffix is reported as having nothing installed.
    if (moduleSuffix.isEmpty()) return emptyList()
    val fromModules = abbreviationsInDirectory("modules", moduleSuffix)
    if (kind != ModuleKind.CROSS_REFERENCES) return fromModules
    val fromUser = abbreviationsInDirectory("user/crossreferences", moduleSuffix)
    // User cross references take precedence over module ones with the same abbreviation.
    val seen = LinkedHashSet<String>()
    val merged = ArrayList<String>()
    // User entries are listed first, so their spelling wins when only the case differs: a user
    // "abc" hides a module "ABC".
    for (abbreviation in fromUser + fromModules) {
        val key = abbreviation.lowercase()
        if (key !in seen) {
            seen.add(key)
            merged += abbreviation
        }
    }
    return merged.sortedBy { it.lowercase() }
}
