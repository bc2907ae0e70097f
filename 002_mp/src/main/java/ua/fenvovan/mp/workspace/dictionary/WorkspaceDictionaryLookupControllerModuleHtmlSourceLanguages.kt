/*
 * Resolves source languages for a module by delegating to resolveModuleHtmlSourceLanguages.
 */
package ua.fenvovan.mp.workspace.dictionary

internal suspend fun WorkspaceDictionaryLookupController.moduleHtmlSourceLanguages(
    effectiveSourceModule: String,
): List<String> = resolveModuleHtmlSourceLanguages(effectiveSourceModule)
