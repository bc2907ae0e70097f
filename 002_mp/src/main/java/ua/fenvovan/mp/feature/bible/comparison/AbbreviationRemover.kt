/*
 * Callable that, when run, reports a copy of the draft module set with one abbreviation removed.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class AbbreviationRemover(
    private val onDraftChanged: (ModuleSet) -> Unit,
    private val draft: ModuleSet,
    private val abbreviation: String,
) : () -> Unit {
    override fun invoke() {
        // filterNot drops every equal entry, so duplicates all go, and the callback fires even
        // when nothing matched.
        onDraftChanged(
            draft.copy(
                moduleAbbreviations = draft.moduleAbbreviations.filterNot { it == abbreviation },
            ),
        )
    }
}
