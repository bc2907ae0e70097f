/*
 * Looks up registry-cache modules for a collection of kind and abbreviation pairs, then has the
 * repository attach each module's installed state from its existing scan.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import java.util.Locale

internal class InstalledModulesMatchingLoader(
    private val keys: Collection<Pair<ModuleKind, String>>,
    private val repository: FenvoVanModuleDownloadRepository
) {
    suspend operator fun invoke(): List<DownloadableModule> {
        val normalized = keys
            .map { (kind, abbreviation) -> kind to abbreviation.trim() }
            .filter { (_, abbreviation) -> abbreviation.isNotEmpty() }
            .distinctBy { (kind, abbreviation) -> kind to abbreviation.lowercase(Locale.ROOT) }
        if (normalized.isEmpty()) return emptyList()

        // Modules come from the registry cache as stored; the installed-file scan is not redone.
        val modules = repository.registryCache.loadModulesMatching(normalized)
        return repository.withInstalledModuleState(modules, rescanInstalledFiles = false)
    }
}
