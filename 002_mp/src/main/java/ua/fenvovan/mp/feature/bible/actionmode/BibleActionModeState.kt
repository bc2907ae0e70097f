/*
 * Holds one immutable snapshot of the Bible action mode: whether it is on, its submode, the
 * selection, the last touched word and text-to-speech settings.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode

/**
 * The defaults describe an inactive mode in the SELECT submode with nothing selected, no recorded
 * finger count, and speech off at rate 1f.
 */
data class BibleActionModeState(
    val active: Boolean = false,
    val submode: BibleActionModeSubmode = BibleActionModeSubmode.SELECT,
    val entryFingerCount: Int? = null,
    val selectionSummary: String = "",
    val selectedItemCount: Int = 0,
    val selectingIndividualWords: Boolean = false,
    val verseSelection: BibleVerseSelection = BibleVerseSelection.EMPTY,
    val lastTouchedWordKey: BibleWordKey? = null,
    val ttsSpeaking: Boolean = false,
    val ttsRepeat: Boolean = false,
    val ttsRate: Float = 1f,
)
