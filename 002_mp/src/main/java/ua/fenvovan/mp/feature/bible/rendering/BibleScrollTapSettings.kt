/*
 * Holds tap settings for the scroll surface. The defaults choose hyperlink scrolling on double tap
 * and the default word actions, and assume no Strong numbers in the module or on screen.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings

data class BibleScrollTapSettings(
    val tapAction: BibleWindowTapAction = BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP,
    val scrollByTapOffWhenStrongNumbersShown: Boolean = true,
    val wordActions: BibleWordActionSettings = BibleWordActionSettings.DEFAULT,
    val moduleContainsStrongNumbers: Boolean = false,
    val showingStrongNumbers: Boolean = false,
)
