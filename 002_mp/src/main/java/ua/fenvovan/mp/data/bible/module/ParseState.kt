/*
 * Builds the display lines of one verse from markup: callers pass text runs to appendText and tags
 * to handleTag in order, then call finish once. Words gather in a pending buffer and take their
 * kind from the top of kindStack. Break tags flush that buffer into lines under the current
 * lineKind. The first flushed text line gets a verse-number word in front, and <h>…</h> content is
 * collected raw and emitted as a separate subheading line.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleVerseWordTokenizer
import ua.fenvovan.mp.domain.bible.content.defaultActivationKindsFor
import ua.fenvovan.mp.domain.hyperlink.bibleHyperlinkHref
import ua.fenvovan.mp.domain.subheading.SubheadingTextSegment
import ua.fenvovan.mp.domain.subheading.parseSubheadingSegments

internal class ParseState(private val context: BibleVerseParsingContext) {
    private val lines = mutableListOf<ParsedVerseLine>()
    private val words = mutableListOf<ParsedVerseWord>()
    /**
     * The top kind is given to every new word; VERSE_TEXT stays underneath as the default.
     */
    private val kindStack = mutableListOf(BibleContentWordKind.VERSE_TEXT)
    /**
     * flushLine leaves this unchanged, so a kind holds across lines until pb, t, br or a closing h
     * sets it again.
     */
    private var lineKind = if (context.startsParagraph) ParsedVerseLineKind.PARAGRAPH_TEXT else ParsedVerseLineKind.TEXT
    /**
     * Nesting count of open t tags, clamped at zero on extra closings.
     */
    private var indentedDepth = 0
    /**
     * Consumed as startsAfterLineBreak by the next flushed line; a subheading also clears it.
     */
    private var pendingLineBreak = false
    private var verseNumberAssigned = false
    /**
     * Non-null only between <h> and </h>; during that span text and every tag except h are
     * appended here instead of becoming words.
     */
    private var embeddedSubheadingText: StringBuilder? = null
    /**
     * Never reset, so verse words are numbered from 1 across all lines; the verse-number word
     * takes 0.
     */
    private var nextWordNumber = 1
    /**
     * These are plain flags, not counters: when tags of the same name nest, the inner closing
     * clears the flag while the outer one is still open.
     */
    private var inJesusWords = false
    private var inEmphasizedWords = false
    /**
     * Each deque keeps the kind its tag pushed, so the closing tag hands that same kind to
     * removeLastMatching even if the flags changed meanwhile: in <j><i></j></i>, the </i> still
     * passes INSERTED_WORDS_OF_JESUS.
     */
    private val jesusOpenKinds = ArrayDeque<BibleContentWordKind>()
    private val insertedOpenKinds = ArrayDeque<BibleContentWordKind>()
    private val emphasisOpenKinds = ArrayDeque<BibleContentWordKind>()

    fun appendText(text: String) {
        embeddedSubheadingText?.let {
            it.append(text)
            return
        }
        var remaining = text
        // A leading space sets endsWithSpace on the previous word instead of becoming a token:
        // with words ["In"], " the beginning" marks "In" and tokenizes "the beginning".
        if (remaining.startsWith(' ') && words.isNotEmpty()) {
            val lastIndex = words.lastIndex
            words[lastIndex] = words[lastIndex].copy(endsWithSpace = true)
            remaining = remaining.trimStart(' ')
        }
        if (remaining.isEmpty()) return
        val currentKind = kindStack.last()
        // Space tokenizing is used when the module is space-separated or the current kind is in
        // SPACE_TOKENIZED_KINDS.
        val spaceSeparated = context.spaceSeparated || currentKind in SPACE_TOKENIZED_KINDS
        BibleVerseWordTokenizer.tokenize(remaining, spaceSeparated).forEach { token ->
            words.add(
                ParsedVerseWord(
                    text = displayText(token.text),
                    kind = currentKind,
                    activationKinds = defaultActivationKindsFor(currentKind),
                    wordNumber = nextWordNumber++,
                    endsWithSpace = token.endsWithSpace,
                ),
            )
        }
    }

    /**
     * rawTag comes without angle brackets. A leading slash marks a closing tag, a trailing slash
     * marks a self-closing one, and the lowercased name picks the handler. Returns false only for
     * unknown names.
     */
    fun handleTag(rawTag: String): Boolean {
        val normalizedTag = rawTag.trim()
        val closing = normalizedTag.startsWith("/")
        val selfClosing = normalizedTag.endsWith("/")
        val name = normalizedTag.removePrefix("/").removeSuffix("/").trim().lowercase()
        // Inside a subheading, tags other than <h> are kept as raw text for the subheading parser.
        val subheadingBuilder = embeddedSubheadingText
        if (subheadingBuilder != null && name != "h") {
            subheadingBuilder.append('<').append(rawTag).append('>')
            return true
        }
        return when (name) {
            "pb" -> {
                // In space-separated text the last word gets a trailing space so the break still
                // counts as a gap between words.
                if (context.spaceSeparated && words.isNotEmpty()) {
                    words[words.lastIndex] = words.last().copy(endsWithSpace = true)
                }
                flushLine()
                lineKind = ParsedVerseLineKind.PARAGRAPH_TEXT
                true
            }
            "t" -> handleIndentedTag(closing)
            "h" -> handleSubheadingTag(closing)
            "br" -> {
                // The next flushed line is flagged as following a hard break, and the line kind
                // falls back to indented or plain.
                flushLine()
                pendingLineBreak = true
                resetLineKind()
                true
            }
            "s" -> handleKindTag(closing, selfClosing, BibleContentWordKind.STRONG_NUMBER)
            "m" -> handleKindTag(closing, selfClosing, BibleContentWordKind.MORPHOLOGY)
            "n" -> handleKindTag(closing, selfClosing, BibleContentWordKind.NOTE)
            "f" -> handleKindTag(closing, selfClosing, BibleContentWordKind.FOOTNOTE_MARKER)
            "x" -> handleKindTag(closing, selfClosing, BibleContentWordKind.CROSS_REFERENCE)
            "i" -> handleInsertedWordTag(closing, selfClosing)
            "e" -> handleEmphasisTag(closing, selfClosing)
            "j" -> handleWordsOfJesusTag(closing, selfClosing)
            else -> false
        }
    }

    /**
     * If the verse produced no line, returns one empty TEXT line that carries the verse number at
     * line level rather than as a word.
     */
    fun finish(): List<ParsedVerseLine> {
        flushLine()
        return lines.ifEmpty {
            listOf(ParsedVerseLine(context.verseNumberText, context.direction, ParsedVerseLineKind.TEXT, emptyList()))
        }
    }

    /**
     * Self-closing forms are consumed without changing kindStack; a closing tag hands the kind to
     * removeLastMatching.
     */
    private fun handleKindTag(closing: Boolean, selfClosing: Boolean, kind: BibleContentWordKind): Boolean {
        if (!selfClosing) {
            if (closing) {
                kindStack.removeLastMatching(kind)
            } else {
                kindStack.add(kind)
            }
        }
        return true
    }

    private fun handleInsertedWordTag(closing: Boolean, selfClosing: Boolean): Boolean {
        if (!selfClosing) {
            if (closing) {
                insertedOpenKinds.removeLastOrNull()?.let { kindStack.removeLastMatching(it) }
            } else {
                val kind = if (inJesusWords) {
                    BibleContentWordKind.INSERTED_WORDS_OF_JESUS
                } else {
                    BibleContentWordKind.INSERTED_WORD
                }
                kindStack.add(kind)
                insertedOpenKinds.addLast(kind)
            }
        }
        return true
    }

    private fun handleEmphasisTag(closing: Boolean, selfClosing: Boolean): Boolean {
        if (!selfClosing) {
            if (closing) {
                inEmphasizedWords = false
                emphasisOpenKinds.removeLastOrNull()?.let { kindStack.removeLastMatching(it) }
            } else {
                inEmphasizedWords = true
                val kind = if (inJesusWords) {
                    BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS
                } else {
                    BibleContentWordKind.EMPHASIS
                }
                kindStack.add(kind)
                emphasisOpenKinds.addLast(kind)
            }
        }
        return true
    }

    private fun handleWordsOfJesusTag(closing: Boolean, selfClosing: Boolean): Boolean {
        if (!selfClosing) {
            if (closing) {
                inJesusWords = false
                jesusOpenKinds.removeLastOrNull()?.let { kindStack.removeLastMatching(it) }
            } else {
                inJesusWords = true
                // Emphasis and words of Jesus combine in either order: whichever opens second
                // pushes EMPHASIZED_WORDS_OF_JESUS above the first one's plain kind.
                val kind = if (inEmphasizedWords) {
                    BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS
                } else {
                    BibleContentWordKind.WORDS_OF_JESUS
                }
                kindStack.add(kind)
                jesusOpenKinds.addLast(kind)
            }
        }
        return true
    }

    /**
     * Both directions flush first, so text before and after the tag lands on separate lines;
     * closing reverts to indented or plain according to the remaining depth.
     */
    private fun handleIndentedTag(closing: Boolean): Boolean {
        if (context.spaceSeparated && words.isNotEmpty()) {
            words[words.lastIndex] = words.last().copy(endsWithSpace = true)
        }
        if (closing) {
            flushLine()
            indentedDepth = (indentedDepth - 1).coerceAtLeast(0)
            resetLineKind()
        } else {
            flushLine()
            indentedDepth += 1
            lineKind = ParsedVerseLineKind.INDENTED_TEXT
        }
        return true
    }

    /**
     * Opening flushes pending words so the subheading sits between lines; a closing without an
     * opening passes empty text.
     */
    private fun handleSubheadingTag(closing: Boolean): Boolean {
        if (closing) {
            val text = embeddedSubheadingText?.toString().orEmpty()
            embeddedSubheadingText = null
            flushSubheading(text)
        } else {
            flushLine()
            embeddedSubheadingText = StringBuilder()
        }
        return true
    }

    /**
     * Does nothing when no words are pending, so consecutive break tags add no empty lines. The
     * verse number travels as a word, so verseNumberText stays null here.
     */
    private fun flushLine() {
        if (words.isEmpty()) return
        if (!verseNumberAssigned) {
            prependVerseNumberWord()
        }
        lines.add(
            ParsedVerseLine(
                verseNumberText = null,
                direction = context.direction,
                kind = lineKind,
                words = words.toList(),
                startsAfterLineBreak = pendingLineBreak,
            ),
        )
        pendingLineBreak = false
        verseNumberAssigned = true
        words.clear()
    }

    private fun prependVerseNumberWord() {
        words.add(
            0,
            ParsedVerseWord(
                text = context.verseNumberText,
                kind = BibleContentWordKind.VERSE_NUMBER,
                activationKinds = defaultActivationKindsFor(BibleContentWordKind.VERSE_NUMBER),
                wordNumber = 0,
            ),
        )
    }

    /**
     * Plain text becomes one inert SUBHEADING word per whitespace-separated token, and each
     * hyperlink becomes one tappable CROSS_REFERENCE word showing its raw target. Numbering
     * restarts at 1.
     */
    private fun flushSubheading(text: String) {
        val segments = parseSubheadingSegments(text)
        val subheadingWords = mutableListOf<ParsedVerseWord>()
        var wordNumber = 1
        segments.forEach { segment ->
            when (segment) {
                is SubheadingTextSegment.Plain -> {
                    segment.text.split(Regex("\\s+")).filter { it.isNotBlank() }.forEach { token ->
                        subheadingWords.add(
                            ParsedVerseWord(
                                text = token,
                                kind = BibleContentWordKind.SUBHEADING,
                                activationKinds = emptySet(),
                                wordNumber = wordNumber++,
                            ),
                        )
                    }
                }
                is SubheadingTextSegment.Hyperlink -> {
                    subheadingWords.add(
                        ParsedVerseWord(
                            text = segment.rawTarget,
                            kind = BibleContentWordKind.CROSS_REFERENCE,
                            activationKinds = setOf(
                                BibleContentWordActivationType.TAP,
                                BibleContentWordActivationType.DOUBLE_TAP,
                            ),
                            wordNumber = wordNumber++,
                            // As for external subheadings, the link href travels as marker content.
                            markerContent = bibleHyperlinkHref(segment.reference),
                        ),
                    )
                }
            }
        }
        if (subheadingWords.isNotEmpty()) {
            lines.add(
                ParsedVerseLine(
                    verseNumberText = null,
                    direction = context.direction,
                    kind = ParsedVerseLineKind.EMBEDDED_SUBHEADING,
                    words = subheadingWords,
                ),
            )
        }
        // Any pending br flag and any paragraph kind set before the subheading are dropped, so the
        // following text starts as a plain or indented line.
        pendingLineBreak = false
        resetLineKind()
    }

    private fun resetLineKind() {
        lineKind = if (indentedDepth > 0) ParsedVerseLineKind.INDENTED_TEXT else ParsedVerseLineKind.TEXT
    }

    /**
     * Under an s tag a non-blank prefix is added unless the token starts with G or H: with prefix
     * "X", "12" becomes "X12" while "H12" is kept.
     */
    private fun displayText(text: String): String =
        if (kindStack.last() == BibleContentWordKind.STRONG_NUMBER) {
            val prefix = context.strongNumbersPrefix.orEmpty()
            if (prefix.isNotBlank() && !text.startsWith("G") && !text.startsWith("H")) {
                "$prefix$text"
            } else {
                text
            }
        } else {
            text
        }
}
