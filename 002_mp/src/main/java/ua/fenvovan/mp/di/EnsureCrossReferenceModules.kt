package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.module.ModuleKind

// Reads the module info of every installed cross-reference module.
// A failure on a single module is ignored; a failure of the whole pass is logged.
suspend fun AppGraph.ensureCrossReferenceModules() {
    // The inner runCatching keeps one failing read from stopping the loop, so only a listing
    // failure reaches onFailure.
    runCatching {
        moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.CROSS_REFERENCES)
            .forEach { abbreviation -> runCatching { crossReferencesRepository.readModuleInfo(abbreviation) } }
    }.onFailure { logger.log("Failed to ensure cross-reference modules: ${it.message.orEmpty()}") }
}
