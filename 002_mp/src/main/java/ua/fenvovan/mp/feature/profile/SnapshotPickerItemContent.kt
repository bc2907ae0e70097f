/*
 * Renders one row of a snapshot picker in a lazy list, and Compose calls it with each item index.
 * An instance holds the entry list, the path of the current selection, the colors and a selection
 * callback. The row picks its entry, compares paths to decide whether it is selected, and sends
 * clicks back through the callback.
 */
package ua.fenvovan.mp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.domain.profile.persistence.ProfileSnapshotEntry

/**
 * Radio-style row of the snapshot picker dialog; the selected snapshot gets the selection background.
 */
internal class SnapshotPickerItemContent(
    private val items: List<ProfileSnapshotEntry>,
    private val selectedPath: String,
    private val colors: InterfaceStyleColors,
    private val onSelect: (ProfileSnapshotEntry) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The receiver of the implemented function type arrives as scope and is unused; only index
     * shapes the row.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the list lookup throws.
        val entry = items[index]
        // Selection goes by path equality, so entries sharing a path would all show as selected.
        val selected = entry.path == selectedPath
        val titleText = entry.fileName
        // selectable comes before padding, so the padded area also takes clicks; long names are
        // cut to one line with an ellipsis.
        Text(
            text = titleText,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(if (selected) Modifier.background(colors.selectionBackground) else Modifier)
                    .selectable(
                        selected = selected,
                        onClick = { onSelect(entry) },
                        role = Role.RadioButton,
                    ).padding(dialogListItemPadding()),
            color = colors.foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
