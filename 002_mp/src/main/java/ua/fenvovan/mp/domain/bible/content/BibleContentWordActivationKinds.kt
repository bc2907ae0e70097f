/*
 * Maps each word kind to the gestures that can activate it. defaultActivationKindsFor is the base
 * table: markers answer to tap and double tap, annotations to tap only, interlinear rows and plain
 * text to nothing, and any other kind to all four gestures. The other three functions change the
 * result only for the plain-text kinds in the dictionary-linking set. The stored variant always
 * does so, the second only when its flag is true, and the third builds the set from the
 * per-gesture settings.
 */
package ua.fenvovan.mp.domain.bible.content

import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings

private val interactiveWordActivationKinds = setOf(
    BibleContentWordActivationType.TAP,
    BibleContentWordActivationType.DOUBLE_TAP,
    BibleContentWordActivationType.CIRCULAR_MOVEMENT,
    BibleContentWordActivationType.HORIZONTAL_RUBBING,
)

/**
 * Holds the same eight kinds as bibleWordLinkingPlainTextKinds, so in the default table linkable
 * text gets no gestures unless an override function below applies.
 */
private val plainTextWordKinds = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.INSERTED_WORD,
    BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
    BibleContentWordKind.EMPHASIS,
    BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
    BibleContentWordKind.NOTE,
    BibleContentWordKind.INTERLINEAR_EXPLANATION,
    BibleContentWordKind.WORDS_OF_JESUS,
)

private val hyperlinkMarkerKinds = setOf(
    BibleContentWordKind.FOOTNOTE_MARKER,
    BibleContentWordKind.REMARK_MARKER,
)

private val hyperlinkMarkerActivationKinds = setOf(
    BibleContentWordActivationType.TAP,
    BibleContentWordActivationType.DOUBLE_TAP,
)

/** Word kinds eligible for Bible-word dictionary linking. */
val bibleWordLinkingPlainTextKinds = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.INSERTED_WORD,
    BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
    BibleContentWordKind.EMPHASIS,
    BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
    BibleContentWordKind.NOTE,
    BibleContentWordKind.INTERLINEAR_EXPLANATION,
    BibleContentWordKind.WORDS_OF_JESUS,
)

private val wordLinkingPlainTextKinds = bibleWordLinkingPlainTextKinds

/**
 * Branches are tested in order, so a kind found in plainTextWordKinds returns emptySet before any
 * later branch. A kind named in no branch falls to the full interactive set.
 */
fun defaultActivationKindsFor(kind: BibleContentWordKind): Set<BibleContentWordActivationType> =
    when (kind) {
        in plainTextWordKinds -> emptySet()
        in hyperlinkMarkerKinds -> hyperlinkMarkerActivationKinds
        BibleContentWordKind.ANNOTATION_CATEGORY,
        BibleContentWordKind.ANNOTATION_COMMENT -> setOf(BibleContentWordActivationType.TAP)
        BibleContentWordKind.INTERLINEAR_LEXEME,
        BibleContentWordKind.INTERLINEAR_TRANSLITERATION,
        BibleContentWordKind.INTERLINEAR_PRONUNCIATION,
        BibleContentWordKind.INTERLINEAR_SHORT_DEFINITION,
        -> emptySet()
        else -> interactiveWordActivationKinds
    }

/** Bible-word-linking word kinds get the full interactive activation set. */
fun storedWordActivationKindsFor(kind: BibleContentWordKind): Set<BibleContentWordActivationType> =
    if (kind in wordLinkingPlainTextKinds) {
        interactiveWordActivationKinds
    } else {
        defaultActivationKindsFor(kind)
    }

/**
 * With dictionary linking required, Bible-word plain-text kinds keep interactive activation.
 */
fun activationKindsForWordLinking(
    kind: BibleContentWordKind,
    wordLinkingRequired: Boolean,
): Set<BibleContentWordActivationType> =
    if (wordLinkingRequired && kind in wordLinkingPlainTextKinds) {
        interactiveWordActivationKinds
    } else {
        defaultActivationKindsFor(kind)
    }

/**
 * Activation kinds derived from the configured word actions in [BibleWordActionSettings].
 */
fun activationKindsForWordLinkingSettings(
    kind: BibleContentWordKind,
    settings: BibleWordActionSettings,
): Set<BibleContentWordActivationType> {
    // Without linking required, or for a kind outside the linking set, the result equals
    // defaultActivationKindsFor.
    if (!settings.isBibleWordLinkingToDictionariesRequired) {
        return defaultActivationKindsFor(kind)
    }
    if (kind !in wordLinkingPlainTextKinds) {
        return defaultActivationKindsFor(kind)
    }
    // Builds a fresh set from the three configured actions, and a hyperlink action enables tap and
    // double tap together. For example, hyperlink set with rubbing and circling at NO_ACTION gives
    // {TAP, DOUBLE_TAP}. All three at NO_ACTION give an empty set, so the word responds to no
    // gesture.
    val kinds = mutableSetOf<BibleContentWordActivationType>()
    if (settings.hyperlink != BibleWordAction.NO_ACTION) {
        kinds.add(BibleContentWordActivationType.TAP)
        kinds.add(BibleContentWordActivationType.DOUBLE_TAP)
    }
    if (settings.horizontalRub != BibleWordAction.NO_ACTION) {
        kinds.add(BibleContentWordActivationType.HORIZONTAL_RUBBING)
    }
    if (settings.circling != BibleWordAction.NO_ACTION) {
        kinds.add(BibleContentWordActivationType.CIRCULAR_MOVEMENT)
    }
    return kinds
}
