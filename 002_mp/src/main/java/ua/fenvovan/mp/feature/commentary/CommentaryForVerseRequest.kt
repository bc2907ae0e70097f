package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Identifies a "Commentary for verse" launch. [windowId] is the Bible window the launch came
 * from, [bibleModuleAbbreviation] the Bible module shown there and [reference] the verse.
 *
 * [moduleAbbreviationsOverride] is null for the default commentary module list; a non-null
 * list gives the modules explicitly (see [usesBibleTextLinkModules]).
 */
data class CommentaryForVerseRequest(
    val windowId: String,
    val bibleModuleAbbreviation: String,
    val reference: BibleReference,
    val moduleAbbreviationsOverride: List<String>? = null,
) {
    /**
     * True for any non-null override, even an empty list; only null selects the default commentary
     * module list.
     */
    fun usesBibleTextLinkModules(): Boolean = moduleAbbreviationsOverride != null
}
