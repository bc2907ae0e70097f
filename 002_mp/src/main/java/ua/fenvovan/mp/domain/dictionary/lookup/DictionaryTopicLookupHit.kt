package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

/**
 * Один найденный топик словаря: тема, модуль и тип словаря.
 * Окно для показа выводится из [dictionaryType].
 */
data class DictionaryTopicLookupHit(
    val topic: String,
    val moduleAbbreviation: String,
    val dictionaryType: DictionaryType,
) {
    /**
     * A body property, so it is recomputed on each access and left out of equals, hashCode and
     * copy.
     */
    val windowKind: DictionaryWindowKind
        get() = dictionaryType.targetWindowKind()
}
