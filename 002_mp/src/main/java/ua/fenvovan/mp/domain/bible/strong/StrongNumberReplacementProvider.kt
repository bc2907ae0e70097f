/*
 * Defines how a Strong number becomes display text, with an optional dictionary-entry lookup.
 */
package ua.fenvovan.mp.domain.bible.strong

import ua.fenvovan.mp.domain.dictionary.DictionaryStrongNumberReplacement

interface StrongNumberReplacementProvider {
    fun getReplacement(strongNumber: String, withoutStrongNumberItself: Boolean = false): String

    /**
     * Returns null unless an implementation overrides it.
     */
    fun replacementFor(strongNumber: String): DictionaryStrongNumberReplacement? = null
}
