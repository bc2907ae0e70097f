package ua.fenvovan.mp.feature.bible.position

import org.jetbrains.compose.resources.StringResource

import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_ambiguous_book
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_chapter
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_empty
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_no_book
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_range
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_invalid_verse

/** User-facing message for each fast-entry failure. */
internal val PositionEntryError.messageResource: StringResource
    get() = when (this) {
        // This `when` is exhaustive over the enum and used as a value. Adding a PositionEntryError
        // entry therefore fails to compile until it gets its own message resource here. Each
        // failure maps to exactly one string, so two errors never share text unless their
        // resources do.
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
