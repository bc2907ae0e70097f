package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout

private const val KeypadAutoApplyDelayMillis = 500L

private const val KeypadDefaultPartDigits = "1"

private const val KeypadDefaultPartNumber = 1

private const val PositionEntryValidationDelayMillis = 250L

internal suspend fun resolveBookStartReference(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    book: BiblePositionBookDescriptor,
): BibleReference? {
    val bookNumber = book.bookNumber
    val firstChapterNumber = structure
        .listChapterNumbers(moduleAbbreviation, bookNumber)
        .firstOrNull()
        ?: return null
    return resolveChapterStartReference(
        structure = structure,
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = bookNumber,
        chapterNumber = firstChapterNumber,
    )
}

internal suspend fun resolveChapterStartReference(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    bookNumber: Int,
    chapterNumber: Int,
): BibleReference? {
    val verseNumbers = structure.listVerseNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
    )
    val verseNumber = verseNumbers.defaultVerseNumber() ?: return null
    return BibleReference(
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
    ).atChapterStart(verseNumber = verseNumber)
}

internal suspend fun resolvePositionEntryText(
    structure: CurrentVersificationStructure,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    moduleAbbreviation: String,
    moduleLanguage: String,
    input: String,
    books: List<BiblePositionBookDescriptor>,
): PositionEntryResolution {
    // The recognizer is tried on each candidate in order: the raw text, a capitalized form, then
    // both again with " 1" added when no chapter was typed. The first hit wins. The local parser
    // below runs only if all of them fail, and it gets the untrimmed input.
    val trimmed = input.trim()
    val recognitionCandidates = buildList {
        if (trimmed.isNotEmpty()) {
            add(trimmed)
            val capitalizedName = capitalizePositionEntryBookName(trimmed)
            if (capitalizedName != trimmed) {
                add(capitalizedName)
            }
            // Adding " 1" lets a bare book name such as "gen" be recognized as chapter 1. The
            // capitalized variant is added only when it differs, so the recognizer never runs
            // twice on the same text.
            if (positionEntryLooksLikeBookOnly(trimmed)) {
                add("$trimmed 1")
                val capitalizedWithChapter = "$capitalizedName 1"
                if (capitalizedWithChapter != "$trimmed 1") {
                    add(capitalizedWithChapter)
                }
            }
        }
    }
    for (candidate in recognitionCandidates) {
        val recognized = resolveRecognizedPositionEntry(
            structure = structure,
            recognizeBibleReferences = recognizeBibleReferences,
            moduleAbbreviation = moduleAbbreviation,
            moduleLanguage = moduleLanguage,
            input = candidate,
        )
        if (recognized != null) {
            return recognized
        }
    }

    return when (val parsed = parsePositionEntry(input, books)) {
        is PositionEntryParseResult.Candidate -> {
            resolveParsedPositionEntry(
                structure = structure,
                moduleAbbreviation = moduleAbbreviation,
                candidate = parsed,
            )
        }
        PositionEntryParseResult.AmbiguousBook -> {
            PositionEntryResolution.Invalid(PositionEntryError.AMBIGUOUS_BOOK)
        }
        PositionEntryParseResult.Empty -> PositionEntryResolution.Invalid(PositionEntryError.EMPTY)
        PositionEntryParseResult.NoMatchingBook -> PositionEntryResolution.Invalid(PositionEntryError.NO_BOOK)
        PositionEntryParseResult.Range -> PositionEntryResolution.Invalid(PositionEntryError.RANGE)
    }
}

private suspend fun resolveRecognizedPositionEntry(
    structure: CurrentVersificationStructure,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    moduleAbbreviation: String,
    moduleLanguage: String,
    input: String,
): PositionEntryResolution? {
    if (input.isBlank()) return PositionEntryResolution.Invalid(PositionEntryError.EMPTY)
    val recognizedReferences = recognizeBibleReferences(
        input,
        moduleLanguage,
        true,
        moduleAbbreviation,
    )
    return when (val match = recognizedPositionEntry(input, recognizedReferences)) {
        null -> null
        RecognizedPositionEntry.Range -> PositionEntryResolution.Invalid(PositionEntryError.RANGE)
        is RecognizedPositionEntry.Single -> {
            resolveSinglePositionEntry(
                structure = structure,
                moduleAbbreviation = moduleAbbreviation,
                reference = match.reference,
            )
        }
    }
}

