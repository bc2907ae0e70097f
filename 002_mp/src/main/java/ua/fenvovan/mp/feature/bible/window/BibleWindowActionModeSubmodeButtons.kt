/*
 * Turns the button-id-to-submode table into one menu descriptor per entry, in the table's
 * iteration order, and drops any submode not in the set derived from the shown features when those
 * are given. Each kept descriptor carries the submode's label and icon and the caller's single
 * enabled flag.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.actionmode.bibleActionModeSubmodeIcon
import ua.fenvovan.mp.feature.bible.actionmode.bibleActionModeSubmodeLabel

/**
 * Builds the action-mode-submode row for Bible windows.
 *
 * Submode visibility is intersected with the module's capabilities when its shown features are known;
 * otherwise all submodes are listed.
 */
internal object BibleWindowActionModeSubmodeButtons {

    /**
     * When shownFeatures is null, the first let yields null and the second let still runs, so the
     * null check skips filtering rather than ending the chain. With features present, an entry
     * survives only if availableFor returned its submode.
     */
    fun descriptors(
        enabled: Boolean,
        shownFeatures: BibleShownFeatures? = null,
    ): List<WindowControlButtonDescriptor> =
        shownFeatures?.let { BibleActionModeSubmode.availableFor(it) }.let { available ->
            BibleWindowControlButtonIds.ACTION_MODE_SUBMODE_BY_BUTTON_ID
                .mapNotNull { (id, submode) ->
                    if (available != null && submode !in available) null
                    else WindowControlButtonDescriptor(
                        id = id,
                        title = bibleActionModeSubmodeLabel(submode),
                        imageVector = bibleActionModeSubmodeIcon(submode),
                        enabled = enabled,
                    )
                }
        }
}
