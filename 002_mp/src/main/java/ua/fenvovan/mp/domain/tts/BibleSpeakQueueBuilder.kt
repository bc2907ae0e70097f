/*
 * Cuts Bible verses into phrase-sized speech units and decodes the ids those units carry.
 * buildUnits trims each verse, repeatedly splits it at the earliest phrase-end character, and
 * passes each piece to addPhrase. addPhrase either starts a new phrase or, if merging is allowed,
 * appends the piece to a previous phrase that has no end character. Each finished phrase becomes
 * one SpeakUnit whose id, subtitle and pronunciation pin come from the verse where the phrase
 * starts. parseUnitId reads book, chapter and verse back out of such an id.
 */
package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

/**
 * Splits Bible verses into shorter spoken units (see [SpeakUnit]).
 *
 * Phrases end at `.`, `;`, `?`, `!`, `。`; when merging across verses is allowed, a phrase left
 * unfinished at the end of a verse continues into the next one.
 */
object BibleSpeakQueueBuilder {

    fun buildUnits(verses: List<BibleSpeakVerse>, mergeAcrossVerses: Boolean = true): List<SpeakUnit> {
        if (verses.isEmpty()) return emptyList()
        val phrases = mutableListOf<VersePhrase>()

        for (verse in verses) {
            var remaining = verse.text.trim()
            if (remaining.isEmpty()) continue

            // Gets the earliest of any end character, so "a; b. c" cuts at index 1, giving "a;"
            // and leaving "b. c" for the next round.
            var endPos = firstPhraseEndPosition(remaining)
            while (endPos >= 0) {
                val phrase = remaining.substring(0, endPos + 1).trim()
                if (phrase.isNotEmpty()) addPhrase(phrases, verse, phrase, mergeAcrossVerses)
                remaining = remaining.substring(endPos + 1).trim()
                endPos = firstPhraseEndPosition(remaining)
            }
            // Trailing text with no end character is still kept as a phrase; the next verse may
            // continue it.
            if (remaining.isNotEmpty()) addPhrase(phrases, verse, remaining, mergeAcrossVerses)

            if (!mergeAcrossVerses) {
                sealLastPhrase(phrases)
            }
        }

        // The index counts phrases across the whole list, not per verse. So the third phrase
        // overall, if it starts at book 1, chapter 2, verse 3, gets the id "bible:1:2:3:2".
        return phrases.mapIndexed { index, phrase ->
            SpeakUnit(
                text = phrase.text,
                id = unitId(phrase.start.bookNumber, phrase.start.chapterNumber, phrase.start.verseNumber, index),
                subtitle = phrase.start.subtitle,
                versePin = PronunciationVersePin(
                    phrase.start.bookNumber,
                    phrase.start.chapterNumber,
                    phrase.start.verseNumber,
                ),
            )
        }
    }

    fun unitId(bookNumber: Int, chapterNumber: Int, verseNumber: Int, phraseIndex: Int): String =
        "bible:$bookNumber:$chapterNumber:$verseNumber:$phraseIndex"

    /**
     * Inverse of [unitId]: recovers which (book, chapter, verse) a unit's id came from. Returns null
     * for any string not in the [unitId] format.
     */
    fun parseUnitId(id: String): BibleSpeakUnitRef? {
        val parts = id.split(':')
        // Parts after the fifth are ignored, and the phrase index is never parsed or returned.
        if (parts.size < 5 || parts[0] != "bible") return null
        return BibleSpeakUnitRef(
            bookNumber = parts[1].toIntOrNull() ?: return null,
            chapterNumber = parts[2].toIntOrNull() ?: return null,
            verseNumber = parts[3].toIntOrNull() ?: return null,
        )
    }

    private fun addPhrase(
        phrases: MutableList<VersePhrase>,
        verse: BibleSpeakVerse,
        phrase: String,
        allowMerge: Boolean,
    ) {
        val last = phrases.lastOrNull()
        // For example, verse 1 "In the beginning" followed by verse 2 "God created." becomes one
        // phrase, "In the beginning God created.", with start verse 1 and end verse 2.
        val canMerge = allowMerge && last != null && !last.sealed && !isPhraseEnd(last.text)
        if (canMerge) {
            phrases[phrases.lastIndex] = VersePhrase(
                start = last.start,
                end = verse,
                text = "${last.text} $phrase".trim(),
                sealed = false,
            )
        } else {
            phrases.add(VersePhrase(start = verse, end = verse, text = phrase, sealed = false))
        }
    }

    private fun sealLastPhrase(phrases: MutableList<VersePhrase>) {
        val last = phrases.lastOrNull() ?: return
        phrases[phrases.lastIndex] = last.copy(sealed = true)
    }

    /**
     * Returns -1 when no end character is present, which ends the splitting loop.
     */
    private fun firstPhraseEndPosition(text: String): Int {
        var earliest = -1
        for (endChar in PHRASE_END_CHARS) {
            val pos = text.indexOf(endChar)
            if (pos >= 0 && (earliest < 0 || pos < earliest)) earliest = pos
        }
        return earliest
    }

    private fun isPhraseEnd(text: String): Boolean =
        text.trim().let { trimmed -> PHRASE_END_CHARS.any { trimmed.endsWith(it) } }

    private data class VersePhrase(
        val start: BibleSpeakVerse,
        val end: BibleSpeakVerse,
        val text: String,
        val sealed: Boolean,
    )

    /**
     * Commas and colons are absent, so they never split a phrase.
     */
    private val PHRASE_END_CHARS: List<Char> = listOf('.', ';', '?', '!', '。')
}
