/*
 * Draws one row of a ranked word-usage list. The row shows an include checkbox, the count and
 * percentage, a proportional bar, and the underlined word label. The class itself is the
 * composable item lambda, so a lazy list can call it with each row index. It looks up the item,
 * lays out the four parts left to right and sends checkbox and label interactions to onEvent as
 * WordUsageEvent callbacks. Excluded items keep their row but are drawn in the ancillary colour.
 * At most one row at a time can show the topic-candidate dropdown.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.SettingsCheckbox
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRankedItem

private class WordUsageItemsListContent(
    private val items: List<WordUsageRankedItem>,
    private val onEvent: (WordUsageEvent) -> Unit,
    private val numbersWidth: Dp,
    private val wordWidth: Dp,
    private val colors: InterfaceStyleColors,
    private val countStyle: TextStyle,
    private val percentageStyle: TextStyle,
    private val maxPercentage: Double,
    private val listWidth: Dp,
    private val itemLabel: (WordUsageRankedItem) -> String,
    private val topicCandidates: WordUsageTopicCandidates?,
    private val hostSize: Long,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = UiDimensions.spaceDense),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box is checked when the word is included, so it shows the inverse of excluded.
            // The callback object is remembered with onEvent and item as keys, so a new one is
            // made only when either of them changes.
            SettingsCheckbox(
                checked = !item.excluded,
                onCheckedChange = remember(onEvent, item) { WordUsageItemCheckedChange(onEvent, item) },
            )
            // The column has the fixed numbersWidth and aligns to the end, so counts and
            // percentages line up on their right edges from row to row.
            Column(
                modifier = Modifier.width(numbersWidth),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top,
            ) {
                // Only the count dims for excluded items, and maxLines = 1 keeps it on a single
                // line inside the fixed width.
                Text(
                    text = item.count.toString(),
                    style = countStyle,
                    color = if (item.excluded) colors.ancillaryText else colors.foreground,
                    maxLines = 1,
                )
                Text(
                    text = item.percentageText,
                    style = percentageStyle,
                    color = colors.ancillaryText,
                    maxLines = 1,
                )
            }
            // weight(1f) gives the bar whatever width is left after the checkbox, number and word
            // columns. NumbersBarGap separates the bar from the numbers.
            BoxWithConstraints(modifier = Modifier.weight(1f).padding(start = NumbersBarGap)) {
                WordUsageBarContent(maxPercentage, item, listWidth)
            }
            // Word, plus the topic-candidate dropdown under it once topic search
            // has finished for this word.
            Box(
                modifier = Modifier.width(wordWidth),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The inner box wraps the label, so the dropdown is laid out within the label's
                // bounds rather than across the whole wordWidth column.
                Box(contentAlignment = Alignment.TopStart) {
                    Text(
                        text = itemLabel(item),
                        modifier = Modifier
                            .padding(start = WordMargin)
                            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                            .clickable(onClick = remember(onEvent, item) {
                                WordUsageItemClick(onEvent, item)
                            }),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (item.excluded) FontWeight.Normal else FontWeight.Bold,
                        color = if (item.excluded) colors.ancillaryText else colors.hyperlink,
                        textDecoration = TextDecoration.Underline,
                        textAlign = TextAlign.End,
                    )
                    // All three checks must pass: candidates exist, they belong to this row's key,
                    // and loading has finished. For example, while candidates for key K are still
                    // loading, no row shows a dropdown. Once loading is false, only the row whose
                    // key equals K shows it.
                    if (topicCandidates != null && topicCandidates.itemKey == item.key && !topicCandidates.loading) {
                        TopicCandidatesDropdown(hostSize, topicCandidates, onEvent)
                    }
                }
            }
        }
    }
}
