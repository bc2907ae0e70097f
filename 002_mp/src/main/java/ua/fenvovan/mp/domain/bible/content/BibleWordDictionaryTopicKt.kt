/*
 * Turns a tapped verse word and its attached Strong numbers into dictionary or lexicon lookup
 * topics, according to a BibleWordAction. Both topic builders clean the word and take the first
 * Strong segment. They return null for NO_ACTION or when both topics come out empty. The request
 * builder also picks a primary topic and a preferred window kind.
 */
@file:JvmName("BibleWordDictionaryTopicKt")

package ua.fenvovan.mp.domain.bible.content

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.firstStrongTopicSegment
import ua.fenvovan.mp.domain.dictionary.isStrongShapedDictionaryTopic
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction

fun cleanBibleWordDictionaryTopic(raw: String): String {
    val trimmed = BibleTextPunctuation.trimSpacesPunctuationBracesQuotesEtc(raw)
    if (trimmed.isEmpty()) return ""
    // After trimming, em dashes become plain hyphens.
    return trimmed.replace('—', '-')
}

fun bibleWordOpenWindowTopics(
    wordText: String,
    attachedStrongNumbers: String?,
    action: BibleWordAction,
): BibleWordOpenWindowTopics? {
    if (action == BibleWordAction.NO_ACTION) return null
    val wordTopic = cleanBibleWordDictionaryTopic(wordText)
    val strongTopic = firstStrongTopicSegment(attachedStrongNumbers.orEmpty())
    if (wordTopic.isEmpty() && strongTopic.isEmpty()) return null
    return BibleWordOpenWindowTopics(wordTopic = wordTopic, strongTopic = strongTopic)
}

/**
 * Each kind maps to the action that opens the other kind: dictionary to lexicons only, lexicon to
 * dictionaries only.
 */
fun oppositeDictionaryBalloonAction(currentKind: DictionaryWindowKind): BibleWordAction = when (currentKind) {
    DictionaryWindowKind.DICTIONARY -> BibleWordAction.STRONG_LEXICONS_ONLY
    DictionaryWindowKind.LEXICON -> BibleWordAction.DICTIONARIES_ONLY
}

fun bibleWordDictionaryTopicRequest(
    wordText: String,
    attachedStrongNumbers: String?,
    action: BibleWordAction,
    showingStrongNumbers: Boolean,
): BibleWordDictionaryTopicRequest? {
    if (action == BibleWordAction.NO_ACTION) return null

    val retainedWord = cleanBibleWordDictionaryTopic(wordText)
    val retainedStrong = firstStrongTopicSegment(attachedStrongNumbers.orEmpty())
    if (retainedWord.isEmpty() && retainedStrong.isEmpty()) return null

    val lexiconOnly = action == BibleWordAction.STRONG_LEXICONS_ONLY
    val dictionaryOnly = action == BibleWordAction.DICTIONARIES_ONLY
    var lookupWord = retainedWord
    var lookupStrong = retainedStrong
    // The word and Strong topics swap only if a Strong topic exists, the action prefers Strong
    // first, and Strong numbers are hidden or the action is lexicon-only. For example, word "love"
    // with hidden "G26" gives lookupWord "G26" and lookupStrong "love".
    if (action.isLookingUpStrongNumberFirst && (!showingStrongNumbers || lexiconOnly)) {
        if (lookupStrong.isNotEmpty()) {
            val swap = lookupWord
            lookupWord = lookupStrong
            lookupStrong = swap
        }
    }

    val primary: String
    var alternate: String?
    if (lexiconOnly) {
        primary = retainedStrong
        alternate = null
    } else if (dictionaryOnly) {
        primary = retainedWord
        alternate = null
    } else {
        val pickedPrimary = lookupWord
        val pickedAlternate = lookupStrong.takeIf { it.isNotEmpty() && it != lookupWord }
        // If the word cleaned to nothing, the Strong topic is promoted to primary with no
        // alternate.
        if (pickedPrimary.isEmpty() && pickedAlternate != null) {
            primary = pickedAlternate
            alternate = null
        } else {
            primary = pickedPrimary
            // With no distinct alternate the primary is copied here, but the takeIf at
            // construction drops it, so alternate ends up null.
            alternate = if (pickedAlternate.isNullOrEmpty()) pickedPrimary.takeIf { it.isNotEmpty() } else pickedAlternate
        }
    }

    if (primary.isEmpty() && alternate.isNullOrEmpty() && retainedWord.isEmpty() && retainedStrong.isEmpty()) return null

    val preferredKind = when {
        lexiconOnly -> DictionaryWindowKind.LEXICON
        dictionaryOnly -> DictionaryWindowKind.DICTIONARY
        // Outside the only-actions, a primary passing isStrongShapedDictionaryTopic prefers the
        // lexicon window; otherwise no kind is preferred.
        primary.isNotEmpty() && primary.isStrongShapedDictionaryTopic() -> DictionaryWindowKind.LEXICON
        else -> null
    }

    return BibleWordDictionaryTopicRequest(
        primaryTopic = primary,
        alternateTopic = alternate?.takeIf { it != primary },
        preferredWindowKind = preferredKind,
        wordTopic = retainedWord,
        strongTopic = retainedStrong,
    )
}
