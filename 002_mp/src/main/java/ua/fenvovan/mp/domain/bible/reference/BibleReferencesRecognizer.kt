/*
 * Finds Bible references and http/https links in free text and reports each one as a character
 * range with a start BibleReference and an optional end BibleReference, sorted by start offset.
 * recognize first splits the text into word/separator pairs and then walks the words. A book
 * abbreviation of up to five words, optionally preceded by a module abbreviation, followed by a
 * space or period and a number opens a reference. The numbers after it are read as chapters,
 * verses and ranges according to a SeparationCharacterSet chosen once per call. Book and module
 * questions go to BibleReferenceDataSnapshot, book lookups are cached per instance, and the word
 * list, results, lastConsumedWordIndex and current module are instance fields that each recognize
 * call rewrites and that the helpers read directly.
 */
package ua.fenvovan.mp.domain.bible.reference

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Returns the list with the module whose abbreviation matches case-insensitively moved to the
 * front, keeping the others in their order. The same list comes back when the abbreviation is null
 * or blank, not found (index -1) or already first (index 0). Example: modules A, B, C with "c"
 * give C, A, B.
 */
private fun List<BibleReferenceModuleInfo>.withCurrentModuleFirst(currentModuleAbbreviation: String?): List<BibleReferenceModuleInfo> {
    if (currentModuleAbbreviation.isNullOrBlank()) return this
    val currentModuleIndex = indexOfFirst { it.moduleAbbreviation.equals(currentModuleAbbreviation, ignoreCase = true) }
    if (currentModuleIndex <= 0) return this
    return buildList(size) {
        add(this@withCurrentModuleFirst[currentModuleIndex])
        this@withCurrentModuleFirst.forEachIndexed { index, module -> if (index != currentModuleIndex) add(module) }
    }
}

private fun String.isExternalReference(startingOffset: Int = 0): Boolean =
    startsWith(HTTP_PREFIX, startingOffset) || startsWith(HTTPS_PREFIX, startingOffset)

/**
 * Matches the no-break space and the spaces U+2000 to U+200A, which recognize turns into plain
 * spaces one for one.
 */
internal val SPECIAL_SPACES_REGEX = Regex("[\\u00A0\\u2000-\\u200A]")

private const val HTTP_PREFIX = "http://"

private const val HTTPS_PREFIX = "https://"

/**
 * False for an empty string.
 */
private fun String.endsWithNumber() = lastOrNull()?.isAsciiDigit() == true

private fun Char.isAsciiDigit() = this in '0'..'9'

/**
 * Only space, tab and line feed count; these end URL words and also separate ordinary words.
 */
private fun Char.isSpace() = this == ' ' || this == '\t' || this == '\n'

private fun Char.isRegularSpace() = this == ' '

/**
 * Collapses every run of spaces into one. A single replace pass is not enough because matches do
 * not overlap: four spaces become two and then one, and three become two and then one. This lets
 * multi-word abbreviations match whatever spacing the user typed.
 */
private fun String.singleSpace(): String {
    var result = this
    while ("  " in result) {
        result = result.replace("  ", " ")
    }
    return result
}

/**
 * Keeps its parsing state in fields, so calls on one instance must not overlap. referenceData
 * answers book, chapter, verse and module questions, defaultLanguage is tried first when resolving
 * abbreviations by language, and recognizeModuleAbbreviations turns on module-abbreviation
 * detection in front of references.
 */
