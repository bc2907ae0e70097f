package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * Dialog body of sections, each under a header row that collapses or expands it. [collapsed]
 * holds the collapsed sections; a toggle reports the new set through [onCollapsedChange].
 */
@Composable
fun <T> CollapsibleDialogSectionList(
    collapsed: Set<T>,
    onCollapsedChange: (Set<T>) -> Unit,
    sections: List<T>,
    sectionKey: (T) -> Any,
    sectionTitle: @Composable (T) -> String,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        sections.forEach { section ->
            // Keyed so each section keeps its own state when the list changes.
            key(sectionKey(section)) {
                val expanded = section !in collapsed
                CollapsibleGroupHeaderRow(
                    title = sectionTitle(section),
                    expanded = expanded,
                    onToggle = {
                        onCollapsedChange(if (expanded) collapsed + section else collapsed - section)
                    },
                )
                if (expanded) {
                    Column(modifier = Modifier.padding(start = UiDimensions.collapsibleSectionIconSize)) {
                        content(section)
                    }
                }
            }
        }
    }
}
