/*
 * Turns book-set choices into display text for the Compose UI. bookSetPresetLabel maps each preset
 * to its localized string resource and capitalizes the label of any preset flagged as a major
 * section. bookSetSelectionTitle first normalizes a selection. It then uses the name of the
 * matching custom set, or a generic label if no set matches, or else the label of the selection's
 * preset. Both functions read string resources, so they can only be called during composition.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_set_acts
import ua.fenvovan.mp.shared.generated.resources.book_set_current_book
import ua.fenvovan.mp.shared.generated.resources.book_set_entire_bible
import ua.fenvovan.mp.shared.generated.resources.book_set_epistles
import ua.fenvovan.mp.shared.generated.resources.book_set_epistles_by_paul
import ua.fenvovan.mp.shared.generated.resources.book_set_general_epistles
import ua.fenvovan.mp.shared.generated.resources.book_set_gospels
import ua.fenvovan.mp.shared.generated.resources.book_set_historical_books
import ua.fenvovan.mp.shared.generated.resources.book_set_individual_books
import ua.fenvovan.mp.shared.generated.resources.book_set_major_prophets
import ua.fenvovan.mp.shared.generated.resources.book_set_minor_prophets
import ua.fenvovan.mp.shared.generated.resources.book_set_new_testament
import ua.fenvovan.mp.shared.generated.resources.book_set_old_testament
import ua.fenvovan.mp.shared.generated.resources.book_set_pentateuch
import ua.fenvovan.mp.shared.generated.resources.book_set_poetic_books
import ua.fenvovan.mp.shared.generated.resources.book_set_prophets
import ua.fenvovan.mp.shared.generated.resources.book_set_revelation
import ua.fenvovan.mp.shared.generated.resources.button_more

/**
 * The when is exhaustive over the enum with no else branch, so each new preset needs a branch
 * here. Capitalization happens after the resource lookup: a preset whose isMajorSection is true
 * shows its translated text entirely in upper case, and the rest show it unchanged.
 */
@Composable
internal fun bookSetPresetLabel(preset: BookSetPreset): String =
    when (preset) {
        BookSetPreset.INDIVIDUAL -> stringResource(Res.string.book_set_individual_books)
        BookSetPreset.CURRENT_BOOK -> stringResource(Res.string.book_set_current_book)
        BookSetPreset.ENTIRE_BIBLE -> stringResource(Res.string.book_set_entire_bible)
        BookSetPreset.OLD_TESTAMENT -> stringResource(Res.string.book_set_old_testament)
        BookSetPreset.NEW_TESTAMENT -> stringResource(Res.string.book_set_new_testament)
        BookSetPreset.PENTATEUCH -> stringResource(Res.string.book_set_pentateuch)
        BookSetPreset.HISTORICAL_BOOKS -> stringResource(Res.string.book_set_historical_books)
        BookSetPreset.POETIC_BOOKS -> stringResource(Res.string.book_set_poetic_books)
        BookSetPreset.PROPHETS -> stringResource(Res.string.book_set_prophets)
        BookSetPreset.MAJOR_PROPHETS -> stringResource(Res.string.book_set_major_prophets)
        BookSetPreset.MINOR_PROPHETS -> stringResource(Res.string.book_set_minor_prophets)
        BookSetPreset.GOSPELS -> stringResource(Res.string.book_set_gospels)
        BookSetPreset.ACTS -> stringResource(Res.string.book_set_acts)
        BookSetPreset.EPISTLES -> stringResource(Res.string.book_set_epistles)
        BookSetPreset.EPISTLES_BY_PAUL -> stringResource(Res.string.book_set_epistles_by_paul)
        BookSetPreset.GENERAL_EPISTLES -> stringResource(Res.string.book_set_general_epistles)
        BookSetPreset.REVELATION -> stringResource(Res.string.book_set_revelation)
    }.let { label ->
        if (preset.isMajorSection) label.uppercase() else label
    }

@Composable
internal fun bookSetSelectionTitle(
    selection: BookSetSelection,
    customBookSets: List<CustomBookSet>,
): String {
    // Everything below reads the normalized copy, so the title reflects the selection's normalized
    // form and not its raw fields.
    val normalized = selection.normalized()
    val customId = normalized.customSetId
    // Only a non-blank custom id takes the custom path. Null and blank ids both fall through to
    // the preset label.
    if (!customId.isNullOrBlank()) {
        // If no set in customBookSets has this id, including when the list is empty, the generic
        // "more" text is shown. The code does not fall back to a preset label in that case.
        return customBookSets.firstOrNull { it.id == customId }?.name
            ?: stringResource(Res.string.button_more)
    }
    // A selection with neither a usable custom id nor a preset is titled with the entire-Bible
    // label.
    return bookSetPresetLabel(normalized.preset ?: BookSetPreset.ENTIRE_BIBLE)
}