internal class BibleReferencesRecognizer(
    private val referenceData: BibleReferenceDataSnapshot,
    private val defaultLanguage: String,
    private val recognizeModuleAbbreviations: Boolean
) {
    /**
     * Book number per language, current module and candidate text, with 0 recording a miss so
     * failed lookups are not repeated; it is never cleared, so it carries over from one recognize
     * call to the next.
     */
    private val bookNumberCache: MutableMap<BookNumberCacheKey, Int> = mutableMapOf()
    /**
     * Set form of the tokenizer delimiters, brackets and space included, for membership tests in
     * nextWordAndSeparator.
     */
    private val allSeparatorChars = SeparationCharacterSet.allSeparationCharacters.toSet()

    /**
     * Tokens of the current text in order; WordAndSeparator reads the last element while it is
     * being constructed to compute its own start offset.
     */
    private var wordsAndSeparators = mutableListOf<WordAndSeparator>()
    /**
     * Results of the current call, kept sorted by start offset by
     * addRecognizedReferenceInIncreasingOrder.
     */
    private var recognizedReferences = mutableListOf<RecognizedReference>()
    /**
     * Index of the last word covered by an emitted reference, a URL or a module abbreviation; book
     * and module abbreviation searches do not extend left past it, so one word is not joined into
     * two matches.
     */
    private var lastConsumedWordIndex = -1
    /**
     * Module named by the pending module abbreviation. It is part of the book cache key, decides
     * which module bookInfo tries first and is copied into each emitted reference; it is cleared
     * at the start of recognize and after each book reference attempt.
     */
    private var currentBibleModuleAbbreviation: String? = null

    fun recognize(userEnteredText: String): List<RecognizedReference> {
        // Per-call state is reset here; the book cache is kept.
        recognizedReferences = mutableListOf()
        wordsAndSeparators = mutableListOf()
        currentBibleModuleAbbreviation = null
        // Results are computed on this processed text, and because the replacement keeps the
        // length, their offsets apply unchanged to userEnteredText.
        val processedUserEnteredText = userEnteredText.replace(SPECIAL_SPACES_REGEX, " ")
        var textIndex = 0
        do {
            val nextWord = if (processedUserEnteredText.isExternalReference(textIndex)) {
                nextExternalReferenceWord(processedUserEnteredText, textIndex)
            } else {
                nextWordAndSeparator(processedUserEnteredText, textIndex)
            }
            // Advancing by the full pair length keeps textIndex aligned with the start offsets
            // stored on the pairs.
            textIndex += nextWord.combinedLength()
            if (nextWord.isNotEmpty()) {
                wordsAndSeparators.add(nextWord)
            }
        } while (nextWord.isNotEmpty())

        // Clears the previous call's value, which would otherwise stop abbreviation searches near
        // the start of this text.
        lastConsumedWordIndex = -1
        // SET1, with ':' between chapter and verse, applies until the first reference fixes the
        // set; once defined, the set stays for the rest of the text.
        var separationCharacterSet = SeparationCharacterSet.SET1
        var separationCharacterSetDefined = false
        // A module abbreviation that has been found but not yet attached to a book reference;
        // while it is non-null, no new module abbreviation is searched for.
        var moduleAbbreviationInfo: ModuleAbbreviationInfo? = null

        var wordIndex = 0
        // Main scan. wordIndex is also advanced inside the reference parsing below, so each branch
        // leaves it one before the next word to scan.
        while (wordIndex.isValidWordIndex()) {
            // URLs are emitted as soon as they are met and consume their word.
            if (wordAndSeparator(wordIndex).word.isExternalReference()) {
                addRecognizedExternalReference(wordIndex)
                wordIndex++
                continue
            }
            // Looks for a module abbreviation of up to five words ending at this word. On success
            // its words count as consumed, and currentBibleModuleAbbreviation changes how books
            // are looked up from here on.
            if (recognizeModuleAbbreviations && moduleAbbreviationInfo == null) {
                moduleAbbreviationInfo = moduleAbbreviationEndingAt(wordIndex, lastConsumedWordIndex)
                if (moduleAbbreviationInfo != null) {
                    currentBibleModuleAbbreviation = moduleAbbreviationInfo.moduleAbbreviation
                    lastConsumedWordIndex = wordIndex
                }
            }
            // Runs only when this word ends a book abbreviation and its separator begins with a
            // space or period and the next word starts with digits; bookInfo carries the book
            // number and the first word of the abbreviation.
            endOfBookAbbreviationFollowedBySpaceAndNumber(wordIndex)?.let { bookInfo ->
                if (
                    !(wordIndex + 2).isValidWordIndex() ||
                    bookAbbreviationEndingAt(wordIndex + 2, wordIndex + 1, wordIndex) == null
                ) {
                    // Reached only when the number word and the word after it do not together form
                    // a book abbreviation. When they do, the number is the leading number of that
                    // next book's name, as in "1 Cor", and this book gets no reference.
                    val wordToDefineSeparationSet = wordAndSeparator(wordIndex + 1)
                    // Only the first reference whose number word ends with a digit fixes the set,
                    // taken from the separator right after that number: "Mt 5,3" selects SET2, "Mt
                    // 5.3" selects SET3, and "Mt 5:3" or any other separator selects SET1.
                    if (!separationCharacterSetDefined && wordToDefineSeparationSet.word.endsWithNumber()) {
                        separationCharacterSet = SeparationCharacterSet.defineByFirstFoundSeparator(
                            wordToDefineSeparationSet.separator
                        )
                        separationCharacterSetDefined = true
                    }
                    val bookNumber = bookInfo.bookNumber
                    // Leading digits of the next word, so "16a" gives 16; no digits or a value
                    // over 32767 give 0.
                    val number = wordAndSeparator(wordIndex + 1).asUnsignedInteger()
                    // An end chapter of -1 means the reference has no end, and a start verse of 0
                    // makes addRecognizedReferenceIfValid reject the reference.
                    var referenceStartChapterNumber = -1
                    var referenceStartVerseNumber = 0
                    var referenceEndChapterNumber = -1
                    var referenceEndVerseNumber = 0
                    var referenceStartWordIndex = bookInfo.startingWordIndex
                    // Negative only when a module abbreviation's opening parenthesis lies in the
                    // preceding separator; it moves the start offset back onto that parenthesis.
                    var startCharacterIndexShift = 0
                    // A module abbreviation directly before the book widens the reference so that
                    // it starts at the module words, including a bracketed abbreviation.
                    if (
                        moduleAbbreviationInfo != null &&
                        moduleAbbreviationInfo.endWordIndexInclusive == referenceStartWordIndex - 1
                    ) {
                        referenceStartWordIndex = moduleAbbreviationInfo.startWordIndexInclusive
                        startCharacterIndexShift = moduleAbbreviationInfo.startCharacterIndexShift
                    }
                    val firstNumberIsOk: Boolean
                    var lastNumberWasChapterNumber: Boolean
                    // A valid chapter number starts the reference at verse 1 of that chapter, and
                    // wordIndex moves past the number so the loop begins on the word after it.
                    if (referenceData.isValidChapterNumber(bookNumber, number)) {
                        firstNumberIsOk = true
                        lastNumberWasChapterNumber = true
                        referenceStartChapterNumber = number
                        referenceStartVerseNumber = 1
                        wordIndex++
                    } else if (
                        !referenceData.isValidChapterNumber(bookNumber, 2) &&
                        referenceData.isValidVerseNumber(bookNumber, 1, number)
                    ) {
                        // For a book whose data has no chapter 2, a number that is a valid verse
                        // of chapter 1 is read as that verse, so "Jude 5" would mean 1:5.
                        // wordIndex is not advanced here, so the loop below starts on the number
                        // word itself, with the book abbreviation as the previous word.
                        firstNumberIsOk = true
                        lastNumberWasChapterNumber = false
                        referenceStartChapterNumber = 1
                        referenceStartVerseNumber = number
                    } else {
                        // Neither reading fits, so no reference is built and the scan resumes two
                        // words after the abbreviation.
                        firstNumberIsOk = false
                        lastNumberWasChapterNumber = false
                    }
                    wordIndex++
                    if (firstNumberIsOk) {
                        // Reads the following numbers until a word ends the reference. Each branch
                        // decides from prevWord.separator, the delimiters between the previous
                        // word and this one, and from whether the last number read was a chapter
                        // or a verse.
                        loop@while (wordIndex.isValidWordIndex()) {
                            val wordInLoop = wordAndSeparator(wordIndex).word
                            val prevWord = wordAndSeparator(wordIndex - 1)
                            when {
                                // A URL inside a reference list ends the list. The URL is emitted
                                // before the reference that precedes it, which is why results are
                                // inserted by offset rather than appended.
                                wordInLoop.isExternalReference() -> {
                                    addRecognizedExternalReference(wordIndex)
                                    break@loop
                                }
                                // A module abbreviation or a new book abbreviation ending at this
                                // word closes the current reference at the previous word.
                                referenceData.isBibleModuleAbbreviation(wordInLoop) ||
                                    bookAbbreviationEndingAt(
                                        finishWordIndex = wordIndex,
                                        startCheckWordIndex = wordIndex,
                                        exclusiveLeftLimitWordIndex = lastConsumedWordIndex
                                    ) != null -> {
                                    addRecognizedReferenceIfValid(
                                        startWordIndexInclusive = referenceStartWordIndex,
                                        endWordIndexInclusive = wordIndex - 1,
                                        startCharacterIndexShift = startCharacterIndexShift,
                                        bookNumber = bookNumber,
                                        startChapterNumber = referenceStartChapterNumber,
                                        startVerseNumber = referenceStartVerseNumber,
                                        endChapterNumber = referenceEndChapterNumber,
                                        endVerseNumber = referenceEndVerseNumber
                                    )
                                    // A start index of -1 turns the addRecognizedReferenceIfValid
                                    // call after the loop into a no-op, so the reference is not
                                    // emitted twice; the branches below use the same pattern.
                                    referenceStartWordIndex = -1
                                    // Steps back so the main loop's increment lands on the
                                    // abbreviation word, which then opens the next reference.
                                    wordIndex--
                                    break@loop
                                }
                                // A word without leading digits, or one that starts a new line,
                                // ends the list; the reference in progress is emitted after the
                                // loop.
                                !wordAndSeparator(wordIndex).startsWithUnsignedInteger() ||
                                    wordIndex.isPrecededByLineBreak() -> break@loop

                                // After a chapter number, for example "John 3" followed by ":16",
                                // "-5", "; 4" or anything else.
                                lastNumberWasChapterNumber -> {
                                    when {
                                        // Chapter and verse, as in "3:16". If the separator two
                                        // words back is a dash, as in "3-4:5", the number is the
                                        // verse of the end chapter, giving 3:1 to 4:5; otherwise
                                        // it is the start verse. A start verse that is not valid
                                        // for the chapter becomes 0, which later makes the
                                        // reference be rejected.
                                        separationCharacterSet.isChapterVerseSeparator(prevWord.separator) -> {
                                            when {
                                                (wordIndex - 2).isValidWordIndex() &&
                                                    separationCharacterSet.isRangeBeginningEndSeparator(
                                                        wordAndSeparator(wordIndex - 2).separator
                                                    ) -> {
                                                    if (
                                                        separationCharacterSet.isRangeBeginningEndSeparator(
                                                            wordAndSeparator(wordIndex - 2).separator
                                                        )
                                                    ) {
                                                        referenceEndVerseNumber = wordAndSeparator(wordIndex).asUnsignedInteger()
                                                    }
                                                }
                                                else -> {
                                                    referenceStartVerseNumber = wordAndSeparator(wordIndex).asUnsignedInteger()
                                                    if (!referenceData.isValidVerseNumber(
                                                            bookNumber, referenceStartChapterNumber, referenceStartVerseNumber
                                                        )
                                                    ) {
                                                        referenceStartVerseNumber = 0
                                                    }
                                                }
                                            }
                                            lastNumberWasChapterNumber = false
                                        }
                                        // Chapter range such as "3-5". A valid chapter becomes the
                                        // end chapter, with the end verse still 0; an invalid one
                                        // closes the reference at the start chapter with no end
                                        // and stops the loop.
                                        separationCharacterSet.isRangeBeginningEndSeparator(prevWord.separator) -> {
                                            // ^ referenceStartWordIndex - ^
                                            val chapterNumberCandidate = wordAndSeparator(wordIndex).asUnsignedInteger()
                                            if (!referenceData.isValidChapterNumber(bookNumber, chapterNumberCandidate)) {
                                                addRecognizedReferenceIfValid(
                                                    startWordIndexInclusive = referenceStartWordIndex,
                                                    endWordIndexInclusive = wordIndex - 1,
                                                    startCharacterIndexShift = startCharacterIndexShift,
                                                    bookNumber = bookNumber,
                                                    startChapterNumber = referenceStartChapterNumber,
                                                    startVerseNumber = referenceStartVerseNumber,
                                                    endChapterNumber = -1,
                                                    endVerseNumber = 0
                                                )
                                                referenceStartWordIndex = -1
                                                break@loop
                                            }
                                            referenceEndChapterNumber = chapterNumberCandidate
                                        }
                                        // With "3; 5" the reference so far is emitted and a new
                                        // one starts at this word with chapter 5, verse 1, so its
                                        // character range begins at the number rather than at the
                                        // book; the loop stops instead if 5 is not a chapter of
                                        // the book.
                                        separationCharacterSet.isChapterChapterSeparator(prevWord.separator) -> {
                                            // ^ referenceStartWordIndex ; ^
                                            addRecognizedReferenceIfValid(
                                                startWordIndexInclusive = referenceStartWordIndex,
                                                endWordIndexInclusive = wordIndex - 1,
                                                startCharacterIndexShift = startCharacterIndexShift,
                                                bookNumber = bookNumber,
                                                startChapterNumber = referenceStartChapterNumber,
                                                startVerseNumber = referenceStartVerseNumber,
                                                endChapterNumber = referenceEndChapterNumber,
                                                endVerseNumber = referenceEndVerseNumber
                                            )
                                            val chapterNumber = wordAndSeparator(wordIndex).asUnsignedInteger()
                                            if (referenceData.isValidChapterNumber(bookNumber, chapterNumber)) {
                                                referenceStartWordIndex = wordIndex
                                                referenceStartChapterNumber = chapterNumber
                                                referenceStartVerseNumber = 1
                                            } else {
                                                referenceStartWordIndex = -1
                                                break@loop
                                            }
                                        }
                                        else -> {
                                            // ^ referenceStartWordIndex whatever ^
                                            addRecognizedReferenceIfValid(
                                                startWordIndexInclusive = referenceStartWordIndex,
                                                endWordIndexInclusive = wordIndex - 1,
                                                startCharacterIndexShift = startCharacterIndexShift,
                                                bookNumber = bookNumber,
                                                startChapterNumber = referenceStartChapterNumber,
                                                startVerseNumber = referenceStartVerseNumber,
                                                endChapterNumber = referenceEndChapterNumber,
                                                endVerseNumber = referenceEndVerseNumber
                                            )
                                            // Any other separator after a chapter, such as the
                                            // comma of "Gen 3, 5" under SET1, emits the chapter
                                            // reference and ends the list.
                                            referenceStartWordIndex = -1
                                            break@loop
                                        }
                                    }
                                }
                                else -> {
                                    // After a verse number.
                                    val numberCandidate = wordAndSeparator(wordIndex).asUnsignedInteger()
                                    when {
                                        // A dash after a verse, as in "3:16-18" or "3:16-4:2"; the
                                        // separator after this number decides which of the two
                                        // forms it is.
                                        separationCharacterSet.isRangeBeginningEndSeparator(prevWord.separator) -> {
                                            if (separationCharacterSet.isChapterVerseSeparator(
                                                    wordAndSeparator(wordIndex).separator
                                                )
                                            ) {
                                                when {
                                                    // The number is followed by a chapter-verse
                                                    // separator but no further number, as with
                                                    // "3:16-18:" at the end of a sentence. It is taken
                                                    // as the end verse in the start chapter and the
                                                    // range includes this word; a 0 here leaves the
                                                    // reference without an end.
                                                    !(wordIndex + 1).isValidWordIndex() ||
                                                        !wordAndSeparator(wordIndex + 1).startsWithUnsignedInteger() -> {
                                                        addRecognizedReferenceIfValid(
                                                            startWordIndexInclusive = referenceStartWordIndex,
                                                            endWordIndexInclusive = wordIndex,
                                                            startCharacterIndexShift = startCharacterIndexShift,
                                                            bookNumber = bookNumber,
                                                            startChapterNumber = referenceStartChapterNumber,
                                                            startVerseNumber = referenceStartVerseNumber,
                                                            endChapterNumber = if (numberCandidate > 0) {
                                                                referenceStartChapterNumber
                                                            } else {
                                                                -1
                                                            },
                                                            endVerseNumber = numberCandidate
                                                        )
                                                        referenceStartWordIndex = -1
                                                        break@loop
                                                    }
                                                    // The number cannot be an end chapter because it is
                                                    // lower than the start chapter or is not a chapter
                                                    // of the book, as in "3:16-2:1". The reference up to
                                                    // the verse before the dash is emitted with no end,
                                                    // and the loop stops; clearing either the start
                                                    // chapter or the start index makes the call after
                                                    // the loop a no-op.
                                                    numberCandidate < referenceStartChapterNumber ||
                                                        !referenceData.isValidChapterNumber(bookNumber, numberCandidate) -> {
                                                        // ^ referenceStartWordIndex <range> xyz :
                                                        if (numberCandidate < referenceStartChapterNumber) {
                                                            addRecognizedReferenceIfValid(
                                                                startWordIndexInclusive = referenceStartWordIndex,
                                                                endWordIndexInclusive = wordIndex - 1,
                                                                startCharacterIndexShift = startCharacterIndexShift,
                                                                bookNumber = bookNumber,
                                                                startChapterNumber = referenceStartChapterNumber,
                                                                startVerseNumber = referenceStartVerseNumber,
                                                                endChapterNumber = -1,
                                                                endVerseNumber = 0
                                                            )
                                                            referenceStartChapterNumber = 0
                                                            break@loop
                                                        } else {
                                                            addRecognizedReferenceIfValid(
                                                                startWordIndexInclusive = referenceStartWordIndex,
                                                                endWordIndexInclusive = wordIndex - 1,
                                                                startCharacterIndexShift = startCharacterIndexShift,
                                                                bookNumber = bookNumber,
                                                                startChapterNumber = referenceStartChapterNumber,
                                                                startVerseNumber = referenceStartVerseNumber,
                                                                endChapterNumber = -1,
                                                                endVerseNumber = 0
                                                            )
                                                            referenceStartWordIndex = -1
                                                            break@loop
                                                        }
                                                    }
                                                    // A line break follows the separator after this
                                                    // number, so that separator is read as punctuation
                                                    // closing the line. The number becomes the end verse
                                                    // in the start chapter, and wordIndex is advanced so
                                                    // the reference ends on this word before the scan
                                                    // stops.
                                                    wordAndSeparator(wordIndex).isWithLineBreak() -> {
                                                        // ^ referenceStartWordIndex - xyz :
                                                        referenceEndChapterNumber = referenceStartChapterNumber
                                                        referenceEndVerseNumber = numberCandidate
                                                        wordIndex++
                                                        break@loop
                                                    }
                                                    else -> {
                                                        // ^ referenceStartWordIndex - xyz :
                                                        referenceEndChapterNumber = numberCandidate
                                                        // The number is an end chapter, like 4 in
                                                        // "3:16-4:2". Marking it as a chapter sends the next
                                                        // number through the chapter-verse branch, which
                                                        // sees the dash two words back and sets that number
                                                        // as the end verse.
                                                        lastNumberWasChapterNumber = true
                                                    }
                                                }
                                            } else {
                                                // ^ referenceStartWordIndex - xyz <other>
                                                val referenceEndWordIndex = if (referenceData.isValidVerseNumber(
                                                        bookNumber, referenceStartChapterNumber, numberCandidate
                                                    )
                                                ) {
                                                    wordIndex
                                                } else {
                                                    wordIndex - 1
                                                }
                                                // Verse range within the start chapter, as in
                                                // "3:16-18". The end verse is used even when it is
                                                // not valid; validity only decides whether this
                                                // number word lies inside the character range. The
                                                // start index is cleared but the loop goes on, so a
                                                // later ", 20" or "; 4" can start a new reference.
                                                addRecognizedReferenceIfValid(
                                                    startWordIndexInclusive = referenceStartWordIndex,
                                                    endWordIndexInclusive = referenceEndWordIndex,
                                                    startCharacterIndexShift = startCharacterIndexShift,
                                                    bookNumber = bookNumber,
                                                    startChapterNumber = referenceStartChapterNumber,
                                                    startVerseNumber = referenceStartVerseNumber,
                                                    endChapterNumber = referenceStartChapterNumber,
                                                    endVerseNumber = numberCandidate
                                                )
                                                referenceStartWordIndex = -1
                                            }
                                        }
                                        // With "3:16, 18" the reference 3:16 is emitted, and a new
                                        // one starts at this word with verse 18 of the same
                                        // chapter; the loop stops instead if 18 is not a verse
                                        // there.
                                        separationCharacterSet.isVerseVerseSeparator(prevWord.separator) -> {
                                            // ^ referenceStartWordIndex , ^
                                            addRecognizedReferenceIfValid(
                                                startWordIndexInclusive = referenceStartWordIndex,
                                                endWordIndexInclusive = wordIndex - 1,
                                                startCharacterIndexShift = startCharacterIndexShift,
                                                bookNumber = bookNumber,
                                                startChapterNumber = referenceStartChapterNumber,
                                                startVerseNumber = referenceStartVerseNumber,
                                                endChapterNumber = referenceEndChapterNumber,
                                                endVerseNumber = referenceEndVerseNumber
                                            )

                                            if (
                                                referenceData.isValidVerseNumber(
                                                    bookNumber, referenceStartChapterNumber, numberCandidate
                                                )
                                            ) {
                                                referenceStartWordIndex = wordIndex
                                                referenceStartVerseNumber = numberCandidate
                                            } else {
                                                referenceStartWordIndex = -1
                                                break@loop
                                            }
                                        }
                                        // With "3:16; 4" the verse reference is emitted and
                                        // chapter 4, verse 1 starts on this word; the flag makes a
                                        // following ':' act as a chapter-verse separator.
                                        separationCharacterSet.isChapterChapterSeparator(prevWord.separator) -> {
                                            // ^ referenceStartWordIndex ; ^
                                            lastNumberWasChapterNumber = true
                                            addRecognizedReferenceIfValid(
                                                startWordIndexInclusive = referenceStartWordIndex,
                                                endWordIndexInclusive = wordIndex - 1,
                                                startCharacterIndexShift = startCharacterIndexShift,
                                                bookNumber = bookNumber,
                                                startChapterNumber = referenceStartChapterNumber,
                                                startVerseNumber = referenceStartVerseNumber,
                                                endChapterNumber = referenceEndChapterNumber,
                                                endVerseNumber = referenceEndVerseNumber
                                            )
                                            if (referenceData.isValidChapterNumber(bookNumber, numberCandidate)) {
                                                referenceStartWordIndex = wordIndex
                                                referenceStartChapterNumber = numberCandidate
                                                referenceStartVerseNumber = 1
                                            } else {
                                                referenceStartWordIndex = -1
                                                break@loop
                                            }
                                        }
                                        else -> {
                                            // ^ referenceStartWordIndex <other> ^
                                            val newAbbreviationWord1EndWordIndex = wordIndex - 1
                                            // Any other separator after a verse. The loop
                                            // continues only if the previous word still ends a
                                            // book abbreviation, looked up only from the reference
                                            // start leftwards; the number word of a one-chapter
                                            // book, whose previous word is the book, can pass this
                                            // test. Otherwise, as with the space in "John 3:16
                                            // 17", the reference is emitted and the scan stops.
                                            val newAbbreviationWord1StartWordIndex = if (
                                                bookAbbreviationEndingAt(
                                                    finishWordIndex = newAbbreviationWord1EndWordIndex,
                                                    startCheckWordIndex = referenceStartWordIndex,
                                                    exclusiveLeftLimitWordIndex = lastConsumedWordIndex
                                                ) != null
                                            ) {
                                                newAbbreviationWord1EndWordIndex
                                            } else {
                                                -1
                                            }
                                            if (newAbbreviationWord1StartWordIndex < 0) {
                                                addRecognizedReferenceIfValid(
                                                    startWordIndexInclusive = referenceStartWordIndex,
                                                    endWordIndexInclusive = wordIndex - 1,
                                                    startCharacterIndexShift = startCharacterIndexShift,
                                                    bookNumber = bookNumber,
                                                    startChapterNumber = referenceStartChapterNumber,
                                                    startVerseNumber = referenceStartVerseNumber,
                                                    endChapterNumber = referenceEndChapterNumber,
                                                    endVerseNumber = referenceEndVerseNumber
                                                )
                                                referenceStartWordIndex = -1
                                                break@loop
                                            }
                                        }
                                    }
                                }
                            }
                            wordIndex++
                        }
                        // Everything has been processed, we are at the end of loop. We need to save 'current' reference
                        addRecognizedReferenceIfValid(
                            startWordIndexInclusive = referenceStartWordIndex,
                            endWordIndexInclusive = wordIndex - 1,
                            startCharacterIndexShift = startCharacterIndexShift,
                            bookNumber = bookNumber,
                            startChapterNumber = referenceStartChapterNumber,
                            startVerseNumber = referenceStartVerseNumber,
                            endChapterNumber = referenceEndChapterNumber,
                            endVerseNumber = referenceEndVerseNumber
                        )
                    }
                    // The module applies only to the book reference just processed, whether or not
                    // one was emitted. References emitted above have already copied it, and
                    // clearing both values lets the next module abbreviation be searched for.
                    currentBibleModuleAbbreviation = null
                    moduleAbbreviationInfo = null
                }
            }
            wordIndex++
        }
        return recognizedReferences
    }

    private fun Int.isValidWordIndex(): Boolean =
        this >= 0 && this < wordsAndSeparators.size

    /**
     * True when the separator before this word contains a line feed; the first word never
     * qualifies.
     */
    private fun Int.isPrecededByLineBreak(): Boolean =
        (this - 1).isValidWordIndex() && wordAndSeparator(this - 1).isWithLineBreak()

    private fun wordAndSeparator(index: Int): WordAndSeparator =
        wordsAndSeparators[index]

    /**
     * Returns the book whose abbreviation ends at this word when the word's separator begins with
     * a space or a period and the next word starts with digits: "Gen 1" and "Gen.1" qualify, but
     * "Gen,1" does not.
     */
    private fun endOfBookAbbreviationFollowedBySpaceAndNumber(
        endOfAbbreviationCandidateWordIndex: Int
    ): BookInfo? {
        if (
            endOfAbbreviationCandidateWordIndex.isValidWordIndex() &&
            (
                wordAndSeparator(endOfAbbreviationCandidateWordIndex).separatorStartsWithSpace() ||
                wordAndSeparator(endOfAbbreviationCandidateWordIndex).separatorStartsWithOneOf(SeparationCharacterSet.ABBREVIATION_END_CHARS)
            ) &&
            (endOfAbbreviationCandidateWordIndex + 1).isValidWordIndex() &&
            wordAndSeparator(endOfAbbreviationCandidateWordIndex + 1).startsWithUnsignedInteger()
        ) {
            // Searches leftwards from this word, so a multi-word abbreviation such as "1 Cor" is
            // found from its last word.
            return bookAbbreviationEndingAt(
                finishWordIndex = endOfAbbreviationCandidateWordIndex,
                startCheckWordIndex = endOfAbbreviationCandidateWordIndex,
                exclusiveLeftLimitWordIndex = lastConsumedWordIndex
            )
        }
        return null
    }

    /**
     * Tries candidates from the longest down to one word, where the longest is five words or fewer
     * so as not to reach the consumed word. A candidate is its words with their separators, space
     * runs collapsed, then trimmed, so the end word's own separator, such as ")", is part of it.
     * Returns the first candidate that is a module abbreviation either as it stands or with its
     * parentheses removed.
     */
    private fun moduleAbbreviationEndingAt(
        endOfAbbreviationCandidateWordIndex: Int,
        exclusiveLeftLimitWordIndex: Int
    ): ModuleAbbreviationInfo? {
        for (numWordsInAbbreviationCandidate in
                (endOfAbbreviationCandidateWordIndex - exclusiveLeftLimitWordIndex).coerceAtMost(MAX_NUM_WORDS_IN_MODULE_ABBREVIATION)
                downTo 1) {
            val startOfAbbreviationCandidateWordIndex =
                endOfAbbreviationCandidateWordIndex - (numWordsInAbbreviationCandidate - 1)
            val wordsToCheckBuilder = StringBuilder()
            for (wordIndex in startOfAbbreviationCandidateWordIndex..endOfAbbreviationCandidateWordIndex) {
                wordsToCheckBuilder.append(wordAndSeparator(wordIndex).combinedWithSingleSpace())
            }
            val abbreviationCandidate = wordsToCheckBuilder.toString().trim()
            if (referenceData.isBibleModuleAbbreviation(abbreviationCandidate)) {
                return ModuleAbbreviationInfo(
                    abbreviationCandidate,
                    startOfAbbreviationCandidateWordIndex,
                    endOfAbbreviationCandidateWordIndex,
                    0
                )
            } else if (abbreviationCandidate.endsWith(")")) {
                // The candidate ends with ")". The brackets are stripped from the candidate
                // itself, so "(ABC)" becomes "ABC", or, when only the closing one is inside, by
                // finding "(" as the last non-space character of the previous word's separator.
                var startCharacterIndexShift = 0
                val abbreviationCandidateWithTrimmedParentheses = if (
                    abbreviationCandidate.startsWith("(")
                ) {
                    abbreviationCandidate.substring(
                        1, abbreviationCandidate.length - 1
                    )
                        .trim()
                } else if (startOfAbbreviationCandidateWordIndex > 0) {
                    // For "see ( ABC)" the one-word candidate is "ABC)" and the preceding
                    // separator " ( " has one space after "(", so the shift becomes -2 and the
                    // reference start moves back onto the parenthesis.
                    val precedingSeparator = wordAndSeparator(startOfAbbreviationCandidateWordIndex - 1).separator
                    var trailingSpacesCount = 0
                    while (
                        trailingSpacesCount < precedingSeparator.length &&
                        precedingSeparator[precedingSeparator.length - trailingSpacesCount - 1].isRegularSpace()
                    ) {
                        trailingSpacesCount++
                    }
                    // Index of the last non-space character of the separator, or -1 when the
                    // separator is all spaces.
                    val openParenthesisIndex = precedingSeparator.length - trailingSpacesCount - 1
                    if (
                        openParenthesisIndex >= 0 &&
                        precedingSeparator[openParenthesisIndex] == '('
                    ) {
                        abbreviationCandidate.substring(
                            0, abbreviationCandidate.length - 1
                        )
                            .trim()
                            .also {
                                startCharacterIndexShift = -trailingSpacesCount - 1
                            }
                    } else {
                        null
                    }
                } else {
                    null
                }
                if (
                    abbreviationCandidateWithTrimmedParentheses != null &&
                    abbreviationCandidate != abbreviationCandidateWithTrimmedParentheses &&
                    referenceData.isBibleModuleAbbreviation(abbreviationCandidateWithTrimmedParentheses)
                ) {
                    return ModuleAbbreviationInfo(
                        abbreviationCandidateWithTrimmedParentheses,
                        startOfAbbreviationCandidateWordIndex,
                        endOfAbbreviationCandidateWordIndex,
                        startCharacterIndexShift
                    )
                }
            }
        }
        return null
    }

    /**
     * Grows the candidate one word to the left at a time, up to five words, by prepending each
     * word with its space-collapsed separator. Lookups begin only once the candidate starts at or
     * left of startCheckWordIndex. After the first hit the search keeps extending while candidates
     * still match, and it returns the last hit at the first miss or at the limit. Example: if both
     * "Cor" and "1 Cor" resolve, the result is the book of "1 Cor", starting at the "1" word.
     */
    private fun bookAbbreviationEndingAt(
        finishWordIndex: Int,
        startCheckWordIndex: Int,
        exclusiveLeftLimitWordIndex: Int
    ): BookInfo? {
        var startWordIndex = finishWordIndex
        var foundBookInfo: BookInfo? = null
        var abbreviationCandidate = wordAndSeparator(startWordIndex).word
        // cycle goes up to 1 word earlier than exclusiveLeftLimitWordIndex,
        // but the smallest index that could be checked is still exclusiveLeftLimitWordIndex + 1,
        // so there's an `if` below
        for (numWordsLeftForAbbreviationCandidate in MAX_NUM_WORDS_IN_BOOK_ABBREVIATION downTo 1) {
            if (startWordIndex <= startCheckWordIndex) {
                // A hit replaces the earlier one, and a miss after a hit returns that hit at once.
                // The let block yields Unit, not null, so the elvis branch runs only on a miss.
                bookInfo(abbreviationCandidate, startWordIndex)?.let {
                    foundBookInfo = it
                } ?: foundBookInfo?.let {
                    return it
                }
            }
            if (startWordIndex <= exclusiveLeftLimitWordIndex + 1) {
                break
            }
            abbreviationCandidate = wordAndSeparator(--startWordIndex).combinedWithSingleSpace() + abbreviationCandidate
        }
        return foundBookInfo
    }

    // INFO: this is relatively expensive function, as it checks many lists.
    private fun bookInfo(bookAbbreviationCandidate: String, startingWordIndex: Int): BookInfo? {
        // Cached results, including misses stored as 0, skip the lookups below; the key holds the
        // current module because it changes which module is tried first.
        val cacheKey = BookNumberCacheKey(defaultLanguage, currentBibleModuleAbbreviation, bookAbbreviationCandidate)
        val cachedBookNumber = bookNumberCache[cacheKey]
        if (cachedBookNumber != null) {
            return if (cachedBookNumber != 0) BookInfo(cachedBookNumber, startingWordIndex) else null
        }

        // Resolution order: the first module (the current one when set), then univocalBookNumber,
        // then the per-language lists, then the remaining modules. Each answer counts only if
        // referenceData has a chapter 1 for that book number.
        val modules = referenceData.modules.withCurrentModuleFirst(currentBibleModuleAbbreviation)
        val currentModule = modules.firstOrNull()
        var bookNumber = 0
        var bibleModuleInfoToUse: BibleReferenceModuleInfo? = null
        currentModule?.let {
            bookNumber = it.bookNumber(bookAbbreviationCandidate)
            // Book number 0 means not found, and an abbreviation that maps to a book with no
            // chapter 1 in the data is treated the same way.
            if (!referenceData.isValidChapterNumber(bookNumber, 1)) {
                bookNumber = 0
            }
        }
        if (bookNumber != 0) {
            bibleModuleInfoToUse = currentModule
        }
        if (bookNumber == 0) {
            bookNumber = referenceData.univocalBookNumber(bookAbbreviationCandidate)
        }
        if (bookNumber == 0) {
            // Languages to try, without duplicates: defaultLanguage first, then each module's
            // language in module order.
            val languages = mutableListOf(defaultLanguage)
            modules.forEach { module ->
                if (!languages.contains(module.language)) {
                    languages.add(module.language)
                }
            }
            val bookNumberInLanguages = referenceData.bookNumberInLanguages(bookAbbreviationCandidate)
            // The first language in that order that has an entry wins, not the first entry in
            // bookNumberInLanguages.
            languagesLoop@ for (language in languages) {
                for (bookNumberInLanguage in bookNumberInLanguages) {
                    if (bookNumberInLanguage.language == language) {
                        bookNumber = bookNumberInLanguage.bookNumber
                        break@languagesLoop
                    }
                }
            }
        }
        // A number found by the univocal or language lookup is accepted only with a chapter 1 and
        // at least one module to attribute it to. If it fails, the remaining modules are not tried
        // and the result is null.
        if (bookNumber != 0 && bibleModuleInfoToUse == null && referenceData.isValidChapterNumber(bookNumber, 1)) {
            bibleModuleInfoToUse = currentModule ?: modules.firstOrNull()
        }
        if (bookNumber == 0) {
            // The other modules in order, skipping the first, which was already tried above.
            iterate@ for (module in modules.drop(1)) {
                bookNumber = module.bookNumber(bookAbbreviationCandidate)
                if (bookNumber != 0 && referenceData.isValidChapterNumber(bookNumber, 1)) {
                    bibleModuleInfoToUse = module
                    break@iterate
                }
            }
        }
        // With no modules at all, every lookup ends here with null, since bibleModuleInfoToUse is
        // only ever set from a module.
        val bookInfoToReturn = if (bookNumber != 0 && bibleModuleInfoToUse != null) {
            BookInfo(bookNumber, startingWordIndex)
        } else {
            null
        }
        bookNumberCache[cacheKey] = bookInfoToReturn?.bookNumber ?: 0
        return bookInfoToReturn
    }

    /**
     * Emits a reference over the given words when the word span is ordered and the book, start
     * chapter and start verse are all non-zero. Offsets are recomputed by summing word and
     * separator lengths from the first pair, and on success the end word becomes
     * lastConsumedWordIndex.
     */
    private fun addRecognizedReferenceIfValid(
        startWordIndexInclusive: Int,
        endWordIndexInclusive: Int,
        startCharacterIndexShift: Int,
        bookNumber: Int,
        startChapterNumber: Int,
        startVerseNumber: Int,
        endChapterNumber: Int,
        endVerseNumber: Int
    ) {
        if (
            startWordIndexInclusive >= 0 && endWordIndexInclusive >= startWordIndexInclusive &&
            bookNumber != 0 && startChapterNumber != 0 && startVerseNumber != 0
        ) {
            var startCharacterIndexInclusive = -1
            var endCharacterIndexExclusive = -1
            var characterIndex = 0
            for (wordIndex in wordsAndSeparators.indices) {
                val current = wordAndSeparator(wordIndex)
                if (wordIndex == startWordIndexInclusive) {
                    startCharacterIndexInclusive = characterIndex + startCharacterIndexShift
                    // A pair with an empty word is a run of delimiters at a word position, such as
                    // "(" before a bracketed module; the start skips its leading whitespace so the
                    // range begins at the bracket.
                    if (current.word.isEmpty()) {
                        val separatorTrimmed = current.separator.trimStart()
                        startCharacterIndexInclusive += current.separator.length - separatorTrimmed.length
                    }
                }
                if (wordIndex == endWordIndexInclusive) {
                    // For a multi-word span the end word is cut after its last digit, so "16a"
                    // ends the range after "16"; a one-word span keeps the whole word.
                    endCharacterIndexExclusive = characterIndex + current.rangeWordEffectiveLength(
                        singleWordReference = endWordIndexInclusive == startWordIndexInclusive
                    )
                    break
                }
                characterIndex += current.combinedLength()
            }
            // Both words must have been reached, and the start may not pass the end.
            if (
                startCharacterIndexInclusive >= 0 && endCharacterIndexExclusive >= startCharacterIndexInclusive
            ) {
                val startBibleReference = BibleReference(bookNumber, startChapterNumber, startVerseNumber)
                // An end chapter of -1 or 0 leaves the end reference null.
                val endBibleReference = if (endChapterNumber > 0) {
                    BibleReference(bookNumber, endChapterNumber, endVerseNumber)
                } else {
                    null
                }
                // The module in effect at emission time is copied into the result.
                val bibleModuleAbbreviation = currentBibleModuleAbbreviation
                addRecognizedReferenceInIncreasingOrder(
                    RecognizedReference(
                        startCharacterIndexInclusive,
                        endCharacterIndexExclusive,
                        startBibleReference,
                        endBibleReference,
                        bibleModuleAbbreviation
                    )
                )
                lastConsumedWordIndex = endWordIndexInclusive
            }
        }
    }

    /**
     * Length of the part of the word that belongs in the range: the whole word for a one-word
     * reference, otherwise up to and including the last ASCII digit, or the whole word if it has
     * no digit. Example: "18b" gives 2.
     */
    private fun WordAndSeparator.rangeWordEffectiveLength(singleWordReference: Boolean): Int {
        if (singleWordReference) {
            return word.length
        }
        for (charIndex in word.length - 1 downTo 0) {
            if (word[charIndex].isAsciiDigit()) {
                return charIndex + 1
            }
        }
        return word.length
    }

    /**
     * URLs carry no BibleReference; the range is the word alone, starting at the offset stored on
     * its pair.
     */
    private fun addRecognizedExternalReference(startAndEndWordIndex: Int) {
        val current = wordAndSeparator(startAndEndWordIndex)
        addRecognizedReferenceInIncreasingOrder(
            RecognizedReference(
                current.startCharacterIndex,
                current.startCharacterIndex + current.word.length,
                null,
                null,
                externalUrl = current.word
            )
        )
        lastConsumedWordIndex = startAndEndWordIndex
    }

    /**
     * Inserts before the first result that starts later, so results with equal starts keep their
     * emission order. This is needed because a URL inside a reference list is emitted before the
     * reference that precedes it.
     */
    private fun addRecognizedReferenceInIncreasingOrder(recognizedReference: RecognizedReference) {
        val insertionIndex = recognizedReferences.indexOfFirst { previousRecognizedRef ->
            previousRecognizedRef.startCharacterIndexInclusive > recognizedReference.startCharacterIndexInclusive
        }
        if (insertionIndex >= 0) {
            recognizedReferences.add(insertionIndex, recognizedReference)
        } else {
            recognizedReferences.add(recognizedReference)
        }
    }

    /**
     * A URL word runs to the first space, tab or line feed, so trailing punctuation such as ")" or
     * "." stays in it. The separator is the whitespace run after it, and with no whitespace left
     * the URL takes the rest of the text.
     */
    private fun nextExternalReferenceWord(text: String, textIndex: Int): WordAndSeparator {
        val firstWordSpaceIndex: Int = (textIndex until text.length).firstNotNullOfOrNull { charIndex ->
            if (text[charIndex].isSpace()) charIndex else null
        } ?: -1
        if (firstWordSpaceIndex < 0) {
            return WordAndSeparator(word = text.substring(textIndex), separator = "")
        }
        var lastSeparatorSpaceIndex = firstWordSpaceIndex
        while (lastSeparatorSpaceIndex < text.length && text[lastSeparatorSpaceIndex].isSpace()) {
            lastSeparatorSpaceIndex++
        }
        return WordAndSeparator(
            word = text.substring(textIndex, firstWordSpaceIndex),
            separator = text.substring(firstWordSpaceIndex, lastSeparatorSpaceIndex)
        )
    }

    /**
     * Collects non-delimiter characters into the word until a delimiter appears, then delimiters
     * into the separator until the next non-delimiter. A position that starts with delimiters
     * gives an empty word, so "(John" first gives ("", "("). Digits and letters are both word
     * characters, so "1Cor" is one word.
     */
    private fun nextWordAndSeparator(text: String, textIndex: Int): WordAndSeparator {
        val wordBuilder = StringBuilder()
        val separatorBuilder = StringBuilder()
        var wasWordSeparatorChar = false
        for (index in textIndex until text.length) {
            val charAt = text[index]
            val wordSeparatorChar = charAt.isSpace() || charAt in allSeparatorChars
            if (wordSeparatorChar) {
                wasWordSeparatorChar = true
                separatorBuilder.append(charAt)
            } else {
                if (wasWordSeparatorChar) {
                    break
                } else {
                    wasWordSeparatorChar = false
                    wordBuilder.append(charAt)
                }
            }
        }
        return WordAndSeparator(word = wordBuilder.toString(), separator = separatorBuilder.toString())
    }

    /**
     * One token: a word and the delimiters after it. It is an inner class because its start offset
     * comes from the last pair already in wordsAndSeparators, so pairs must be created in text
     * order, each one just before it is added, and the list must be reset before tokenizing.
     */
    private inner class WordAndSeparator(
        val word: String,
        val separator: String
    ) {
        val startCharacterIndex: Int

        init {
            startCharacterIndex = if (wordsAndSeparators.isEmpty()) {
                0
            } else {
                wordsAndSeparators.last().let { lastWordAndSeparator ->
                    lastWordAndSeparator.startCharacterIndex + lastWordAndSeparator.combinedLength()
                }
            }
        }

        /**
         * Form used when joining words into abbreviation candidates, so "1  Cor" matches "1 Cor".
         */
        fun combinedWithSingleSpace(): String =
            word + separator.singleSpace()

        /**
         * False only for the pair produced at the end of the text.
         */
        fun isNotEmpty(): Boolean =
            word.isNotEmpty() || separator.isNotEmpty()

        fun combinedLength(): Int =
            word.length + separator.length

        fun separatorStartsWithSpace(): Boolean =
            separator.firstOrNull()?.isRegularSpace() ?: false

        fun separatorStartsWithOneOf(startChars: CharArray): Boolean =
            separator.firstOrNull()?.let { firstSeparatorChar ->
                startChars.any { it == firstSeparatorChar }
            } ?: false

        fun startsWithUnsignedInteger(): Boolean =
            unsignedIntegerValueEndIndex() > 0

        /**
         * Values above 32767 become 0, as does a word with no leading digits or one too long for
         * Int, since toIntOrNull then returns null.
         */
        fun asUnsignedInteger(): Int =
            word.substring(0, unsignedIntegerValueEndIndex()).toIntOrNull()?.let { number ->
                if (number in 0..32767) number else 0
            } ?: 0

        /**
         * Only a line feed counts. A carriage return is not a delimiter, so before a line feed it
         * stays at the end of the preceding word.
         */
        fun isWithLineBreak(): Boolean =
            separator.contains("\n")

        /**
         * Count of leading ASCII digits, which is 0 when the word starts with anything else.
         */
        private fun unsignedIntegerValueEndIndex(): Int {
            var index = 0
            while (index < word.length && word[index].isAsciiDigit()) {
                index++
            }
            return index
        }
    }

    private data class BookNumberCacheKey(
        val defaultLanguage: String,
        val currentBibleModuleAbbreviation: String?,
        val bookAbbreviationCandidate: String
    )

    /**
     * startingWordIndex is the first word of a possibly multi-word abbreviation, which is where
     * the reference starts.
     */
    private data class BookInfo(
        val bookNumber: Int,
        val startingWordIndex: Int
    )

    /**
     * Word span of a recognized module abbreviation; startCharacterIndexShift is 0 or negative and
     * moves the reference start back onto an opening parenthesis in the preceding separator.
     */
    private data class ModuleAbbreviationInfo(
        val moduleAbbreviation: String,
        val startWordIndexInclusive: Int,
        val endWordIndexInclusive: Int,
        val startCharacterIndexShift: Int
    )

    /**
     * Three punctuation conventions for chapter-verse, verse-verse and chapter-chapter separators;
     * all of them use ';' between chapters and any dash for ranges.
     */
    private enum class SeparationCharacterSet(
        private val chapterVerseSeparator: Char,
        private val verseVerseSeparator: Char,
        private val chapterChapterSeparator: Char
    ) {
        /**
         * The same list is read as "3:16,18;4" under SET1, "3,16.18;4" under SET2 and "3.16,18;4"
         * under SET3.
         */
        SET1(chapterVerseSeparator = ':', verseVerseSeparator = ',', chapterChapterSeparator = ';'),
        SET2(chapterVerseSeparator = ',', verseVerseSeparator = '.', chapterChapterSeparator = ';'),
        SET3(chapterVerseSeparator = '.', verseVerseSeparator = ',', chapterChapterSeparator = ';');

        companion object {
            val ABBREVIATION_END_CHARS = charArrayOf('.')
            private val DASH_CHARS = charArrayOf('-', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015')
            private val OPENING_BRACES = charArrayOf('(', '[', '{', '\u27e6', '\uff08', '\u2e00', '\u2e02', '\u2e04')
            private val CLOSING_BRACES = charArrayOf(')', ']', '}', '\uff09', '\u2e01', '\u2e03', '\u2e05')
            /**
             * Characters that carry meaning in a separator: every set's three separators, the
             * dashes and '.'. Spaces and brackets are left out, so they never change how a
             * separator is classified.
             */
            private val meaningfulSeparationCharacters: Set<Char> =
                SeparationCharacterSet.entries.flatMap { setVariant ->
                    listOf(setVariant.chapterVerseSeparator, setVariant.verseVerseSeparator, setVariant.chapterChapterSeparator)
                }.toSet() + DASH_CHARS.toSet() + ABBREVIATION_END_CHARS.toSet()
            /**
             * Tokenizer delimiters: the meaningful characters plus space and the brackets; tab and
             * line feed are handled separately by isSpace.
             */
            val allSeparationCharacters = (
                    meaningfulSeparationCharacters +
                            setOf(' ') +
                            OPENING_BRACES.toSet() +
                            CLOSING_BRACES.toSet()
                    ).toCharArray()

            /**
             * Picks the set whose chapter-verse separator is the only meaningful character of the
             * given separator; ':', an empty separator and anything else give SET1.
             */
            fun defineByFirstFoundSeparator(separator: String): SeparationCharacterSet =
                when {
                    SET2.onlyMeaningfulCharacterIs(separator, SET2.chapterVerseSeparator) -> SET2
                    SET3.onlyMeaningfulCharacterIs(separator, SET3.chapterVerseSeparator) -> SET3
                    else -> SET1
                }
        }

        fun isChapterVerseSeparator(lexeme: String): Boolean =
            onlyMeaningfulCharacterIs(lexeme, chapterVerseSeparator)

        fun isVerseVerseSeparator(lexeme: String): Boolean =
            onlyMeaningfulCharacterIs(lexeme, verseVerseSeparator)

        fun isChapterChapterSeparator(lexeme: String): Boolean =
            onlyMeaningfulCharacterIs(lexeme, chapterChapterSeparator)

        /**
         * A hyphen or any of the dash characters, when it is the only meaningful character, marks
         * a range.
         */
        fun isRangeBeginningEndSeparator(lexeme: String): Boolean =
            DASH_CHARS.any { dash ->
                onlyMeaningfulCharacterIs(lexeme, dash)
            }

        /**
         * True when the lexeme has exactly one meaningful character and that character is the
         * requested one. Examples: " : " passes for ':' and ") ;" passes for ';', while ":-" fails
         * for both, and an empty or all-space lexeme fails.
         */
        private fun onlyMeaningfulCharacterIs(lexeme: String, meaningfulCharacter: Char): Boolean {
            var foundSpecifiedCharacter = false
            var foundMeaningfulCharacter = false
            for (contextChar in lexeme) {
                if (contextChar in meaningfulSeparationCharacters) {
                    if (foundMeaningfulCharacter) {
                        return false
                    } else {
                        foundMeaningfulCharacter = true
                        if (meaningfulCharacter == contextChar) {
                            foundSpecifiedCharacter = true
                        }
                    }
                }
            }
            return foundSpecifiedCharacter
        }
    }

    /**
     * Upper bounds on how many words are joined into one candidate, which also limits the lookups
     * made per word.
     */
    private companion object {
        const val MAX_NUM_WORDS_IN_MODULE_ABBREVIATION = 5
        const val MAX_NUM_WORDS_IN_BOOK_ABBREVIATION = 5
    }
}
