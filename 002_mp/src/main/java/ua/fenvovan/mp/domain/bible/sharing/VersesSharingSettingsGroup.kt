/*
 * Names the verse-sharing settings groups; the default expanded set is empty, so no group starts
 * expanded.
 */
package ua.fenvovan.mp.domain.bible.sharing

enum class VersesSharingSettingsGroup {
    REFERENCE,
    VERSE_NUMBERS,
    CONTENT,
    TEXT_FORMATTING,
    BEHAVIOR;

    companion object {
        val defaultExpanded: Set<VersesSharingSettingsGroup> = emptySet()
    }
}
