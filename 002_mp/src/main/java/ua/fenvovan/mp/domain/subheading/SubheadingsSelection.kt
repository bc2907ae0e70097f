package ua.fenvovan.mp.domain.subheading

import ua.fenvovan.mp.domain.profile.ProfilePrefs

/** True unless this module is currently in its language's hidden set. Unknown module, unknown
 *  language, or a never-excluded pick all read as showing, so a pick always defaults to "on". */
fun ProfilePrefs.isShowingSubheadingsSet(bibleLanguage: String, abbreviation: String): Boolean =
    abbreviation !in subheading.excludedByLanguage[bibleLanguage].orEmpty()

/**
 * Newly-selected subheading sets always default to showing, so selecting is what REMOVES a module
 * from this type's hidden set; deselecting ADDS it. Removing an entry drops the whole language key
 * once its set empties, so the stored map stays canonical (no language may retain an empty set).
 * No-change toggles return this instance untouched.
 */
fun ProfilePrefs.withShowingSubheadingsSet(
    bibleLanguage: String,
    abbreviation: String,
    showing: Boolean,
): ProfilePrefs {
    // Works on a copy, so the stored set is never changed in place.
    val current = subheading.excludedByLanguage[bibleLanguage].orEmpty().toMutableList()
    val wasShowing = abbreviation !in current
    if (showing == wasShowing) return this
    // removeAll drops every duplicate, and the guard stops a second copy from being added.
    if (showing) current.removeAll { it == abbreviation } else if (abbreviation !in current) current.add(abbreviation)
    val next = subheading.excludedByLanguage.toMutableMap()
    // Sorting makes storage independent of toggle order. For example, hiding B and then A stores
    // [A, B].
    if (current.isEmpty()) next.remove(bibleLanguage) else next[bibleLanguage] = current.sorted()
    return copy(subheading = subheading.copy(excludedByLanguage = next))
}
