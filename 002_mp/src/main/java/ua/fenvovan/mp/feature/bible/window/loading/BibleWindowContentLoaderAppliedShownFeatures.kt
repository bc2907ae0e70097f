/*
 * Works out which shown features apply to a load by combining the captured features with whether
 * the requested module's content features report Strong numbers, treating an unknown module as
 * lacking them.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal suspend fun loadAppliedShownFeatures(
    capturedShownFeatures: BibleShownFeatures,
    loader: BibleWindowContentLoader,
    loadEvent: BibleWindowUiEvent.Load,
) = capturedShownFeatures.forModuleStrongNumbers(
    moduleContainsStrongNumbers = loader.bibleModuleTextRepository
        .moduleContentFeatures(loadEvent.moduleAbbreviation)
        ?.containsStrongNumbers == true,
)
