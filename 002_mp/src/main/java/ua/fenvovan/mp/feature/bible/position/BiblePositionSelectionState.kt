/*
 * Maps each fast-entry error to its user-facing string, defines the pattern that splits a typed
 * reference into book, chapter and verse, and holds the immutable state of the Bible-position
 * selection screen. In ReferenceEntryPattern the book group is lazy and the whole match is
 * anchored, so the book takes the shortest prefix that still lets the trailing numbers parse: "2
 * kings 5:3" gives book "2 kings", chapter "5" and verse "3", while "john" alone gives only a
 * book. The verse group sits inside the optional chapter group, so a verse never matches without a
 * chapter.
 */
package ua.fenvovan.mp.feature.bible.position

import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_ambiguous_book
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_chapter
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_empty
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_no_book
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_range
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_verse
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

/** User-facing message for each fast-entry failure. */
internal val PositionEntryError.messageResource: StringResource
    get() = when (this) {
        // The when has no else branch, so a new error value fails to compile until it gets a
        // message here; EMPTY is also the default entryResolution of a fresh state.
        PositionEntryError.EMPTY -> Res.string.bible_position_selection_invalid_empty
        PositionEntryError.NO_BOOK -> Res.string.bible_position_selection_invalid_no_book
        PositionEntryError.AMBIGUOUS_BOOK -> Res.string.bible_position_selection_invalid_ambiguous_book
        PositionEntryError.CHAPTER -> Res.string.bible_position_selection_invalid_chapter
        PositionEntryError.VERSE -> Res.string.bible_position_selection_invalid_verse
        PositionEntryError.RANGE -> Res.string.bible_position_selection_invalid_range
    }

// Book token, optional chapter (separated by whitespace or a '.'), then an optional verse
// separated by whitespace or a ':'/'.' (e.g. "rev 4.11", "rev 4:11", "rev 4 11").
internal val ReferenceEntryPattern = Regex("""^(.+?)(?:[\s.]+([0-9]+)(?:(?:\s*[:.]\s*|\s+)([0-9]+))?)?$""")

/**
 * Every field has a default, so a no-argument instance is a valid starting state: books loading,
 * browse step on BOOKS, no chapter or verse chosen, and an entry resolution of Invalid(EMPTY)
 * while currentEntryResolution is Pending. Flags such as isBookSelection, entryGoEnabled and
 * digitInputEnabled are stored values, not computed from other fields, so each copy must set them
 * to agree with the rest.
 */
data class BiblePositionSelectionState(
    val moduleAbbreviation: String = "",
    val moduleLanguage: String = "",
    val selectionMode: BiblePositionSelectionMode = BiblePositionSelectionMode.BROWSE,
    val entryPopup: Boolean = false,
    val books: List<BiblePositionBookDescriptor> = emptyList(),
    val booksLoading: Boolean = true,
    val bookQuery: String = "",
    val browseStep: BrowseStep = BrowseStep.BOOKS,
    val selectedBookNumber: Int = 0,
    val selectedChapterNumber: Int? = null,
    val selectedVerseNumber: Int? = null,
    val invalidVerse: Boolean = false,
    val chapterNumbers: List<Int> = emptyList(),
    val chaptersLoading: Boolean = false,
    val verseNumbers: List<Int> = emptyList(),
    val versesLoading: Boolean = false,
    val verseMaximumsByChapter: Map<Int, Int> = emptyMap(),
    val entryText: String = "",
    val entryEditedByUser: Boolean = false,
    val entryLocalized: Boolean = false,
    val entryResolutionText: String = "",
    val entryResolution: PositionEntryResolution = PositionEntryResolution.Invalid(
        PositionEntryError.EMPTY,
    ),
    val keypadChapterDigits: String = "",
    val keypadVerseDigits: String = "",
    val keypadPhase: KeypadNumberPart = KeypadNumberPart.CHAPTER,
    val keypadEntryReplacesValue: Boolean = true,
    val keypadDigitBusy: Boolean = false,
    val keypadVerseNumbersByChapter: Map<Int, List<Int>> = emptyMap(),
    val keypadReference: BibleReference? = null,
    val selectedBook: BiblePositionBookDescriptor? = null,
    val browseReference: BibleReference? = null,
    val entryReference: BibleReference? = null,
    val selectedReference: BibleReference? = null,
    val headerApplyEnabled: Boolean = true,
    val entryGoEnabled: Boolean = false,
    val currentEntryResolution: PositionEntryResolution = PositionEntryResolution.Pending,
    val isKeypadBookSelection: Boolean = false,
    val isPickBookSelection: Boolean = true,
    val isBookSelection: Boolean = true,
    val pickSubMode: BiblePositionSelectionMode = BiblePositionSelectionMode.BROWSE,
    val maxChapterNumber: Int? = null,
    val maxVerseNumber: Int? = null,
    val digitInputEnabled: Boolean = false,
    val hasApocryphaBooks: Boolean = false,
    val canNavigateBack: Boolean = false,
)
