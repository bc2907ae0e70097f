/*
 * Caches the verse list appearance for each module abbreviation and book number pair, built by
 * placing the verse and note text styles from the supplied suspend lookup onto the initial
 * appearance. The cached method reads stored entries without suspending, and only resolve adds
 * entries to the map.
 */
package ua.fenvovan.mp.feature.bible.verselist

import ua.fenvovan.mp.domain.style.BibleAppearance

class BibleVerseListAppearanceResolver(
    val initial: BibleVerseListAppearance,
    private val resolveBibleAppearance: suspend (moduleAbbreviation: String, bookNumber: Int?) -> BibleAppearance?,
) {
    private data class Key(
        val moduleAbbreviation: String,
        val bookNumber: Int?,
    )

    private val resolved = mutableMapOf<Key, BibleVerseListAppearance>()

    fun cached(
        moduleAbbreviation: String,
        bookNumber: Int? = null,
    ): BibleVerseListAppearance? =
        resolved[Key(moduleAbbreviation, bookNumber)]

    suspend fun resolve(
        moduleAbbreviation: String,
        bookNumber: Int? = null,
    ): BibleVerseListAppearance {
        val key = Key(moduleAbbreviation, bookNumber)
        // A null book number is its own key, separate from any numbered book of the same module.
        resolved[key]?.let { return it }

        val appearance =
            resolveBibleAppearance(moduleAbbreviation, bookNumber)
                ?.let { bibleAppearance ->
                    initial.copy(
                        verseTextStyle = bibleAppearance.verseTextStyle,
                        explanationTextStyle = bibleAppearance.noteTextStyle,
                    )
                } ?: initial

        // The initial fallback is stored too, so a module or book with no appearance is not looked
        // up again.
        resolved[key] = appearance
        return appearance
    }
}