private suspend fun resolveSinglePositionEntry(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    reference: BibleReference,
): PositionEntryResolution {
    val chapterNumbers = structure.listChapterNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = reference.bookNumber,
    )
    if (reference.chapterNumber !in chapterNumbers) {
        return PositionEntryResolution.Invalid(PositionEntryError.CHAPTER)
    }
    val verseNumbers = structure.listVerseNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = reference.bookNumber,
        chapterNumber = reference.chapterNumber,
    )
    // With no verse given, the chapter's default verse is used. An explicit verse must exist in
    // the chapter.
    val requestedVerse = reference.verseNumber ?: verseNumbers.defaultVerseNumber()
    return if (requestedVerse != null && requestedVerse in verseNumbers) {
        PositionEntryResolution.Valid(
            BibleReference(
                bookNumber = reference.bookNumber,
                chapterNumber = reference.chapterNumber,
                verseNumber = requestedVerse,
            ),
        )
    } else {
        PositionEntryResolution.Invalid(PositionEntryError.VERSE)
    }
}

private fun recognizedPositionEntry(
    input: String,
    recognizedReferences: List<RecognizedReference>,
): RecognizedPositionEntry? {
    // A recognized reference counts only if it spans the whole input, leading and trailing
    // whitespace excluded. Text with anything left over returns null and drops through to the next
    // candidate or the parser.
    val startIndex = input.indexOfFirst { !it.isWhitespace() }
    if (startIndex < 0) return null
    val endExclusive = input.indexOfLast { !it.isWhitespace() } + 1
    val matches = recognizedReferences
        .filterNot(RecognizedReference::external)
        .filter { reference ->
            reference.startCharacterIndexInclusive == startIndex &&
                reference.endCharacterIndexExclusive == endExclusive
        }
    // Two exact-span matches, or one with an end reference, are reported as a range, never as a
    // position.
    if (matches.size > 1) return RecognizedPositionEntry.Range
    val match = matches.singleOrNull() ?: return null
    if (match.bibleReferenceEnd != null) return RecognizedPositionEntry.Range
    return RecognizedPositionEntry.Single(match.bibleReferenceStart ?: return null)
}

private suspend fun resolveParsedPositionEntry(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    candidate: PositionEntryParseResult.Candidate,
): PositionEntryResolution {
    val chapterNumbers = structure.listChapterNumbers(moduleAbbreviation, candidate.book.bookNumber)
    // Without a chapter, chapter 1 is assumed. A book whose chapter list lacks 1 therefore yields
    // CHAPTER, not a start reference.
    val chapterNumber = candidate.chapterNumber ?: 1
    if (chapterNumber !in chapterNumbers) {
        return PositionEntryResolution.Invalid(PositionEntryError.CHAPTER)
    }

    val verseNumbers = structure.listVerseNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = candidate.book.bookNumber,
        chapterNumber = chapterNumber,
    )
    val verseNumber = candidate.verseNumber ?: verseNumbers.defaultVerseNumber()
    return if (verseNumber != null && verseNumber in verseNumbers) {
        PositionEntryResolution.Valid(
            BibleReference(candidate.book.bookNumber, chapterNumber, verseNumber),
        )
    } else {
        PositionEntryResolution.Invalid(PositionEntryError.VERSE)
    }
}

private fun parsePositionEntry(
    input: String,
    books: List<BiblePositionBookDescriptor>,
): PositionEntryParseResult {
    val trimmed = input.trim()
    if (trimmed.isBlank()) return PositionEntryParseResult.Empty
    // Any hyphen, comma, en dash or em dash marks the input as a range before book matching runs.
    if (trimmed.any { it == '-' || it == ',' || it == '–' || it == '—' }) {
        return PositionEntryParseResult.Range
    }

    val match = referenceEntryPattern.matchEntire(trimmed)
    // If the pattern does not match, the whole trimmed text is treated as the book, with no
    // chapter or verse.
    val bookText = match?.groupValues?.getOrNull(1)?.trim().orEmpty().ifBlank { trimmed }
    val chapterNumber = match?.groupValues?.getOrNull(2)?.takeIf(String::isNotBlank)?.toIntOrNull()
    val verseNumber = match?.groupValues?.getOrNull(3)?.takeIf(String::isNotBlank)?.toIntOrNull()

    val matchingBooks = books.matchingEntryBooks(bookText)
    return when (matchingBooks.size) {
        0 -> PositionEntryParseResult.NoMatchingBook
        1 -> PositionEntryParseResult.Candidate(
            book = matchingBooks.single(),
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
        )
        else -> PositionEntryParseResult.AmbiguousBook
    }
}

