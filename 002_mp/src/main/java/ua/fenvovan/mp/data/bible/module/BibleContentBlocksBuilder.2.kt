package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Strong numbers and morphology share one visibility toggle. Every kind not listed here, including
 * verse text, is always displayed.
 */
internal fun ParsedVerseWord.shouldDisplay(shownFeatures: BibleShownFeatures): Boolean {
    return when (kind) {
        BibleContentWordKind.STRONG_NUMBER,
        BibleContentWordKind.MORPHOLOGY,
        -> shownFeatures.showStrongNumbers
        BibleContentWordKind.FOOTNOTE_MARKER -> shownFeatures.showFootnotes
        BibleContentWordKind.NOTE -> shownFeatures.showExplanations
        BibleContentWordKind.CROSS_REFERENCE -> shownFeatures.showCrossReferences
        BibleContentWordKind.VERSE_NUMBER -> shownFeatures.showVersesNumbering
        else -> true
    }
}

private val removableAccentsRegex = Regex("[\u0591\u0592\u0593\u0594\u0595\u0596\u0597\u0598\u0599\u059A\u059B\u059C\u059D\u059E\u059F\u05A0\u05A1\u05A2\u05A3\u05A4\u05A5\u05A6\u05A7\u05A8\u05A9\u05AA\u05AB\u05AC\u05AD\u05AE\u05AF\u05BD\u05BF\u05C4\u05C5\u00B4\u0301\u0300]")

private val vowelizationsRegex = Regex("[\u05B0\u05B1\u05B2\u05B3\u05B4\u05B5\u05B6\u05B7\u05B8\u05B9\u05BA\u05BB\u05BC\u05C7\u05C1\u05C2]")

/**
 * The accent and vowelization sets share no characters, so the order of the two removals does not
 * change the result. With both features shown, the text is returned unchanged.
 */
internal fun String.withShownFeaturesTextProcessing(shownFeatures: BibleShownFeatures): String {
    var result = this
    if (!shownFeatures.showAccents) {
        result = result.replace(removableAccentsRegex, "")
    }
    if (!shownFeatures.showVowelizations) {
        result = result.replace(vowelizationsRegex, "")
    }
    return result
}
