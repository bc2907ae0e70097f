/*
 * Keeps the names of the active book abbreviation sets and returns updated copies when a set is
 * switched on or off, removed or renamed. Incoming names are trimmed, and a name switched on is
 * appended and the list re-sorted. Renaming re-activates the new name only if the old one was
 * active.
 */
package ua.fenvovan.mp.domain.profile.bookabbreviation

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BookAbbreviationProfileContent(
    val activeSetNames: List<String>,
) {
    /**
     * An existing entry is filtered out before re-adding, so [A, C] with " B " switched on gives
     * [A, B, C] and repeating it gives no duplicate. A blank name leaves the list unchanged.
     */
    fun withActive(setName: String, active: Boolean): BookAbbreviationProfileContent {
        val stem = setName.trim()
        if (stem.isEmpty()) return this
        val without = activeSetNames.filterNot { it == stem }
        val next = if (active) (without + stem).sorted() else without
        return copy(activeSetNames = next)
    }

    fun without(setName: String): BookAbbreviationProfileContent = copy(
        activeSetNames = activeSetNames.filterNot { it == setName.trim() },
    )

    /**
     * If the old name was active and the new name is blank, the old name is dropped and nothing is
     * added, because withActive ignores blank names.
     */
    fun renaming(fromName: String, toName: String): BookAbbreviationProfileContent {
        val from = fromName.trim()
        val to = toName.trim()
        if (from.isEmpty()) return this
        if (from == to) return this
        val wasActive = from in activeSetNames
        val it = this.without(from)
        return if (wasActive) it.withActive(to, active = true) else it
    }

    companion object {
        val DEFAULT: BookAbbreviationProfileContent
            get() = ProfilePrefsDefaults.common.bookAbbreviation

        /**
         * For [" b", "a", "", "b"], the result is [a, b].
         */
        fun normalized(names: List<String>): BookAbbreviationProfileContent {
            val list = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
            return BookAbbreviationProfileContent(activeSetNames = list)
        }
    }
}
