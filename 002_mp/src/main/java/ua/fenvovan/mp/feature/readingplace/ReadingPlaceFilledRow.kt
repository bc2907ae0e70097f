/*
 * Draws one list row for a ReadingPlace. The two selection flags set the text colors and the
 * background, and a click handler is attached only when onClick is given. The row then holds the
 * icon, a text column that takes the remaining width, and optional trailing content. The name and
 * the reference label are highlighted against the same searchQuery, but the date label is shown as
 * plain text. The second line appears only when at least one of its labels is non-blank.
 */
package ua.fenvovan.mp.feature.readingplace

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_places_module_missing

/**
 * Filled Reading Place row: the place's color icon on the left, the name on the first line,
 * and on the second line the reference of the place with the update date on the right.
 * Selection colors are used for the text when the row is selected for apply, and the
 * selection background when the row is marked in action mode.
 */
@Composable
fun ReadingPlaceFilledRow(
    place: ReadingPlace,
    referenceLabel: String,
    moduleMissing: Boolean,
    selectedForApply: Boolean = false,
    selectedInActionMode: Boolean = false,
    searchQuery: String = "",
    updatedAtLabel: String = "",
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    nameTextStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // selectedForApply changes only the text colors, while selectedInActionMode changes only the
    // background, so the two flags are independent and can both be true.
    val primaryTextColor = if (selectedForApply) colors.selectionForeground else colors.foreground
    val secondaryTextColor =
        if (selectedForApply) colors.selectionForeground.copy(alpha = 0.82f) else colors.ancillaryText
    // The background is set before the click handling and padding, so it fills the padded area,
    // and the clickable area includes the padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (selectedInActionMode) Modifier.background(colors.selectionBackground) else Modifier,
            )
            .then(
                if (onClick != null) {
                    // When onLongClick is null, a long press does nothing. When onClick is null,
                    // no clickable modifier is added, so an onLongClick passed alone is never
                    // used.
                    Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)
                } else {
                    Modifier
                },
            )
            .padding(dialogListItemPadding()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReadingPlaceIcon(place.colorIndex)
        // weight(1f) gives the column the width left after the icon and the trailing content, so
        // long text is cut off with an ellipsis instead of pushing the trailing content out.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = UiDimensions.spaceMd),
        ) {
            Text(
                text = place.name.withHighlightedSearchMatches(searchQuery),
                style = nameTextStyle,
                color = primaryTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // If both labels are blank, the row shows only the name line.
            if (referenceLabel.isNotBlank() || updatedAtLabel.isNotBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (referenceLabel.isNotBlank()) {
                        // For example, "John 3:16" with moduleMissing becomes "John 3:16 · "
                        // followed by the module-missing string resource, and the highlighting
                        // then runs over that combined text.
                        val displayLabel = if (moduleMissing) {
                            "$referenceLabel \u00b7 ${stringResource(Res.string.reading_places_module_missing)}"
                        } else {
                            referenceLabel
                        }
                        Text(
                            text = displayLabel.withHighlightedSearchMatches(searchQuery),
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        // The weighted Spacer takes the place of the missing reference, so the
                        // date label stays at the right edge.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    if (updatedAtLabel.isNotBlank()) {
                        // The date is not weighted, so it keeps its natural width and the
                        // reference label is the one that gets truncated.
                        Text(
                            text = updatedAtLabel,
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // The trailing content comes after the weighted column, so it is measured at its own width
        // at the end of the row.
        trailing?.invoke()
    }
}
