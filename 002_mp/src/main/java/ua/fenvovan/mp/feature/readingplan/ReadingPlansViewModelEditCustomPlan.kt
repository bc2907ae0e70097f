/*
 * Opens the editor on an existing custom reading plan, filled with its stored settings. The plan
 * is matched case-insensitively among the installed summaries, or else found through the
 * repository. Its module info is then parsed into settings, using the profile's custom book sets
 * or an empty list when there are none. If the plan is missing or not custom, or it has no module
 * info, the function returns and leaves the state unchanged.
 */
package ua.fenvovan.mp.feature.readingplan

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings

internal suspend fun ReadingPlansViewModel.editCustomPlan(abbreviation: String) {
    // Plans that are not installed are looked up in the repository.
    val summary = installedSummaries.firstOrNull { it.abbreviation.equals(abbreviation, ignoreCase = true) }
        ?: repository.findPlan(abbreviation, preferredLanguage)
    if (summary == null || !summary.isCustom) {
        return
    }
    val info = repository.readModuleInfo(abbreviation) ?: return
    val settings = ReadingPlanCustomSettings
        .fromInfoValues(
            abbreviation = summary.abbreviation,
            values = info.infoValues,
            customBookSets = profilePrefs?.bookSets?.customBookSets.orEmpty(),
            durationDays = summary.durationDays,
        )
    // The editor opens over the browse view, and duration is shown in days.
    stateFlow.update {
        // Passing a freshly built editor state replaces every editor field, so values left from an
        // earlier edit or create session reset to their defaults.
        it.copy(
            direction = ReadingPlansDirection.BROWSE,
            editor = ReadingPlansEditorState(
                isEditing = true,
                originalAbbreviation = summary.abbreviation,
                baselineSettings = settings.normalized(),
                abbreviation = settings.abbreviation,
                description = settings.description,
                bookSet = settings.bookSet,
                durationDaysText = settings.durationDays.toString(),
                durationTouchedByUser = true,
                breakChapters = settings.breakChapters,
                currentBookNumber = profilePrefs?.readingPlan?.currentItem?.bookNumber,
            ),
        )
    }
    // These follow-ups run only after the update above, so the editor state is already set when
    // they start.
    loadEditorBookInfos()
    refreshEditorStats()
}
