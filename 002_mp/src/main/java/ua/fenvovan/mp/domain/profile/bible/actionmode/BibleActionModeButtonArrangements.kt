/*
 * Maps each action-mode submode to the button arrangement stored for it. SELECT, HIGHLIGHT,
 * UNDERLINE and TTS each have their own field, while ERASE and REMARK share the global default
 * arrangement. DEFAULT reads the workspace defaults from ProfilePrefsDefaults on each access.
 */
package ua.fenvovan.mp.domain.profile.bible.actionmode

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement

data class BibleActionModeButtonArrangements(
    val selectVerses: BibleWindowControlButtonArrangement,
    val highlight: BibleWindowControlButtonArrangement,
    val underline: BibleWindowControlButtonArrangement,
    val tts: BibleWindowControlButtonArrangement,
) {
    fun arrangementFor(
        submode: BibleActionModeSubmode,
    ): BibleWindowControlButtonArrangement =
        when (submode) {
            BibleActionModeSubmode.SELECT -> selectVerses
            BibleActionModeSubmode.HIGHLIGHT -> highlight
            BibleActionModeSubmode.UNDERLINE -> underline
            BibleActionModeSubmode.TTS -> tts
            // ERASE and REMARK have no stored arrangement, so editing any of the four fields never
            // changes what they return.
            BibleActionModeSubmode.ERASE,
            BibleActionModeSubmode.REMARK,
            -> BibleWindowControlButtonArrangement.DEFAULT
        }

    companion object {
        val DEFAULT: BibleActionModeButtonArrangements
            get() = ProfilePrefsDefaults.common.workspace.bibleActionModeButtons
    }
}
