/*
 * Inserts spoken book and chapter title units into a queue of verse units, and builds the chapter
 * title map it uses. chapterTitlesFromContents turns chapter contents into a number-to-title map,
 * which prependToUnits takes along with the book title. prependToUnits parses each queued unit's
 * id with BibleSpeakQueueBuilder.parseUnitId to find where a chapter starts at verse 1. Heading
 * units get their own id prefix and a verse pin on the verse they precede.
 */
package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

/** Adds optional book / chapter title utterances before verse units. */
object BibleTtsHeadingUnits {

    fun prependToUnits(
        units: List<SpeakUnit>,
        bookTitle: String,
        chapterTitlesByNumber: Map<Int, String>,
        speakChapterHeadings: Boolean,
    ): List<SpeakUnit> {
        if (units.isEmpty()) return units
        val result = ArrayList<SpeakUnit>(units.size + 8)
        var lastBook = -1
        var lastChapter = -1
        // Units whose id does not parse are copied through unchanged and do not update the last
        // book and chapter.
        for (unit in units) {
            val ref = BibleSpeakQueueBuilder.parseUnitId(unit.id)
            if (ref != null) {
                val isNewChapter = ref.bookNumber != lastBook || ref.chapterNumber != lastChapter
                // A chapter whose first queued unit is not verse 1 gets no heading. Because
                // lastChapter is still updated, a later verse 1 in that same run does not add one
                // either.
                if (isNewChapter && ref.verseNumber == 1) {
                    // The single bookTitle is spoken before chapter 1 of any book in the queue,
                    // ahead of the chapter title.
                    if (ref.chapterNumber == 1 && bookTitle.isNotBlank()) {
                        result += headingUnit(
                            text = bookTitle.trim(),
                            bookNumber = ref.bookNumber,
                            chapterNumber = ref.chapterNumber,
                            verseNumber = 1,
                            kind = "book",
                        )
                    }
                    if (speakChapterHeadings) {
                        val chapterTitle = chapterTitlesByNumber[ref.chapterNumber]?.trim().orEmpty()
                        if (chapterTitle.isNotEmpty()) {
                            result += headingUnit(
                                text = chapterTitle,
                                bookNumber = ref.bookNumber,
                                chapterNumber = ref.chapterNumber,
                                verseNumber = 1,
                                kind = "chapter",
                            )
                        }
                    }
                }
                lastBook = ref.bookNumber
                lastChapter = ref.chapterNumber
            }
            result += unit
        }
        return result
    }

    fun chapterTitlesFromContents(
        chapterContents: List<BibleChapterContent>,
    ): Map<Int, String> {
        val titles = mutableMapOf<Int, String>()
        for (chapter in chapterContents) {
            // Title words from all blocks are collected in block order, and empty words are
            // dropped.
            val titleWords = chapter.blocks
                .asSequence()
                .flatMap { block -> block.words.asSequence() }
                .filter { word ->
                    word.kind == BibleContentWordKind.CHAPTER_TITLE &&
                        word.text.isNotEmpty()
                }
                .toList()
            if (titleWords.isEmpty()) continue
            val text = buildString {
                titleWords.forEachIndexed { index, word ->
                    if (index > 0) {
                        val previous = titleWords[index - 1]
                        // A space is added only when the previous word is flagged endsWithSpace
                        // and the text does not already end in whitespace. So "In" followed by
                        // "the" with no flag joins as "Inthe".
                        if (previous.endsWithSpace && isNotEmpty() && !last().isWhitespace()) {
                            append(' ')
                        }
                    }
                    append(word.text)
                }
            }.trim()
            if (text.isNotEmpty()) {
                // A later chapter with the same number replaces the earlier title.
                titles[chapter.chapterNumber] = text
            }
        }
        return titles
    }

    private fun headingUnit(
        text: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        kind: String,
    ): SpeakUnit {
        // Example id: "bible-heading:chapter:1:3:1" for the chapter heading of book 1, chapter 3.
        return SpeakUnit(
            text = text,
            id = "bible-heading:$kind:$bookNumber:$chapterNumber:$verseNumber",
            versePin = PronunciationVersePin(
                book = bookNumber,
                chapter = chapterNumber,
                verse = verseNumber,
            ),
        )
    }
}
