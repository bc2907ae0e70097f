/*
 * Splits raw memorize text into paragraphs of positioned lexemes. parse joins the paragraphs with
 * newlines and runs splitToLexemes on each one. That pass walks the characters, groups letters
 * into words, and emits spaces and punctuation as separate lexemes. It then inserts the title and
 * label spans as single lexemes and records each lexeme's neighbour types. Character classes are
 * memoised in a map shared by every call on this object until clearCharTypeCache empties it.
 */
package ua.fenvovan.mp.domain.memorize.exercise

import kotlin.text.Regex

object MemorizeTextParsingEngine {
    private const val PARAGRAPH_SEPARATOR = "\n"
    /**
     * Classed as a space, so it splits words; as a one-character lexeme it is typed SYMBOL, being
     * neither whitespace, letter nor digit.
     */
    private const val MAQAF_CHARACTER = '\u05be'

    /**
     * Matches one Unicode mark (combining) character, so such marks stay inside the current word.
     */
    private val DIACRITICS_PATTERN = Regex("\\p{M}")

    private val charTypeCache = HashMap<Char, CharType>()

    fun parse(rawText: RawMemorizeText): MemorizeExerciseText? {
        // Empty input yields null rather than an exercise with no paragraphs.
        if (rawText.paragraphs.isEmpty()) {
            return null
        }

        val fullText = rawText.paragraphs.joinToString(PARAGRAPH_SEPARATOR) { paragraph -> paragraph.value }

        // Offset is where the paragraph starts in fullText: earlier paragraph lengths plus one
        // separator each, e.g. "ab" and "cde" give offsets 0 and 3.
        val paragraphModels = rawText.paragraphs.mapIndexed { paragraphIndex, rawParagraph ->
            MemorizeParagraph(
                value = rawParagraph.value,
                lexemes = splitToLexemes(
                    input = rawParagraph.value,
                    fullText = fullText,
                    textMeta = rawText.meta,
                    paragraphMeta = rawParagraph.meta,
                    paragraphIndex = paragraphIndex
                ),
                offset = (0 until paragraphIndex).sumOf { prevParagraphIndex ->
                    rawText.paragraphs[prevParagraphIndex].value.length + PARAGRAPH_SEPARATOR.length
                }
            )
        }

        return MemorizeExerciseText(fullText, rawText.meta.language, paragraphModels)
    }

