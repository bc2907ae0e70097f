/*
 * Defines string ids for select-submode actions and their default order;
 * BibleActionModeSubmode.defaultItemIds returns this list for SELECT.
 */
package ua.fenvovan.mp.domain.profile.bible.actionmode

object BibleActionModeSelectActionIds {
    const val VERSE_IN_DIFFERENT_TRANSLATIONS = "verse_in_different_translations"
    const val COPY = "copy"
    const val SHARE = "share"
    const val READING_PLACE = "reading_place"
    const val ANNOTATION = "annotation"
    const val ADD_SELECTION_TO_NOTE = "add_selection_to_note"
    /**
     * Neither legacy id appears in DEFAULT_ITEM_IDS; ADD_SELECTION_TO_NOTE is the listed notes
     * action.
     */
    const val LEGACY_ADD_VERSE_TO_NOTES = "add_verse_to_notes"
    const val LEGACY_ADD_SELECTION_TO_NOTES = "add_selection_to_notes"
    const val SELECTION_MODE = "selection_mode"
    const val MEMORIZE = "memorize"
    const val COMMENTARY = "commentaries"
    const val CROSS_REFERENCES = "cross_references"
    const val TTS = "tts"
    const val TTS_ENHANCEMENT = "tts_enhancement"
    const val ADD_CROSS_REFERENCE = "add_cross_reference"

    /**
     * Holds thirteen of the fifteen ids, all but the two legacy ones, in default order.
     */
    val DEFAULT_ITEM_IDS: List<String> = listOf(
        VERSE_IN_DIFFERENT_TRANSLATIONS,
        SELECTION_MODE,
        COPY,
        SHARE,
        READING_PLACE,
        ANNOTATION,
        ADD_SELECTION_TO_NOTE,
        COMMENTARY,
        CROSS_REFERENCES,
        ADD_CROSS_REFERENCE,
        MEMORIZE,
        TTS,
        TTS_ENHANCEMENT,
    )

    /**
     * Same list object as DEFAULT_ITEM_IDS, so by default every listed action is also selected.
     */
    val DEFAULT_SELECTED_ITEM_IDS: List<String> = DEFAULT_ITEM_IDS
}
