/*
 * Walks a module's dependency abbreviations depth-first against the catalog, returning either the
 * install list or the first dependency it cannot find. Lookups ignore case and surrounding
 * whitespace. A set of keys on the current path stops cycles, and a set of ids keeps any module
 * from being listed twice.
 */
package ua.fenvovan.mp.domain.module.registry

/**
 * Resolves module dependencies into an ordered install set: dependencies first, then the primary module.
 */
object ModuleDependencyResolver {

    data class ResolvedInstallSet(
        val primary: DownloadableModule,
        val modulesToInstallOrUpdate: List<DownloadableModule>,
    ) {
        /**
         * Since the primary always ends the list, a size above one means at least one dependency
         * is queued.
         */
        val requiresConfirmation: Boolean
            get() = modulesToInstallOrUpdate.size > 1
    }

    sealed class ResolveResult {
        data class Success(val installSet: ResolvedInstallSet) : ResolveResult()

        data class MissingDependency(
            val abbreviation: String,
            val requiredByAbbreviation: String,
        ) : ResolveResult()
    }

    fun resolve(primary: DownloadableModule, catalog: List<DownloadableModule>): ResolveResult {
        val byAbbreviation = catalog
            .groupBy { it.abbreviation.trim().lowercase() }

        val orderedDeps = mutableListOf<DownloadableModule>()
        val addedIds = linkedSetOf<String>()
        val visiting = linkedSetOf<String>()

        fun visit(module: DownloadableModule): ResolveResult.MissingDependency? {
            val key = module.abbreviation.trim().lowercase()
            // A key already on the current path is a cycle, so the walk backs off instead of
            // recursing forever.
            if (key.isEmpty() || visiting.contains(key)) return null
            visiting.add(key)

            for (dep in module.dependencies) {
                val depAbbr = dep.trim()
                if (depAbbr.isEmpty() || depAbbr.equals(module.abbreviation, ignoreCase = true)) continue
                val depModule = selectDependency(depAbbr, byAbbreviation)
                    ?: return ResolveResult.MissingDependency(
                        abbreviation = depAbbr,
                        requiredByAbbreviation = module.abbreviation,
                    )
                visit(depModule)?.let { return it }
                // Dependencies are added after their own dependencies, so for A needing B and B
                // needing C the result is C, B, A; installed, up-to-date modules are walked but
                // not listed.
                if (needsInstallOrUpdate(depModule) && addedIds.add(depModule.id)) {
                    orderedDeps.add(depModule)
                }
            }
            // Leaving the path lets a shared dependency be reached again from another branch;
            // addedIds keeps it listed once.
            visiting.remove(key)
            return null
        }

        // The primary goes last, so a dependency cycle that leads back to it does not add it twice.
        addedIds.add(primary.id)
        visit(primary)?.let { return it }
        return ResolveResult.Success(
            ResolvedInstallSet(
                primary = primary,
                modulesToInstallOrUpdate = orderedDeps + primary,
            ),
        )
    }

    private fun needsInstallOrUpdate(module: DownloadableModule): Boolean =
        !module.locallyPresent || module.updateAvailable

    private fun selectDependency(
        abbreviation: String,
        byAbbreviation: Map<String, List<DownloadableModule>>,
    ): DownloadableModule? {
        val candidates = (byAbbreviation[abbreviation.trim().lowercase()] ?: emptyList())
            .filter { it.kind.isOfferedInModuleManagement }
        if (candidates.isEmpty()) return null
        // Preference order: an entry with both language fields blank, then one with candidate
        // URLs, then the earliest in catalog order.
        return candidates.firstOrNull { it.language.isBlank() && it.articleLanguage.isBlank() }
            ?: candidates.firstOrNull { it.candidateUrls.isNotEmpty() }
            ?: candidates.first()
    }
}
