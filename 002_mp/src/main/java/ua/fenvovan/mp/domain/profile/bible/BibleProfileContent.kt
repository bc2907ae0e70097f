/*
 * Groups a profile's Bible-related preference sections into one immutable data class, so changing
 * any section means building a new value with copy.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleProfileContent(
    val position: BiblePositionPreferences,
    val interaction: BibleInteractionPreferences,
    val selectionMode: BibleSelectionModePreferences,
    val remarkEditing: BibleRemarkEditingPreferences,
    val markupTools: BibleMarkupToolPreferences,
    val sharing: BibleVersesSharingContent,
    val remarks: BibleRemarksPreferences,
    val comparison: BibleComparisonPreferences,
    val search: BibleSearchPreferences,
    val balloon: BalloonUsagePreferences,
    val strongShowing: StrongNumberShowingSettings,
    val randomVerse: RandomVersePreferences,
    val wordUsageStatistics: WordUsageStatisticsPreferences,
    val interlinearRows: InterlinearRowsSettings = InterlinearRowsSettings.DEFAULT,
) {
    companion object {
        /**
         * This is a getter, not a stored field, so each read returns whatever
         * ProfilePrefsDefaults.common.bible yields at that moment; interlinearRows is the only
         * constructor parameter with a default.
         */
        val DEFAULT: BibleProfileContent
            get() = ProfilePrefsDefaults.common.bible
    }
}
