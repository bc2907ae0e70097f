package ua.fenvovan.mp.domain.bible.content

/**
 * This class contains the tags, markers and placeholders used in Verse_Text standard column of the Bible modules.
 */
object BibleModuleVerseTextTags {

    /**
     * The tags, markers and placeholders used in Verse_Text standard column of the Bible modules.
     */
    const val STRONG_NUMBER = "s"
    const val MORPHOLOGY = "m"
    const val INSERTED_WORD = "i"
    const val WORDS_OF_JESUS = "j"
    const val NOTE = "n"
    const val EMPHASIS = "e"
    const val INDENTED_TEXT = "t"
    /**
     * Line and paragraph breaks are self-closing and have no end tag.
     */
    const val LINE_BREAK = "br" // <br/>
    const val PARAGRAPH_BREAK = "pb" // <pb/> for paragraphs
    const val FOOTNOTE_MARKER = "f"
    const val EMBEDDED_SUBHEADING = "h"
    const val CROSS_REFERENCE = "x"

    /**
     * Markers in the tags.
     */
    const val STRONG_NUMBER_MARKER_LETTER = 'S'
    /**
     * Marker letters follow the tag case: 'S' and 'J' are upper case, all others lower case.
     */
    const val MORPHOLOGY_MARKER_LETTER = 'm'
    const val INSERTED_WORD_MARKER_LETTER = 'i'
    const val WORDS_OF_JESUS_MARKER_LETTER = 'J'
    const val NOTE_MARKER_LETTER = 'n'
    const val EMPHASIS_MARKER_LETTER = 'e'
    const val INDENTED_TEXT_MARKER_LETTER = 't'
    const val FOOTNOTE_MARKER_LETTER = 'f'
    const val EMBEDDED_SUBHEADING_MARKER_LETTER = 'h'
    const val CROSS_REFERENCE_MARKER_LETTER = 'x'

    // Tags whose content is not part of the readable verse text.
    val NON_READING_TEXT_TAGS = listOf(STRONG_NUMBER, MORPHOLOGY, NOTE, FOOTNOTE_MARKER, EMBEDDED_SUBHEADING)

    /**
     * The tag handles to form the corresponding markers for Verse_Text standard column of the Bible modules.
     */
    const val STRONG_NUMBER_BEGIN = "<S>"
    /**
     * The Strong number tag is written with upper-case "S", unlike its lower-case name "s"; the
     * placeholder below uses "{s}".
     */
    const val STRONG_NUMBER_END = "</S>"
    const val MORPHOLOGY_BEGIN = "<$MORPHOLOGY>"
    const val MORPHOLOGY_END = "</$MORPHOLOGY>"
    const val INSERTED_WORD_BEGIN = "<$INSERTED_WORD>"
    const val INSERTED_WORD_END = "</$INSERTED_WORD>"
    /**
     * Also upper case, "<J>", though the name is "j"; the marker letter is likewise 'J'.
     */
    const val WORDS_OF_JESUS_BEGIN = "<J>"
    const val WORDS_OF_JESUS_END = "</J>"
    const val NOTE_BEGIN = "<$NOTE>"
    const val NOTE_END = "</$NOTE>"
    const val EMPHASIS_BEGIN = "<$EMPHASIS>"
    const val EMPHASIS_END = "</$EMPHASIS>"
    const val INDENTED_TEXT_BEGIN = "<$INDENTED_TEXT>"
    const val INDENTED_TEXT_END = "</$INDENTED_TEXT>"
    const val FOOTNOTE_MARKER_BEGIN = "<$FOOTNOTE_MARKER>"
    const val FOOTNOTE_MARKER_END = "</$FOOTNOTE_MARKER>"
    const val EMBEDDED_SUBHEADING_BEGIN = "<$EMBEDDED_SUBHEADING>"
    const val EMBEDDED_SUBHEADING_END = "</$EMBEDDED_SUBHEADING>"
    const val CROSS_REFERENCE_BEGIN = "<$CROSS_REFERENCE>"
    const val CROSS_REFERENCE_END = "</$CROSS_REFERENCE>"
    /**
     * These two have one self-closing marker each instead of a begin/end pair, e.g. "<pb/>".
     */
    const val LINE_BREAK_MARKER = "<$LINE_BREAK/>"
    const val PARAGRAPH_BREAK_MARKER = "<$PARAGRAPH_BREAK/>"

    /**
     * Placeholders for the formatting tags.
     */
    const val STRONG_NUMBER_BEGIN_PLACEHOLDER = "{$STRONG_NUMBER}"
    /**
     * Placeholders use braces with the lower-case names, e.g. "{s}" and "{/s}", and exist for only
     * four tags.
     */
    const val STRONG_NUMBER_END_PLACEHOLDER = "{/$STRONG_NUMBER}"
    const val MORPHOLOGY_BEGIN_PLACEHOLDER = "{$MORPHOLOGY}"
    const val MORPHOLOGY_END_PLACEHOLDER = "{/$MORPHOLOGY}"
    const val INSERTED_WORD_BEGIN_PLACEHOLDER = "{$INSERTED_WORD}"
    const val INSERTED_WORD_END_PLACEHOLDER = "{/$INSERTED_WORD}"
    const val WORDS_OF_JESUS_BEGIN_PLACEHOLDER = "{$WORDS_OF_JESUS}"
    const val WORDS_OF_JESUS_END_PLACEHOLDER = "{/$WORDS_OF_JESUS}"
}