private fun positionEntryLooksLikeBookOnly(trimmed: String): Boolean {
    if (trimmed.any { it == '-' || it == ',' || it == '–' || it == '—' }) return false
    // Text the pattern cannot parse counts as book-only, so it also gets the " 1" candidates.
    val match = referenceEntryPattern.matchEntire(trimmed) ?: return true
    return match.groupValues.getOrNull(2)?.isBlank() ?: true
}

/**
 * Splits on single spaces, so repeated spaces produce empty words that are kept as they are. A
 * leading digit keeps the second letter as the capital: "1john" becomes "1John", "JOHN" becomes
 * "John".
 */
private fun capitalizePositionEntryBookName(trimmed: String): String =
    trimmed.split(' ').joinToString(" ") { word ->
        when {
            word.isEmpty() -> word
            word.length > 1 && word[0].isDigit() -> {
                "${word[0]}${word[1].uppercaseChar()}${word.substring(2).lowercase()}"
            }
            else -> "${word[0].uppercaseChar()}${word.substring(1).lowercase()}"
        }
    }

private fun List<BiblePositionBookDescriptor>.matchingEntryBooks(
    bookText: String,
): List<BiblePositionBookDescriptor> {
    val normalized = bookText.normalizedReferenceText()
    if (normalized.isBlank()) return emptyList()
    // An exact name match beats prefix matches, so a name that is also the prefix of another book
    // is not ambiguous. Duplicate descriptors for one book number count once.
    val exact = filter { book ->
        book.normalizedNames().any { it == normalized }
    }.distinctBy { it.bookNumber }
    if (exact.isNotEmpty()) return exact
    return filter { book ->
        book.normalizedNames().any { it.startsWith(normalized) }
    }.distinctBy { it.bookNumber }
}

fun BiblePositionBookDescriptor.matchesBookQuery(
    query: String,
    layout: BiblePositionBookLayout,
    fullBookNames: Boolean,
): Boolean {
    val queryTerms = query
        .trim()
        .split(Regex("\\s+"))
        .map(String::normalizedReferenceText)
        .filter(String::isNotBlank)
    // An empty query matches every book. Otherwise every term must appear in at least one field,
    // in any order.
    if (queryTerms.isEmpty()) return true

    val searchableFields = searchableDisplayFields(layout, fullBookNames)
        .map(String::normalizedReferenceText)
        .filter(String::isNotBlank)

    return queryTerms.all { term ->
        searchableFields.any { field -> field.contains(term) }
    }
}

private fun BiblePositionBookDescriptor.searchableDisplayFields(
    layout: BiblePositionBookLayout,
    fullBookNames: Boolean,
): List<String> = when (layout) {
    BiblePositionBookLayout.LIST -> listOf(
        displayBookAbbreviation(),
        displayShortOrLongBookName(),
    )
    // The grid searches full names only when they are shown, so in the grid the query matches
    // visible text only.
    BiblePositionBookLayout.GRID -> buildList {
        add(displayBookAbbreviation())
        if (fullBookNames) {
            displayShortOrLongBookName().takeIf(String::isNotBlank)?.let(::add)
        }
    }
}

private fun BiblePositionBookDescriptor.normalizedNames(): List<String> =
    listOf(abbreviation, title, longName)
        .map(String::normalizedReferenceText)
        .filter(String::isNotBlank)

fun BiblePositionBookDescriptor.displayBookAbbreviation(): String =
    abbreviation.ifBlank { title }.ifBlank { longName }

/**
 * Book 500, chapter 3, verse 16 gives "John 3:16". A missing verse is written as 1, and an
 * unlisted book number is written as the number itself.
 */
internal fun BibleReference.toFastPositionEntryText(): String =
    listOf(fallbackEnglishBookAbbreviation(bookNumber), "$chapterNumber:${verseNumber ?: 1}")
        .joinToString(" ")

