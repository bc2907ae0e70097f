/*
 * Turns a YAML reference string into a VersificationRange. parseRange collapses spaces around a
 * dash, splits on the first dash and parses each side with parsePoint; text with no dash becomes a
 * one-point range. parsePoint can first rewrite a bare chapter to verse 0, then matches the point
 * pattern, checks chapter, verse and segment bounds, and resolves the book number. Every rejection
 * is thrown as VersificationCompileException.
 */
package ua.fenvovan.mp.domain.bible.versification

/**
 * Parser for versification YAML references.
 * Produces [VersificationAddress] / [VersificationRange].
 */
object VersificationYamlReferenceParser {

    /** `<point>` alternatives: optional bare abbreviation, then c:v[.seg]. */
    private val pointRegex =
        Regex("""^(?:([A-Za-z0-9]+)\s+)?(\d+):(\d+)(?:\.(\d+))?$""")

    /** A chapter without a verse, with an optional bare abbreviation. */
    private val chapterOnlyRegex = Regex("""^(?:[A-Za-z0-9]+\s+)?\d+$""")

    /**
     * Parses [raw] as a reference (single point or `a-b`), resolving bare
     * abbreviations against [defaultBookNumber] / [groupAbbreviation].
     */
    fun parseRange(
        raw: String,
        defaultBookNumber: Int,
        groupAbbreviation: String,
        bookResolver: VersificationBookResolver,
        allowCrossBook: Boolean = false,
        allowImplicitFullChapter: Boolean = false,
    ): VersificationRange {
        // Whitespace around the dash is collapsed.
        val collapsed = raw.trim().replace(Regex("""\s*-\s*"""), "-")
        // Only the first dash splits the text, so "1:1-2-3" leaves "2-3" as the end text, which
        // then fails the point pattern.
        val dash = collapsed.indexOf('-')
        if (dash < 0) {
            val point = parsePoint(
                collapsed, defaultBookNumber, groupAbbreviation, bookResolver, allowCrossBook,
                allowImplicitFullChapter,
            )
            // A single point gives a range whose start and end are the same address.
            return VersificationRange(point, point)
        }
        val startText = collapsed.substring(0, dash).trim()
        val endText = collapsed.substring(dash + 1).trim()
        // Input such as "1:1-" or "-1:1" leaves one side empty and is rejected before any point
        // parsing.
        if (startText.isEmpty() || endText.isEmpty()) {
            throw VersificationCompileException("Invalid range reference: '$raw'")
        }
        val start = parsePoint(
            startText, defaultBookNumber, groupAbbreviation, bookResolver, allowCrossBook,
            allowImplicitFullChapter,
        )
        val end = parsePoint(
            endText, defaultBookNumber, groupAbbreviation, bookResolver, allowCrossBook,
            allowImplicitFullChapter,
        )
        // Unqualified ends take defaultBookNumber, so in "Gen 2:1-3" the end's default book is
        // compared with the number resolved for "Gen".
        if (!allowCrossBook && start.bookNumber != end.bookNumber) {
            throw VersificationCompileException(
                "Cross-book range requires fully qualified ends: '$raw'",
            )
        }
        // An IllegalArgumentException from the VersificationRange constructor is rethrown as a
        // compile error, keeping its message where there is one.
        return try {
            VersificationRange(start, end)
        } catch (e: IllegalArgumentException) {
            throw VersificationCompileException(e.message ?: "Invalid range: '$raw'")
        }
    }

    /**
     * Parses a single reference point. `.0` is an invalid segment. A fully
     * qualified abbreviation must equal [groupAbbreviation] unless [allowCrossBook].
     */
    fun parsePoint(
        raw: String,
        defaultBookNumber: Int,
        groupAbbreviation: String,
        bookResolver: VersificationBookResolver,
        allowCrossBook: Boolean = false,
        allowImplicitFullChapter: Boolean = false,
    ): VersificationAddress {
        // A bare chapter ("3" or "Ps 3") stands for the whole chapter, which is verse 0.
        val trimmed = raw.trim().let { text ->
            if (allowImplicitFullChapter && chapterOnlyRegex.matches(text)) "$text:0" else text
        }
        // For example, "Ps 23:4.2" gives abbreviation "Ps", chapter 23, verse 4 and segment 2,
        // while "23:4" leaves groups 1 and 4 empty.
        val match = pointRegex.matchEntire(trimmed)
            ?: throw VersificationCompileException("Invalid reference: '$raw'")
        val abbreviation = match.groupValues[1].takeIf { it.isNotEmpty() }
        val chapter = match.groupValues[2].toInt()
        val verse = match.groupValues[3].toInt()
        val segment = match.groupValues[4].takeIf { it.isNotEmpty() }?.toInt()

        if (chapter < 1) {
            throw VersificationCompileException("Chapter must be >= 1 in '$raw'")
        }
        if (verse < 0) {
            throw VersificationCompileException("Verse must be >= 0 in '$raw'")
        }
        // A missing segment stays null, but an explicit ".0" is rejected.
        if (segment != null && segment < 1) {
            throw VersificationCompileException("Segment must be >= 1 in '$raw'")
        }

        val bookNumber = if (abbreviation == null) {
            defaultBookNumber
        } else {
            // The abbreviation is resolved before the group check, so an unknown abbreviation
            // fails in the resolver first.
            val number = bookResolver.requireBookNumber(abbreviation)
            if (!allowCrossBook && abbreviation != groupAbbreviation) {
                throw VersificationCompileException(
                    "Fully qualified book '$abbreviation' does not match group " +
                        "'$groupAbbreviation' in '$raw'",
                )
            }
            number
        }
        return VersificationAddress(bookNumber, chapter, verse, segment)
    }
}
