/*
 * Detects the paragraph-break tag in verse text loosely: case is ignored, spaces may sit inside
 * the brackets, and the slash is optional.
 */
@file:JvmName("BibleModuleVerseTextTagsKt")

package ua.fenvovan.mp.domain.bible.content

import kotlin.text.Regex
import kotlin.text.RegexOption

private val paragraphBreakTagName =
    Regex.escape(BibleModuleVerseTextTags.PARAGRAPH_BREAK)

/**
 * Matches "<pb/>", "< PB >" or "<pb / >" anywhere in the string.
 */
private val PARAGRAPH_BREAK_MARKER =
    Regex("<\\s*$paragraphBreakTagName\\s*/?\\s*>", RegexOption.IGNORE_CASE)

/**
 * Anchored at the end, so trailing whitespace after the tag still counts as ending with it.
 */
private val PARAGRAPH_BREAK_MARKER_AT_END =
    Regex("<\\s*$paragraphBreakTagName\\s*/?\\s*>\\s*\$", RegexOption.IGNORE_CASE)

fun String.containsParagraphBreakMarker(): Boolean = PARAGRAPH_BREAK_MARKER.containsMatchIn(this)

fun String.endsWithParagraphBreakMarker(): Boolean = PARAGRAPH_BREAK_MARKER_AT_END.containsMatchIn(this)