private fun fallbackEnglishBookAbbreviation(bookNumber: Int): String = when (bookNumber) {
    10 -> "Gen"
    20 -> "Ex"
    30 -> "Lev"
    40 -> "Num"
    50 -> "Deut"
    60 -> "Josh"
    70 -> "Judg"
    80 -> "Ruth"
    90 -> "1 Sam"
    100 -> "2 Sam"
    110 -> "1 Kgs"
    120 -> "2 Kgs"
    130 -> "1 Chr"
    140 -> "2 Chr"
    150 -> "Ezra"
    160 -> "Neh"
    190 -> "Esth"
    220 -> "Job"
    230 -> "Ps"
    240 -> "Prov"
    250 -> "Eccl"
    260 -> "Song"
    290 -> "Isa"
    300 -> "Jer"
    310 -> "Lam"
    330 -> "Ezek"
    340 -> "Dan"
    350 -> "Hos"
    360 -> "Joel"
    370 -> "Amos"
    380 -> "Obad"
    390 -> "Jonah"
    400 -> "Mic"
    410 -> "Nah"
    420 -> "Hab"
    430 -> "Zeph"
    440 -> "Hag"
    450 -> "Zech"
    460 -> "Mal"
    470 -> "Matt"
    480 -> "Mark"
    490 -> "Luke"
    500 -> "John"
    510 -> "Acts"
    520 -> "Rom"
    530 -> "1 Cor"
    540 -> "2 Cor"
    550 -> "Gal"
    560 -> "Eph"
    570 -> "Phil"
    580 -> "Col"
    590 -> "1 Thess"
    600 -> "2 Thess"
    610 -> "1 Tim"
    620 -> "2 Tim"
    630 -> "Titus"
    640 -> "Phlm"
    650 -> "Heb"
    660 -> "Jas"
    670 -> "1 Pet"
    680 -> "2 Pet"
    690 -> "1 John"
    700 -> "2 John"
    710 -> "3 John"
    720 -> "Jude"
    730 -> "Rev"
    else -> bookNumber.toString()
}

fun BiblePositionBookDescriptor.displayShortOrLongBookName(): String =
    title.ifBlank { longName }.ifBlank { abbreviation }

/**
 * Case and separators are dropped before comparing: "1 John" and "1john" both become "1john".
 */
private fun String.normalizedReferenceText(): String =
    lowercase().filter { it.isLetterOrDigit() }

/**
 * Skips verse 0 when a real verse exists: [0, 1, 2] gives 1, [0] gives 0, and an empty list gives
 * null.
 */
internal fun List<Int>.defaultVerseNumber(): Int? =
    firstOrNull { verseNumber -> verseNumber > 0 } ?: firstOrNull()

/**
 * The largest positive number, falling back to the plain maximum: [0] gives 0, and an empty list
 * gives null.
 */
internal fun List<Int>.maxContentNumber(): Int? =
    asSequence()
        .filter { it > 0 }
        .maxOrNull() ?: maxOrNull()

internal fun List<Int>.hasNumberPrefix(digits: String): Boolean =
    digits.isBlank() || any { number -> number.toString().startsWith(digits) }

/**
 * True only if some number is longer than the typed digits and starts with them. For [1, 12], "1"
 * can continue and "12" cannot. With nothing typed, it is true if the list has any number.
 */
internal fun List<Int>.canContinueNumber(digits: String): Boolean {
    if (digits.isBlank()) return isNotEmpty()
    return any { number ->
        val text = number.toString()
        text.length > digits.length && text.startsWith(digits)
    }
}

/**
 * With max 150, "150" passes, "151" is too large and "0150" is too long. Shorter zero-padded
 * entries such as "00" pass, but an all-zero entry of full width ("000") is rejected.
 */
internal fun isValidKeypadNumberEntry(
    candidate: String,
    maxNumber: Int,
): Boolean {
    val value = candidate.toIntOrNull() ?: return false
    val maxDigits = maxNumber.toString()
    if (candidate.length > maxDigits.length) return false
    if (value > maxNumber) return false
    return !(candidate.length == maxDigits.length && value == 0)
}

internal fun isKeypadNumberEntryComplete(
    candidate: String,
    maxNumber: Int,
): Boolean {
    val value = candidate.toIntOrNull() ?: return false
    // Complete once no further digit could stay within the max. With max 150, "20" is complete
    // (200 > 150), but "15" is not, because 150 is still reachable.
    return candidate.length == maxNumber.toString().length || value * 10 > maxNumber
}
