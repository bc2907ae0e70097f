/*
 * Closed set of commands the word usage statistics UI can emit; because the interface is sealed, a
 * when over it can be exhaustive without an else branch.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface WordUsageStatisticsUiCommand {
    data class UpdateProfilePrefs(val profilePrefs: ProfilePrefs) : WordUsageStatisticsUiCommand

    data class OpenStrongNumberUsage(val topic: String) : WordUsageStatisticsUiCommand

    data class OpenDictionaryTopic(
        val moduleAbbreviation: String,
        val topic: String,
    ) : WordUsageStatisticsUiCommand

    data object Dismiss : WordUsageStatisticsUiCommand
}
