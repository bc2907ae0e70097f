package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LocalTipOnLongTouch
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.feature.profile.ProfileDeviceSettingsAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.profile_device_settings_group
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.workspace_follow_system_question
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_drag_item

@Composable
private fun WorkspaceMenuItemRow(
    item: WorkspaceMenuItemDefinition,
    selected: Boolean,
    enabled: Boolean,
    arranging: Boolean,
    followSystemDarkMode: Boolean = false,
    checked: Boolean = false,
    showDragHandle: Boolean = false,
    reorderListState: VerticalReorderListState? = null,
    reorderListScrollState: LazyListState? = null,
    reorderKey: String = item.id,
    reorderIndex: Int = 0,
    reorderItemCount: Int = 0,
    reorderGroupId: String = "workspace_main_menu",
    onCheckedChange: ((Boolean) -> Unit)? = null,
    onMove: ((Int) -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onFollowSystemDarkModeChanged: ((Boolean) -> Unit)? = null,
    onProfileDeviceSettingsAction: ((ProfileDeviceSettingsAction) -> Unit)? = null,
    details: String? = null
) {
    var followSystemMenuExpanded by remember { mutableStateOf(false) }
    var profileDeviceSettingsMenuExpanded by remember { mutableStateOf(false) }
    // Both context menus are anchored to trailing buttons that are only composed outside
    // arranging, so they are closed when arranging starts and stay closed after it ends.
    LaunchedEffect(arranging) {
        if (arranging) {
            followSystemMenuExpanded = false
            profileDeviceSettingsMenuExpanded = false
        }
    }
    val profileDeviceSettingsMenuActive = item.action == WorkspaceMenuAction.OPEN_PROFILES &&
        onProfileDeviceSettingsAction != null
    val followSystemMenuActive = supportsSystemDarkMode() &&
        item.action == WorkspaceMenuAction.TOGGLE_NIGHT_MODE &&
        onFollowSystemDarkModeChanged != null
    // Disabled items keep the normal foreground while arranging, because they can still be checked
    // or moved then.
    val foregroundColor = if (enabled || arranging) {
        interfaceStyleColors().foreground
    } else {
        interfaceStyleColors().ancillaryText.withDisabledAlpha()
    }
    val backgroundColor = if (selected) {
        interfaceStyleColors().selectionBackground
    } else {
        Color.Transparent
    }
    // While arranging, a tap anywhere on a row with a checkbox flips it. The lambda is keyed on
    // checked so that a second tap sends the new opposite value rather than repeating the first
    // one.
    val rowClick = if (arranging && onCheckedChange != null) {
        androidx.compose.runtime.remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    } else if (!arranging && enabled) {
        onClick
    } else {
        null
    }
    // Long-press precedence is the follow-system menu, then the profile device settings menu, then
    // onLongClick. Rows that are disabled or being arranged get no long press.
    val rowLongClick = if (!arranging && enabled && followSystemMenuActive) {
        // Unkeyed remember is enough because the lambda only writes the remembered state, which
        // keeps its identity across recompositions.
        androidx.compose.runtime.remember { { followSystemMenuExpanded = true } }
    } else if (!arranging && enabled && profileDeviceSettingsMenuActive) {
        androidx.compose.runtime.remember { { profileDeviceSettingsMenuExpanded = true } }
    } else if (!arranging && enabled && onLongClick != null) {
        onLongClick
    } else {
        null
    }
    val density = LocalDensity.current
    // Measured row height; zero until the row has been laid out.
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    val minRowHeight = UiDimensions.minimumTouchTargetSize.scaledByInterface()
    val fallbackRowHeightPx = with(density) { minRowHeight.toPx() }
    val itemSpacingPx = with(density) { WorkspaceDimensions.drawerItemSpacing.toPx() }
    val menuIconSize = (item.iconSize ?: WorkspaceDimensions.drawerMenuIconSize).scaledByInterface()
    val menuItemSpacing = WorkspaceDimensions.drawerMenuItemSpacing.scaledByInterface()
    val outerVerticalPadding = 1.dp.scaledByInterface()
    val contentVerticalPadding = UiDimensions.spaceDense.scaledByInterface()
    // Without showDragHandle, the handle gets neither state nor move callback, so it is drawn
    // disabled (enabled = reorderMove != null).
    val reorderState = reorderListState.takeIf { showDragHandle }
    val reorderMove = onMove.takeIf { showDragHandle }
    val menuIcon = displayedIcon(item)
    val tipOnLongTouch = LocalTipOnLongTouch.current

    // The tooltip gets a long-touch hint only when longTouchTitle yields an action for this item
    // and mode.
    WindowControlTooltipBox(
        text = stringResource(item.title),
        modifier = Modifier.fillMaxWidth(),
        tooltipText = longTouchTitle(item, followSystemDarkMode)?.let { action ->
            stringResource(Res.string.tip_long_touch_action, stringResource(action))
        }
    ) {
        // onSizeChanged comes first in the chain, so rowHeightPx is the full row height including
        // heightIn and both paddings. The drag handle uses it as the step between rows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { rowHeightPx = it.height.toFloat() }
                .heightIn(min = minRowHeight)
                .padding(horizontal = UiDimensions.spaceCompact, vertical = outerVerticalPadding)
                .background(
                    color = backgroundColor,
                    shape = MaterialTheme.shapes.medium
                )
                .combinedClickable(
                    enabled = rowClick != null || rowLongClick != null,
                    onClick = { rowClick?.invoke() },
                    onLongClick = if (tipOnLongTouch) null else rowLongClick
                )
                .padding(horizontal = UiDimensions.spaceCompact, vertical = contentVerticalPadding),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(menuItemSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = menuIcon,
                    contentDescription = null,
                    modifier = Modifier.size(menuIconSize),
                    tint = foregroundColor
                )
                // fill = false lets long titles shrink the column without it taking spare width,
                // so trailing controls stay visible and next to the text.
                Column(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = stringResource(item.title),
                        color = foregroundColor
                    )
                    details?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (enabled) {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            } else {
                                // Disabled details text uses the same colour at 60% opacity
                                // instead of a separate disabled colour.
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                            }
                        )
                    }
                }
                if (arranging) {
                    if (onCheckedChange != null) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = onCheckedChange
                        )
                    }
                    // Before the first layout pass rowHeightPx is 0, so the handle uses the
                    // minimum touch target height. For example, a 48 dp target at density 2.0
                    // gives 96 px.
                    WorkspaceReorderHandle(
                        contentDescription = stringResource(Res.string.workspace_menu_drag_item),
                        enabled = reorderMove != null,
                        state = reorderState,
                        reorderKey = reorderKey,
                        reorderIndex = reorderIndex,
                        reorderItemCount = reorderItemCount,
                        itemHeightPx = if (rowHeightPx > 0f) rowHeightPx else fallbackRowHeightPx,
                        itemSpacingPx = itemSpacingPx,
                        autoScrollState = reorderListScrollState,
                        onMove = reorderMove,
                        reorderGroupId = reorderGroupId
                    )
                    if (onRemove != null) {
                        IconButton(onClick = onRemove) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = removeMenuItemText(item),
                                modifier = Modifier.size(UiDimensions.compactIconSize),
                                tint = MaterialTheme.colorScheme.outline
                            )
                        }
                    }
                } else {
                    // This button opens the same menu as the long press, so the menu stays
                    // reachable when long press only shows the tip.
                    if (followSystemMenuActive) {
                        Box {
                            WindowControlTooltipBox(
                                text = followSystemDarkModeMenuText()
                            ) {
                                IconButton(
                                    onClick = { followSystemMenuExpanded = true }
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.MoreVert,
                                        contentDescription = stringResource(Res.string.workspace_follow_system_question),
                                        modifier = Modifier.size(UiDimensions.compactIconSize),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            // The menu sits in the same Box as its button so it opens anchored
                            // there. Its expanded flag is shared with the long-press path.
                            WorkspaceFollowSystemContextMenu(
                                expanded = followSystemMenuExpanded,
                                checked = followSystemDarkMode,
                                onDismissRequest = { followSystemMenuExpanded = false },
                                onFollowSystemDarkModeChanged = { value -> onFollowSystemDarkModeChanged?.invoke(value) }
                            )
                        }
                    } else if (profileDeviceSettingsMenuActive) {
                        Box {
                            WindowControlTooltipBox(
                                text = stringResource(Res.string.profile_device_settings_group)
                            ) {
                                IconButton(
                                    onClick = { profileDeviceSettingsMenuExpanded = true }
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.Settings,
                                        contentDescription = stringResource(Res.string.profile_device_settings_group),
                                        modifier = Modifier.size(UiDimensions.compactIconSize),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            // The menu is shown only for OPEN_PROFILES with a handler, and it
                            // routes every chosen action to onProfileDeviceSettingsAction.
                            ProfileDeviceSettingsContextMenu(
                                expanded = profileDeviceSettingsMenuExpanded,
                                onDismissRequest = { profileDeviceSettingsMenuExpanded = false },
                                onAction = { action -> onProfileDeviceSettingsAction?.invoke(action) }
                            )
                        }
                    }
                }
            }
        }
    }
}
