/*
 * Composes the display text for a Strong number from the bare number and optional lexicon fields,
 * joined by a middle dot padded with hair spaces. compose chooses whether the number itself is
 * included, and composeParts gathers the parts in a fixed order: number, lexeme, transliteration,
 * pronunciation, then short definition. A field is added only when its setting is on and its value
 * is non-null. appendPart skips empty parts, so separators never double up or lead the text.
 */
@file:JvmName("StrongNumberReplacementTextKt")

package ua.fenvovan.mp.domain.bible.strong

import ua.fenvovan.mp.domain.dictionary.DictionaryStrongNumberReplacement
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

const val STRONG_NUMBER_REPLACEMENT_SEPARATOR = "\u200A·\u200A"

/** Separator preceding a second Strong number in display text. */
const val SECOND_STRONG_NUMBER_SEPARATOR = " | "

/** Leading space before a Strong number. */
const val STRONG_NUMBER_LEADING_SPACE = " "

/**
 * Only text that starts with the second-number separator " | " gets a prefix to skip; any other
 * text gets an empty one.
 */
fun strongNumberActivationHighlightSkipPrefix(displayText: String): String = when {
    displayText.startsWith(SECOND_STRONG_NUMBER_SEPARATOR) -> SECOND_STRONG_NUMBER_SEPARATOR
    else -> ""
}

object StrongNumberReplacementText {
    /**
     * When withoutStrongNumberItself is true, the returned text omits the number even if
     * showNumberItself is on.
     */
    fun compose(
        strongNumber: String,
        replacement: DictionaryStrongNumberReplacement?,
        settings: StrongNumberShowingSettings,
        withoutStrongNumberItself: Boolean
    ): String {
        val display = composeParts(
            strongNumber = strongNumber,
            replacement = replacement,
            settings = settings,
            includeNumberItself = settings.showNumberItself
        )
        if (!withoutStrongNumberItself) {
            return display
        }
        return composeParts(
            strongNumber = strongNumber,
            replacement = replacement,
            settings = settings,
            includeNumberItself = false
        )
    }

    private fun composeParts(
        strongNumber: String,
        replacement: DictionaryStrongNumberReplacement?,
        settings: StrongNumberShowingSettings,
        includeNumberItself: Boolean
    ): String {
        val parts = buildList {
            bareNumberPart(strongNumber, includeNumberItself)?.let { add(it) }
            // With no replacement, the result is just the bare number, or an empty string when the
            // number is excluded or blank.
            if (replacement == null) {
                return@buildList
            }
            if (settings.showLexeme) {
                replacement.lexeme?.let { add(it) }
            }
            if (settings.showTransliteration) {
                replacement.transliteration?.let { add(it) }
            }
            if (settings.showPronunciation) {
                replacement.pronunciation?.let { add(it) }
            }
            if (settings.showShortDefinition) {
                replacement.shortDefinition?.let { add(it) }
            }
        }
        return buildString {
            parts.forEach { part ->
                appendPart(part)
            }
        }
    }

    private fun bareNumberPart(strongNumber: String, includeNumberItself: Boolean): String? {
        if (!includeNumberItself) {
            return null
        }
        val trimmed = strongNumber.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        // A leading non-digit is dropped, so "G3056" becomes "3056", while "3056" stays as it is.
        return if (trimmed.first().isDigit()) {
            trimmed
        } else {
            trimmed.substring(1)
        }
    }

    private fun StringBuilder.appendPart(part: String) {
        if (part.isEmpty()) {
            return
        }
        // A separator is placed only between parts, so "3056" and "logos" give "3056", hair space,
        // middle dot, hair space, "logos".
        if (isNotEmpty()) {
            append(STRONG_NUMBER_REPLACEMENT_SEPARATOR)
        }
        append(part)
    }
}
