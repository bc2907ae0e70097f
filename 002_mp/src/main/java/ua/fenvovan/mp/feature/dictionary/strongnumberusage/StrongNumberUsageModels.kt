/*
 * Builds the Strong-number usage options from the user's profile, copying each of eight settings
 * under the profile's dictionary strong-usage preferences into one StrongNumberUsageOptions field.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.profile.ProfilePrefs

private const val MORPHOLOGY_SEPARATOR = ","

/**
 * Several option names differ from their preference names: showingSingleWords feeds
 * singleNearestWordOnly, showingExplanations feeds showExplanations and byAnd feeds
 * combineTopicsWithAnd, so keep these pairings in step when adding a setting.
 */
internal fun strongNumberUsageOptionsOf(
    profile: ProfilePrefs,
): StrongNumberUsageOptions = StrongNumberUsageOptions(
    singleNearestWordOnly = profile.dictionary.strongUsage.showingSingleWords,
    usingMorphology = profile.dictionary.strongUsage.usingMorphology,
    sortingSummaryAlphabetically = profile.dictionary.strongUsage.sortingSummaryAlphabetically,
    sortingSummaryByMorphologyFirst = profile.dictionary.strongUsage.sortingSummaryByMorphologyFirst,
    summaryInColumn = profile.dictionary.strongUsage.summaryInColumn,
    copyWithStrongNumbers = profile.dictionary.strongUsage.copyWithStrongNumbers,
    showExplanations = profile.dictionary.strongUsage.showingExplanations,
    combineTopicsWithAnd = profile.dictionary.strongUsage.byAnd,
)
