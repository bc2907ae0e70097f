package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.profile.ProfilePrefs

private const val MORPHOLOGY_SEPARATOR = ","

/**
 * Builds the options fresh from the profile's dictionary strong-usage prefs on every call.
 * showingStrongNumbers reads copyWithStrongNumbers, and conditionAnd reads byAnd.
 */
internal fun strongNumberUsageOptionsOf(
    profile: ProfilePrefs,
): StrongNumberUsageOptions = StrongNumberUsageOptions(
    showSingleWords = profile.dictionary.strongUsage.showingSingleWords,
    usingMorphology = profile.dictionary.strongUsage.usingMorphology,
    alphabeticalSequence = profile.dictionary.strongUsage.sortingSummaryAlphabetically,
    startWithTags = profile.dictionary.strongUsage.sortingSummaryByMorphologyFirst,
    useOneColumn = profile.dictionary.strongUsage.summaryInColumn,
    showingStrongNumbers = profile.dictionary.strongUsage.copyWithStrongNumbers,
    showingInterpretation = profile.dictionary.strongUsage.showingExplanations,
    conditionAnd = profile.dictionary.strongUsage.byAnd,
)
