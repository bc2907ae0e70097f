/*
 * Holds the action chosen for each Bible-word gesture, with defaults taken from the shared profile
 * preference defaults.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleWordActionSettings(
    val hyperlink: BibleWordAction,
    val hyperlinkExtraTap: BibleWordAction,
    val horizontalRub: BibleWordAction,
    val circling: BibleWordAction,
    val repeatedWordTapHavingSpecialAction: Boolean
) {

    companion object {
        /**
         * A getter, so each access reads the current shared default.
         */
        val DEFAULT: BibleWordActionSettings
            get() = ProfilePrefsDefaults.common.bible.interaction.bibleWordActions
    }

    /**
     * True if hyperlink, rub or circling maps to an action; hyperlinkExtraTap is not checked.
     */
    val isBibleWordLinkingToDictionariesRequired get() =
        hyperlink != BibleWordAction.NO_ACTION ||
        horizontalRub != BibleWordAction.NO_ACTION ||
        circling != BibleWordAction.NO_ACTION

    fun actionForHyperlink(extraTap: Boolean) = if (extraTap) hyperlinkExtraTap else hyperlink
}
