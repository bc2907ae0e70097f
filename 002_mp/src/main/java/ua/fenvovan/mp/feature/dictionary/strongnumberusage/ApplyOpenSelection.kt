/*
 * Saves an opened Strong-number selection into the profile, then reloads book information and
 * refreshes the Strong-numbered Bible modules on the I/O dispatcher.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.withContext

suspend fun StrongNumberUsageViewModel.applyOpenSelection(
    event: StrongNumberUsageUiEvent.Open,
    topic: String,
    resolvedModule: String,
    lexicon: String,
) {
    // The stored state gets the resolved module, the trimmed window module and the lexicon, and
    // StrongNumberEntryHistory.remembering adds this topic to the saved entry history.
    updateProfile { profile ->
        profile.copy(
            dictionary = profile.dictionary.copy(
                strongUsage = profile.dictionary.strongUsage.copy(
                    bibleModuleAbbreviation = resolvedModule,
                    bibleModuleInBibleWindow = event.currentBibleModuleAbbreviation.trim(),
                    lastStrongNumberWithMorphology = profilePrefs.dictionary.strongUsage.lastStrongNumberWithMorphology,
                    lastStrongNumberLexicon = lexicon,
                    entryHistory = StrongNumberEntryHistory.remembering(
                        savedEntries = profile.dictionary.strongUsage.entryHistory,
                        topics = topic,
                    ),
                ),
            ),
        )
    }
    // Each step is awaited in turn, so the book reload starts only after updateProfile returns.
    loadBookInfos()
    // withContext suspends until the refresh finishes on dispatcherProvider.io, so this function
    // returns only after it.
    withContext(dispatcherProvider.io) {
        refreshStrongBibleModules()
    }
}
