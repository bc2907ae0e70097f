package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface

private val WindowControlButtonConfigRowMinHeight = UiDimensions.dropdownMenuItemCompactMinHeight

// Configuration row for one window control button: drag handle, toggle switch, icon,
// title, and optional detail content below.
@Composable
internal fun WindowControlButtonConfigurationRow(
    button: WindowControlButtonDescriptor,
    selected: Boolean,
    dragContentDescription: StringResource,
    reorder: WindowControlButtonRowReorder?,
    onSelectedChanged: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
    detailContent: @Composable () -> Unit = {}
) {
    // Stays 0 until the row is measured, and always 0 when reorder is null, since only the reorder
    // modifier records the size.
    val rowHeightPx = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val dragHandleSize = WindowControlButtonConfigRowMinHeight.scaledByInterface()
    // The fallback uses the unscaled minimum height, while the handle uses the interface-scaled
    // size.
    val fallbackRowHeightPx = with(density) { WindowControlButtonConfigRowMinHeight.toPx() }
    // Without reorder the row gets a plain Modifier: no size tracking and no drag visual.
    val rowModifier = reorder?.let {
        Modifier
            .fillMaxWidth()
            .onSizeChanged { size -> rowHeightPx.floatValue = size.height.toFloat() }
            .verticalReorderItemVisual(
                listState = it.listState,
                key = it.key,
                currentIndex = it.index,
                reorderKey = "window_control_buttons"
            )
    } ?: Modifier
    // The drag gesture goes only on the handle, so taps elsewhere in the row still toggle the
    // switch. Its reorderKey must equal the one given to verticalReorderItemVisual, or the dragged
    // row would not be drawn as moving.
    val rowGesture = reorder?.let {
        Modifier.verticalReorderDragGesture(
            listState = it.listState,
            key = it.key,
            currentIndex = it.index,
            itemCount = it.itemCount,
            reorderKey = "window_control_buttons",
            // Measured row height, or the minimum row height until the row has been measured
            rowHeightPx = { rowHeightPx.floatValue.takeIf { height -> height > 0f } ?: fallbackRowHeightPx },
            scrollState = it.scrollState,
            onMove = onMove
        )
    } ?: Modifier

    Column(
        modifier = rowModifier
            .heightIn(min = WindowControlButtonConfigRowMinHeight)
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DragHandle(
                contentDescription = stringResource(dragContentDescription),
                modifier = rowGesture,
                size = dragHandleSize
            )
            // This inner row takes the toggle, so the icon, title and switch act as one
            // Role.Switch control. That is why the icon and switch carry no content description of
            // their own.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = WindowControlButtonConfigRowMinHeight)
                    .toggleable(value = selected, role = Role.Switch, onValueChange = onSelectedChanged),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                verticalAlignment = Alignment.CenterVertically
            ) {
                WindowControlButtonIcon(
                    button = button,
                    contentDescription = null,
                    modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                    tint = interfaceStyleColors().foreground
                )
                Text(
                    text = stringResource(button.title),
                    modifier = Modifier.weight(1f),
                    color = interfaceStyleColors().foreground,
                    style = MaterialTheme.typography.bodyLarge
                )
                SettingsSwitch(checked = selected, contentDescription = null)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.Top
        ) {
            // The two spacers equal the handle and icon widths. With the same spaceMd gaps as the
            // row above, the detail content starts exactly under the title.
            Spacer(Modifier.width(dragHandleSize))
            Spacer(Modifier.width(UiDimensions.smallIconSize.scaledByInterface()))
            Box(modifier = Modifier.weight(1f)) {
                detailContent()
            }
        }
    }
}
