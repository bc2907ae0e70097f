/*
 * Picks the Bible module and lexicon for an Open event and returns them as a module-to-lexicon
 * pair.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlin.Pair

suspend fun StrongNumberUsageViewModel.resolveModuleAndLexicon(
    event: StrongNumberUsageUiEvent.Open,
): Pair<String, String> {
    // The check on the current window's module feeds into the choice of the initial module.
    val currentModuleContainsStrongNumbers = moduleContainsStrongNumbers(event.currentBibleModuleAbbreviation)
    val resolvedModule = resolveInitialBibleModule(
        profile = event.profilePrefs,
        currentBibleModuleAbbreviation = event.currentBibleModuleAbbreviation,
        currentBibleContainsStrongNumbers = currentModuleContainsStrongNumbers,
    )
    val lexicon = resolveLexicon(event.profilePrefs, event.uiLanguageCode)
    return resolvedModule to lexicon
}
