/*
 * Converts loaded chapter content into sharing blocks. Chapters are ordered by number, and each
 * content block becomes one SelectedVersesBlock whose paragraph type comes from the block's kind.
 * Each word becomes a fragment keyed "chapter:verse", with flags that decide copying, ancillary
 * status, bold, italic and cross-reference activation. The explanationsAsVerseText switch lets
 * notes and interlinear explanations count as regular text rather than ancillary material.
 */
package ua.fenvovan.mp.domain.bible.sharing

import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleFontWeight
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent

object BibleContentSelectedVersesBlockConverter {
    fun blocksFromChapterContents(
        bookNumber: Int,
        chapterContents: List<BibleChapterContent>,
        explanationsAsVerseText: Boolean = false,
    ): List<SelectedVersesBlock> {
        // sortedBy is stable, so chapters with equal numbers keep their input order. The origin
        // key takes its chapter from the enclosing chapter content, while the fragment's own
        // chapterNumber comes from the word.
        return chapterContents
            .sortedBy { it.chapterNumber }
            .flatMap { chapterContent ->
                chapterContent.blocks.map { block ->
                    SelectedVersesBlock(
                        bookNumber = bookNumber,
                        type = block.kind.toBibleParagraphType(),
                        fragments =
                            block.words.map { word ->
                                word.toSelectedVerseFragment(
                                    keyWithinBook = "${chapterContent.chapterNumber}:${word.verseNumber}",
                                    explanationsAsVerseText = explanationsAsVerseText,
                                )
                            },
                    )
                }
            }
    }

    /**
     * Only chapter titles, subheadings and book names get a heading type; every other kind,
     * including notes and cross references, becomes a VERSE paragraph.
     */
    private fun BibleContentWordKind.toBibleParagraphType(): BibleParagraphType {
        return when (this) {
            BibleContentWordKind.CHAPTER_TITLE -> BibleParagraphType.CHAPTER_HEADING
            BibleContentWordKind.SUBHEADING -> BibleParagraphType.SUBHEADING
            BibleContentWordKind.BOOK_NAME -> BibleParagraphType.BOOK_TITLE
            else -> BibleParagraphType.VERSE
        }
    }

    private fun BibleContentWord.toSelectedVerseFragment(
        keyWithinBook: String,
        explanationsAsVerseText: Boolean,
    ): SelectedVerseFragment {
        // The explanation flag is stored on the fragment whatever the switch says; the switch only
        // changes ancillary status.
        val isExplanation =
            kind == BibleContentWordKind.NOTE ||
                kind == BibleContentWordKind.INTERLINEAR_EXPLANATION

        // Explanations copied as verse text are not treated as ancillary
        val isAncillary =
            if (isExplanation && explanationsAsVerseText) {
                false
            } else {
                isAncillaryKind()
            }

        // SEMI_BOLD is folded into bold, so fragments only distinguish bold from regular weight;
        // only cross references get an activation type.
        return SelectedVerseFragment(
            origin = keyWithinBook,
            text = text,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            wordNumber = wordNumber,
            isApplicableForCopying = isApplicableForCopying(),
            isAncillaryInformation = isAncillary,
            activationDataType = if (kind == BibleContentWordKind.CROSS_REFERENCE) SelectedVerseFragmentActivationType.CROSS_REFERENCE else null,
            bold = typography.fontWeight == BibleFontWeight.BOLD || typography.fontWeight == BibleFontWeight.SEMI_BOLD,
            italic = typography.italic,
            isExplanation = isExplanation,
        )
    }

    /**
     * Copying and ancillary status are independent: Strong numbers are ancillary yet copyable,
     * while remark markers and annotation kinds are not copied yet not ancillary.
     */
    private fun BibleContentWord.isApplicableForCopying(): Boolean {
        return when (kind) {
            BibleContentWordKind.FOOTNOTE_MARKER,
            BibleContentWordKind.COMMENTARY_HYPERLINK,
            BibleContentWordKind.REMARK_MARKER,
            BibleContentWordKind.ANNOTATION_CATEGORY,
            BibleContentWordKind.ANNOTATION_COMMENT,
            BibleContentWordKind.ANNOTATION_COMMENT_LINK,
            BibleContentWordKind.VERSE_NUMBER,
            -> false

            else -> true
        }
    }

    /**
     * With explanationsAsVerseText off, NOTE and INTERLINEAR_EXPLANATION reach this check and
     * count as ancillary.
     */
    private fun BibleContentWord.isAncillaryKind(): Boolean {
        return when (kind) {
            BibleContentWordKind.CHAPTER_TITLE,
            BibleContentWordKind.SUBHEADING,
            BibleContentWordKind.BOOK_NAME,
            BibleContentWordKind.FOOTNOTE_MARKER,
            BibleContentWordKind.COMMENTARY_HYPERLINK,
            BibleContentWordKind.VERSE_NUMBER,
            BibleContentWordKind.STRONG_NUMBER,
            BibleContentWordKind.MORPHOLOGY,
            BibleContentWordKind.INTERLINEAR_LEXEME,
            BibleContentWordKind.INTERLINEAR_TRANSLITERATION,
            BibleContentWordKind.INTERLINEAR_PRONUNCIATION,
            BibleContentWordKind.INTERLINEAR_SHORT_DEFINITION,
            BibleContentWordKind.INTERLINEAR_STRONG_NUMBER,
            BibleContentWordKind.INTERLINEAR_MORPHOLOGY,
            BibleContentWordKind.NOTE,
            BibleContentWordKind.INTERLINEAR_EXPLANATION,
            BibleContentWordKind.CROSS_REFERENCE,
            -> true

            else -> false
        }
    }
}
