/*
 * Renders a clickable row with the chosen book set's title and, beneath it, a short abbreviation
 * summary of the books that set covers. The book numbers come from BookSetResolver, falling back
 * to every number in `books`. Abbreviations are looked up from `books`, so only the numbers it
 * holds are summarized. A tap opens the selector and a long press opens individual books, both
 * only while enabled.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_set_chip_cd

@Composable
fun BookSetSelectionChip(
    selection: BookSetSelection,
    customBookSets: List<CustomBookSet>,
    currentBookNumber: Int?,
    books: List<BookSetBookInfo>,
    onOpenSelector: () -> Unit,
    onOpenIndividualBooks: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val title = bookSetSelectionTitle(selection, customBookSets)
    // The keys cover every input this block reads, so the set is recomputed only when one of them
    // changes. If the resolver returns null, all numbers in `books` are used; when `books` is also
    // empty the result stays null and the summary below becomes an empty string.
    val summaryBooks = remember(selection, customBookSets, currentBookNumber, books) {
        BookSetResolver.resolveBookNumbersOrUnfiltered(selection, customBookSets, currentBookNumber)
            ?: books.map { it.bookNumber }.toSet().ifEmpty { null }
    }
    // associate keeps the last pair for a key, so if two entries share a book number the later
    // abbreviation is used.
    val abbreviationByNumber = remember(books) {
        books.associate { it.bookNumber to it.abbreviation }
    }
    val summary = remember(summaryBooks, abbreviationByNumber) {
        summaryBooks?.let {
            // Abbreviations are looked up by book number. Only the books that `books` holds are
            // summarized, so a set reaching past them reads "Gen, Ps", not "Gen–Gen".
            BookSetResolver.abbreviationSummary(it.filter(abbreviationByNumber::containsKey), abbreviationByNumber::get)
        }.orEmpty()
    }
    val colors = interfaceStyleColors()

    // The clip comes before combinedClickable so the press ripple stays inside the rounded
    // corners. The padding comes after it, so the padded area also takes clicks.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .combinedClickable(
                enabled = enabled,
                onClick = onOpenSelector,
                onLongClick = onOpenIndividualBooks,
            )
            .padding(horizontal = UiDimensions.spaceLg, vertical = UiDimensions.spaceMd),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = FenvoVanIcons.bible,
            contentDescription = stringResource(Res.string.book_set_chip_cd),
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = if (enabled) colors.foreground else colors.ancillaryText,
        )

        Column(
            modifier = Modifier.weight(1f),
        ) {
            // When disabled, the title uses the ancillary text color, like the icon's tint, and a
            // long title is cut to one line with an ellipsis.
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (enabled) colors.foreground else colors.ancillaryText, fontWeight = FontWeight.SemiBold)
            // The preset is read from normalized(), not from the raw selection, so this check goes
            // by the normalized form.
            if (summary.isNotBlank() && selection.normalized().preset != BookSetPreset.ENTIRE_BIBLE) {
                Text(summary, color = colors.ancillaryText)
            }
        }
    }
}
