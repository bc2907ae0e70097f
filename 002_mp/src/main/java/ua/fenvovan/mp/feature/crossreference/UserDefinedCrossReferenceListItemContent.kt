/*
 * Draws one row of the cross-reference list from the item at a given index, as source label, arrow
 * string and target label on a shared baseline. A row is highlighted when its index equals
 * state.selectedItemIndex, which swaps the background and text colors and sets the weight to
 * SemiBold. Tapping the row sends a SelectListItem event through onEvent, wrapped in a remembered
 * UserDefinedCrossReferencesSelectItemAction.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions

internal class UserDefinedCrossReferenceListItemContent(
    private val items: List<UserDefinedCrossReferenceListItem>,
    private val state: UserDefinedCrossReferencesState,
    private val colors: InterfaceStyleColors,
    private val onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    private val listArrow: String,
) {
    /**
     * Called once per index from a lazy list item scope; items[index] throws when the index is
     * outside the list, so the caller's index range must match items.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val isSelected = index == state.selectedItemIndex
        val itemColor = if (isSelected) colors.selectionForeground else colors.foreground
        val itemWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
        // The height is fixed at the minimum touch target size, and clickable comes before
        // padding, so the padded edges also take taps; remember keyed on onEvent and index keeps
        // the same click handler across recompositions until either changes.
        val itemModifier = Modifier
            .fillMaxWidth()
            .height(UiDimensions.minimumTouchTargetSize)
            .background(if (isSelected) colors.selectionBackground else colors.panelBackground)
            .clickable(onClick = remember(onEvent, index) { UserDefinedCrossReferencesSelectItemAction(onEvent, index) })
            .padding(horizontal = UiDimensions.spaceSm)

        Box(
            modifier = itemModifier,
            contentAlignment = Alignment.Center
        ) {
            // Both labels take weight 1f, so they split the width left after the arrow equally;
            // the source is end-aligned and the target start-aligned so both sit against the
            // arrow, and each cuts off with an ellipsis on one line.
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .alignByBaseline(),
                    text = item.sourceLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = itemWeight,
                    color = itemColor,
                )

                Text(
                    modifier = Modifier
                        .padding(horizontal = UiDimensions.spaceSm)
                        .alignByBaseline(),
                    text = listArrow,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = itemWeight,
                    color = itemColor,
                )

                Text(
                    modifier = Modifier
                        .weight(1f)
                        .alignByBaseline(),
                    text = item.targetLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Start,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = itemWeight,
                    color = itemColor,
                )
            }
        }
    }
}
