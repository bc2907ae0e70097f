/*
 * Turns numbered verses into a RawMemorizeText with one paragraph per verse, each reading as the
 * verse number, a space, then the verse text. A trimmed non-empty title is placed only at the
 * start of the first paragraph, followed by a blank line, and its range goes into the text meta.
 */
package ua.fenvovan.mp.domain.memorize.exercise

object MemorizeExerciseRawTextBuilder {

    data class VerseLine(
        val verseNumber: Int,
        val text: String
    )

    fun build(
        verses: List<VerseLine>,
        isSpaceSeparated: Boolean,
        language: String,
        title: String? = null
    ): RawMemorizeText {
        val normalizedTitle = title
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        val titleStartPos = normalizedTitle?.let { 0 }
        /**
         * Both ends are inclusive, so a title of "Psalm 23" spans 0..7; both stay null when there
         * is no title.
         */
        val titleEndPos = normalizedTitle?.lastIndex

        /**
         * With no verses, the title range is still set even though no paragraph holds the title.
         */
        val paragraphs = verses.mapIndexed { index, verse ->
            val verseNumberText = verse.verseNumber.toString()
            var verseNumberStartPos = 0
            val paragraphText = buildString {
                if (index == 0 && normalizedTitle != null) {
                    append(normalizedTitle)
                    append("\n\n")
                }

                // Taken after any title so that the inclusive label range counts from the start of
                // the paragraph, e.g. 10..11 for verse 12 after "Psalm 23\n\n".
                verseNumberStartPos = length
                append(verseNumberText)
                append(' ')
                append(verse.text)
            }

            RawMemorizeParagraph(
                value = paragraphText,
                meta = RawMemorizeParagraph.Meta(
                    isSpaceSeparated = isSpaceSeparated,
                    labelStartPos = verseNumberStartPos,
                    labelEndPos = verseNumberStartPos + verseNumberText.lastIndex
                )
            )
        }

        return RawMemorizeText(
            paragraphs = paragraphs,
            meta = RawMemorizeText.Meta(
                isSpaceSeparated = isSpaceSeparated,
                titleStartPos = titleStartPos,
                titleEndPos = titleEndPos,
                language = language
            )
        )
    }
}
