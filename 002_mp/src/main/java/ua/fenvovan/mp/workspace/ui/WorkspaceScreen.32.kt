package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_drag_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_main_remove_cd

// Content of one workspace menu row: the optional reorder drag handle, the icon, the title and
// details, the optional checkbox and remove button, and the follow-system and profile device
// settings menus anchored to the row.
@Composable
private fun WorkspaceMenuItemRowContent(
    minRowHeight: Dp,
    outerVerticalPadding: Dp,
    reorderState: VerticalReorderListState?,
    reorderMove: ((Int) -> Unit)?,
    reorderKey: String,
    reorderIndex: Int,
    reorderGroupId: String,
    backgroundColor: Color,
    rowClick: (() -> Unit)?,
    tipOnLongTouch: Boolean,
    rowLongClick: (() -> Unit)?,
    contentVerticalPadding: Dp,
    menuItemSpacing: Dp,
    openFollowSystemMenu: Boolean,
    onFollowSystemDarkModeChanged: (Boolean) -> Unit,
    followSystemDarkMode: Boolean,
    openProfileDeviceSettingsMenu: Boolean,
    onProfileDeviceSettingsAction: ((Int) -> Unit)?,
    details: String?,
    rowHeightPx: MutableFloatState,
    reorderItemCount: Int,
    fallbackRowHeightPx: Float,
    itemSpacingPx: Float,
    reorderListScrollState: LazyListState?,
    menuIcon: ImageVector,
    menuIconSize: Dp,
    foregroundColor: Color,
    onCheckedChange: ((Boolean) -> Unit)?,
    onRemove: (() -> Unit)?,
    item: WorkspaceMenuItemDefinition,
    arranging: Boolean,
    enabled: Boolean,
    checked: Boolean,
    followSystemMenuExpanded: MutableState<Boolean>,
    profileDeviceSettingsMenuExpanded: MutableState<Boolean>,
) {
    // Reordering applies only when both the state and the move callback are present. The same
    // check at the drag handle keeps the handle and the row visual in step.
    val reorderModifier = if (reorderState != null && reorderMove != null) {
        // The measured height excludes the outer padding, which is applied before this modifier.
        Modifier
            .onSizeChanged { rowHeightPx.floatValue = it.height.toFloat() }
            .verticalReorderItemVisual(reorderState, reorderKey, reorderIndex, reorderGroupId)
    } else {
        Modifier
    }
    // Without a row click, the row takes no clicks at all, even if a long click is given.
    val clickModifier = when {
        rowClick == null -> Modifier
        // Uses a plain click when no long press is needed.
        !tipOnLongTouch && rowLongClick == null -> Modifier.nonFocusableClickable(onClick = rowClick)
        else -> Modifier.nonFocusableCombinedClickable(
            // With a tip on long touch the long press itself does nothing here.
            onLongClick = if (tipOnLongTouch) {
                {}
            } else {
                rowLongClick
            },
            onClick = rowClick,
        )
    }
    // Modifier order matters. The outer padding sits outside the measured size, the clip, the
    // background and the click area, so neighbouring rows are separated by uncut gaps. The minimum
    // height includes that outer padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minRowHeight)
            .padding(PaddingValues(horizontal = UiDimensions.spaceSm, vertical = outerVerticalPadding))
            .then(reorderModifier)
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .background(backgroundColor)
            .then(clickModifier)
            .padding(PaddingValues(horizontal = UiDimensions.spaceLg, vertical = contentVerticalPadding)),
        horizontalArrangement = Arrangement.spacedBy(menuItemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (reorderState != null && reorderMove != null) {
            // Each drag step is the row height plus the spacing. For example, a 48 px row with 8
            // px spacing gives a 56 px step. Until the row has been measured, its height is 0, so
            // the fallback height is used instead.
            DragHandle(
                stringResource(Res.string.workspace_menu_drag_cd),
                Modifier.verticalReorderDragGesture(
                    reorderState,
                    reorderKey,
                    reorderIndex,
                    reorderItemCount,
                    reorderGroupId,
                    {
                        // Measured row height when known, otherwise the fallback, plus the spacing.
                        (rowHeightPx.floatValue.takeIf { it > 0f } ?: fallbackRowHeightPx) + itemSpacingPx
                    },
                    reorderListScrollState,
                    onMove = reorderMove,
                ),
                iconSize = WorkspaceDimensions.drawerMenuDragIconSize,
                touchSize = WorkspaceDimensions.drawerMenuDragIconSize.scaledByInterface(),
            )
        }
        // The icon carries no description because the title next to it names the row.
        Icon(
            menuIcon,
            contentDescription = null,
            modifier = Modifier.size(menuIconSize),
            tint = foregroundColor,
        )
        // Taking the remaining width keeps the checkbox and the remove button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(item.title),
                color = foregroundColor,
                style = MaterialTheme.typography.titleMedium,
            )
            // A blank details string counts as absent. Details are also hidden while arranging.
            if (!details.isNullOrBlank() && !arranging) {
                Text(
                    text = details,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (enabled) {
                        interfaceStyleColors().ancillaryText
                    } else {
                        interfaceStyleColors().ancillaryText.withDisabledAlpha()
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (onCheckedChange != null) {
            // Removing the minimum interactive size stops the checkbox from padding itself out and
            // making the row taller.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                Checkbox(checked = checked, onCheckedChange = onCheckedChange)
            }
        }
        if (onRemove != null) {
            SquareIconButton(
                onRemove,
                FenvoVanIcons.Close,
                stringResource(Res.string.workspace_menu_main_remove_cd),
                tint = interfaceStyleColors().ancillaryText,
            )
        }
    }
    // The menu is composed only when this flag is set. Its visibility follows the expanded state,
    // and dismissing it clears that state.
    if (openFollowSystemMenu) {
        FollowSystemDarkModeMenu(
            followSystemDarkMode,
            { followSystemMenuExpanded.value = false },
            onFollowSystemDarkModeChanged,
            followSystemMenuExpanded.value,
        )
    }
    // This menu also needs an action callback. Missing details are passed on as an empty string.
    if (openProfileDeviceSettingsMenu && onProfileDeviceSettingsAction != null) {
        ProfileDeviceSettingsMenu(
            profileDeviceSettingsMenuExpanded.value,
            details ?: "",
            { profileDeviceSettingsMenuExpanded.value = false },
            onProfileDeviceSettingsAction,
        )
    }
}
