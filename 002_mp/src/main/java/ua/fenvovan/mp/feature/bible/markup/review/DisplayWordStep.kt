/*
 * Holds one display word, its unconsumed remainder and three flags for the enclosing markup.
 */
package ua.fenvovan.mp.feature.bible.markup.review

internal data class DisplayWordStep(
    val text: String,
    val remaining: String,
    val withinStrong: Boolean,
    val withinMorphology: Boolean,
    val withinFootnote: Boolean
)
