/*
 * The two lookup topics: a word or a Strong number.
 */
package ua.fenvovan.mp.domain.dictionary

enum class DualDictionaryLookupSide {
    WORD,
    STRONG,
}