    private fun splitToLexemes(
        input: String,
        fullText: String,
        textMeta: RawMemorizeText.Meta,
        paragraphMeta: RawMemorizeParagraph.Meta,
        paragraphIndex: Int
    ): List<Lexeme> {
        val lexemes = ArrayList<Lexeme>()
        val formedLexeme = StringBuilder()
        val isFirstParagraph = paragraphIndex == 0
        // Title positions apply only to the first paragraph, which starts at 0 in fullText, so the
        // same positions cut the title out of fullText.
        val titleRange = if (isFirstParagraph && textMeta.titleStartPos != null && textMeta.titleEndPos != null) {
            textMeta.titleStartPos..textMeta.titleEndPos
        } else {
            null
        }
        // Label positions are paragraph-local and inclusive at both ends.
        val labelRange = if (paragraphMeta.labelStartPos != null && paragraphMeta.labelEndPos != null) {
            paragraphMeta.labelStartPos..paragraphMeta.labelEndPos
        } else {
            null
        }

        // Characters inside the title or label ranges are skipped here, so they do not also appear
        // as ordinary lexemes.
        for (pos in input.indices) {
            if (titleRange != null && titleRange.contains(pos)) {
                // Title text is added later as a single lexeme.
            } else if (labelRange != null && labelRange.contains(pos)) {
                // Label text is added later as a single lexeme.
            } else {
                val currentChar = input[pos]
                // A word being built ends just before the current character.
                val formedLexemeEndPos = pos - 1

                if (paragraphMeta.isSpaceSeparated) {
                    when (charTypeOf(currentChar)) {
                        CharType.LETTER, CharType.DIACRITICS -> {
                            formedLexeme.append(currentChar)
                        }

                        CharType.SPACE -> {
                            appendFormedLexemeAndThenCurrentChar(
                                lexemes,
                                formedLexeme,
                                formedLexemeEndPos,
                                pos,
                                currentChar
                            )
                        }

                        CharType.NOT_LETTER -> {
                            // Punctuation with no letter before it is split off on its own.
                            if (pos == 0 || !previousCharIsLetter(input, pos)) {
                                appendFormedLexemeAndThenCurrentChar(
                                    lexemes,
                                    formedLexeme,
                                    formedLexemeEndPos,
                                    pos,
                                    currentChar
                                )
                            } else {
                                // Between two letters the character stays in the word, so "don't",
                                // "well-known" and "a1b" are single lexemes, while "word," splits
                                // into "word" and ",".
                                if (nextCharIsLetter(input, pos)) {
                                    formedLexeme.append(currentChar)
                                } else {
                                    appendFormedLexemeAndThenCurrentChar(
                                        lexemes,
                                        formedLexeme,
                                        formedLexemeEndPos,
                                        pos,
                                        currentChar
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // If not space-separated, append one-character lexemes.
                    appendLexeme(lexemes, pos, currentChar.toString())
                }
            }
        }

        // Flushes a word still being built at the end of the paragraph, ending at the last index.
        if (formedLexeme.trim().isNotEmpty()) {
            appendLexeme(lexemes, input.lastIndex, formedLexeme.toString())
        }

        // Title and label are inserted after splitting, so their lexemes keep their exact text,
        // spaces included.
        if (titleRange != null) {
            insertTitleFragment(lexemes, fullText, textMeta)
        }
        if (labelRange != null) {
            insertLabelLexeme(lexemes, input, paragraphMeta)
        }

        // Re-build lexemes with surrounding type information.
        return lexemes.mapIndexed { index, lexeme ->
            val previous = lexemes.getOrNull(index - 1)
            // Neighbour types are read after the insertions, so title and label count as
            // neighbours; the first lexeme has no previous type and the last has no next type.
            val next = lexemes.getOrNull(index + 1)
            lexeme.copy(
                previousType = previous?.type,
                nextType = next?.type
            )
        }
    }

    private fun insertTitleFragment(
        lexemes: MutableList<Lexeme>,
        fullText: String,
        textMeta: RawMemorizeText.Meta
    ) {
        val titleStart = textMeta.titleStartPos ?: return
        val titleEnd = textMeta.titleEndPos ?: return
        val value = fullText.substring(titleStart, titleEnd + 1)

        // The title goes at index 0, ahead of every other lexeme.
        lexemes.add(0, toLexeme(value, titleEnd, LexemeType.TITLE))
    }

    private fun insertLabelLexeme(
        lexemes: MutableList<Lexeme>,
        paragraphValue: String,
        paragraphMeta: RawMemorizeParagraph.Meta
    ) {
        val labelStart = paragraphMeta.labelStartPos ?: return
        val labelEnd = paragraphMeta.labelEndPos ?: return
        val value = paragraphValue.substring(labelStart, labelEnd + 1)
        val lexeme = toLexeme(value, labelEnd, LexemeType.LABEL)
        // Placed before the first lexeme starting after the label, or at the end if none does,
        // keeping start positions ordered.
        val index = lexemes.indexOfFirst { it.startPosition > lexeme.endPosition }
        if (index < 0) {
            lexemes.add(lexeme)
        } else {
            lexemes.add(index, lexeme)
        }
    }

    private fun appendFormedLexemeAndThenCurrentChar(
        lexemes: MutableList<Lexeme>,
        formedLexeme: StringBuilder,
        formedLexemeEndPos: Int,
        currentPos: Int,
        currentChar: Char
    ) {
        appendLexeme(lexemes, formedLexemeEndPos, formedLexeme.toString())
        appendLexeme(lexemes, currentPos, currentChar.toString())
        formedLexeme.clear()
    }

    private fun appendLexeme(lexemes: MutableList<Lexeme>, endingAtPos: Int, value: String) {
        // Drops empty words, e.g. a space right after another space leaves an empty builder, and
        // drops negative ends such as -1 at position 0.
        if (value.isNotEmpty() && endingAtPos >= 0) {
            lexemes.add(toLexeme(value, endingAtPos))
        }
    }

    private fun toLexeme(value: String, endingAtPos: Int, overrideType: LexemeType? = null): Lexeme {
        // Start comes from the inclusive end: "word" ending at 5 starts at 2.
        val i = endingAtPos - (value.length - 1)
        val type = overrideType ?: lexemeTypeOf(value)
        return Lexeme(
            startPosition = i,
            endPosition = endingAtPos,
            value = value,
            type = type
        )
    }

    private fun previousCharIsLetter(value: String, currentPosition: Int): Boolean {
        // Only LETTER counts, so punctuation after a mark is split off.
        return currentPosition > 0 && charTypeOf(value[currentPosition - 1]) == CharType.LETTER
    }

    private fun nextCharIsLetter(value: String, currentPosition: Int): Boolean {
        return currentPosition < value.lastIndex && charTypeOf(value[currentPosition + 1]) == CharType.LETTER
    }

    private fun lexemeTypeOf(value: String): LexemeType {
        return when {
            // A single whitespace is SPACE, and a single non-letter, non-digit is SYMBOL; one
            // letter, one digit or any longer string is WORD.
            value.length == 1 && value.first().isWhitespace() -> LexemeType.SPACE
            value.length == 1 && !value.first().isLetter() && !value.first().isDigit() -> LexemeType.SYMBOL
            else -> LexemeType.WORD
        }
    }

    /**
     * Checks run in order, so whitespace and maqaf win and letters are tested before marks;
     * results stay in the shared map, which grows per distinct character until cleared.
     */
    private fun charTypeOf(c: Char): CharType =
        charTypeCache.getOrPut(c) {
            when {
                (c.isWhitespace() || c == MAQAF_CHARACTER) -> CharType.SPACE
                (c.isLetter()) -> CharType.LETTER
                DIACRITICS_PATTERN.matches(c.toString()) -> CharType.DIACRITICS
                else -> CharType.NOT_LETTER
            }
        }

    fun clearCharTypeCache() {
        charTypeCache.clear()
    }

    /**
     * Digits and punctuation both fall into NOT_LETTER.
     */
    private enum class CharType {
        LETTER,
        DIACRITICS,
        SPACE,
        NOT_LETTER
    }
}
