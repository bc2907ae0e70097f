/*
 * Maps a lookup side to its window kind, word to dictionary and Strong to lexicon, and flags the
 * Strong side.
 */
@file:JvmName("DualDictionaryLookupOrderKt")

package ua.fenvovan.mp.domain.dictionary

fun DualDictionaryLookupSide.windowKind(): DictionaryWindowKind =
    when (this) {
        DualDictionaryLookupSide.WORD -> DictionaryWindowKind.DICTIONARY
        DualDictionaryLookupSide.STRONG -> DictionaryWindowKind.LEXICON
    }

fun DualDictionaryLookupSide.isStrongFace(): Boolean =
    this == DualDictionaryLookupSide.STRONG
