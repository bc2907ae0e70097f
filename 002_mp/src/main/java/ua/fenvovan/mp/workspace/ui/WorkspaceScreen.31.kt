package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderListSurface
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuGroup
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuItem

@Composable
private fun WorkspaceDrawer(
    drawerOpen: Boolean,
    onArrangingChanged: (Boolean) -> Unit,
    appVersion: String,
    appearanceMode: AppearanceMode,
    systemInDarkTheme: Boolean,
    screenOrientationLock: ScreenOrientationLock,
    tipOnLongTouch: Boolean,
    mainMenuArrangement: MainMenuArrangement,
    currentBibleReference: BibleReference,
    currentProfilePath: String?,
    menuActions: WorkspaceMenuActionHandlers,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit = {},
) {
    var arranging by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Opening the drawer tells the caller that arranging is off, and closing it resets the local
    // flag, so each opening starts outside arranging mode.
    LaunchedEffect(drawerOpen) {
        if (drawerOpen) onArrangingChanged(false) else arranging = false
    }
    // The row keys and every callback use this same normalized arrangement, so a move or drop key
    // always refers to the list the caller receives alongside it.
    val arrangement = mainMenuArrangement.normalized()
    val groups = arrangement.groups
    val mainItems = mainMenuRowKeys(arrangement)
    val reorderListState = rememberVerticalReorderListState(
        listState = listState,
        rowKeys = mainItems,
        enabled = arranging,
        onMove = { fromKey, toKey -> menuActions.onMainMenuRowMove(fromKey, toKey, arrangement) },
        onDrop = { fromKey, toKey -> menuActions.onMainMenuRowDrop(fromKey, toKey, arrangement) },
    )
    BoxWithConstraints(
        Modifier.fillMaxSize(),
    ) {
        val drawerWidth = WorkspaceDimensions.drawerSheetWidth(maxWidth)
        // The sheet's own insets leave out Top because the modifier already pads for the status
        // bar, so that inset is not applied twice.
        ModalDrawerSheet(
            modifier = Modifier
                .width(drawerWidth)
                .fillMaxHeight()
                // Keep the drawer sheet below the status bar.
                .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Top)),
            drawerContainerColor = interfaceStyleColors().panelBackground,
            windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Start),
        ) {
            LazyColumn(
                state = listState,
                userScrollEnabled = !arranging,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalReorderListSurface(
                        state = reorderListState,
                        listState = listState,
                        enabled = arranging,
                        topGap = false,
                    ),
            ) {
                groups.forEach { group ->
                    val groupKey = MainMenuGroup(group.title, emptyList()).reorderKey()
                    val groupIndex = mainItems.indexOf(groupKey)
                    // The prefix keeps header keys apart from item keys, since LazyColumn requires
                    // every key to be unique.
                    item(key = "group-$groupKey") {
                        WorkspaceMenuGroupHeader(
                            text = group.title,
                            arranging = arranging,
                            reorderListState = reorderListState,
                            reorderListScrollState = listState,
                            reorderKey = groupKey,
                            reorderIndex = groupIndex,
                            reorderItemCount = mainItems.size,
                            onMove = { offset ->
                                mainItems.getOrNull(groupIndex + offset)?.let { targetKey ->
                                    menuActions.onMainMenuRowMove(groupKey, targetKey, arrangement)
                                }
                            },
                        )
                    }
                    group.items.forEach { menuItem ->
                        item(key = menuItem.reorderKey()) {
                            WorkspaceMenuItemRow(
                                item = menuItem,
                                arranging = arranging,
                                checked = menuItem.enabled,
                                reorderListState = reorderListState,
                                reorderListScrollState = listState,
                                onCheckedChange = {
                                    menuActions.onMainMenuItemVisibilityChanged(menuItem, it, arrangement)
                                },
                                onClick = {
                                    if (arranging) {
                                        arranging = false
                                    } else {
                                        menuActions.onMenuItemClick(menuItem, arrangement)
                                    }
                                },
                                onBookChapterClick = {
                                    arranging = false
                                    menuActions.onOpenBookChapterDialog()
                                },
                            )
                        }
                    }
                }
                // While arranging, the list shows only the reorderable groups and items, so the
                // footer rows cannot be dragged or tapped.
                if (!arranging) {
                    workspaceMenuDivider()
                    item(key = "inversion") {
                        InversionRow(
                            mode = appearanceMode,
                            systemInDark = systemInDarkTheme,
                            enabled = true,
                            onModeChange = menuActions.onInversionModeChanged,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = WorkspaceDimensions.menuItemStartPadding,
                                    vertical = 10.dp,
                                ),
                        )
                    }
                    workspaceMenuDivider()
                    workspaceMenuItem(MenuAction.EXIT) {
                        arranging = false
                        menuActions.onExitApp()
                    }
                    workspaceMenuDivider()
                    item(key = "app-version") {
                        AppVersionText(
                            version = appVersion,
                            modifier = Modifier
                                .combinedClickable(
                                    indication = null,
                                    interactionSource = remember { MutableInteractionSource() },
                                    onClick = {},
                                    onLongClick = { arranging = true },
                                )
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun WorkspaceMenuGroupHeader(
    text: StringResource,
    arranging: Boolean,
    reorderListState: VerticalReorderListState,
    reorderListScrollState: LazyListState,
    reorderKey: String,
    reorderIndex: Int,
    reorderItemCount: Int,
    onMove: (Int) -> Unit,
) {
    val title = WorkspaceTypography.menuGroupTitle.applySafeFontScale()
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    val fallbackRowHeightPx = with(LocalDensity.current) { 48.dp.toPx() }
    // Header slots report the bare row height with no spacing added, unlike item rows, and pass
    // the current arranging flag through.
    Row(
        Modifier
            .fillMaxWidth()
            // Until the row has been measured, the fallback height stands in for it.
            .statefulMenuRowHeight(reorderKey, arranging, reorderListState, reorderKey) {
                rowHeightPx.takeIf { it > 0f } ?: fallbackRowHeightPx
            }
            .background(WorkspaceMemberVisualColors.current.menuGroupSurface)
            .then(
                if (arranging) {
                    Modifier.menuRowAutoScroll(reorderListState, reorderListScrollState, reorderKey)
                } else {
                    Modifier
                },
            )
            .onSizeChanged { rowHeightPx = it.height.toFloat() }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(text),
            style = title.copy(
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            ),
            modifier = Modifier.weight(1f),
        )
        // Outside arranging mode the title fills the row through its weight, and no move arrows
        // are shown.
        if (!arranging) return@Row
        Column(Modifier.size(48.dp), Arrangement.Center) {
            IconButton(
                onClick = { onMove(-1) },
                enabled = reorderIndex > 0,
            ) {
                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            IconButton(
                onClick = { onMove(1) },
                enabled = reorderIndex < reorderItemCount - 1,
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
    }
}

@Composable
private fun WorkspaceMenuItemRow(
    item: MainMenuItem,
    arranging: Boolean,
    checked: Boolean,
    reorderListState: VerticalReorderListState,
    reorderListScrollState: LazyListState,
    onCheckedChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onBookChapterClick: () -> Unit,
) {
    val reorderKey = item.reorderKey()
    val density = LocalDensity.current
    val fallbackRowHeightPx = with(density) { 48.dp.toPx() }
    val itemSpacingPx = with(density) { WorkspaceDimensions.menuItemSpacing.toPx() }
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    // Outside arranging mode, no height or auto-scroll modifiers are attached, but the height is
    // still recorded so it is ready when arranging starts.
    WorkspaceMenuItem(
        action = item.action,
        modifier = Modifier
            .then(
                if (arranging) {
                    Modifier
                        // Slot height for reordering: the measured row (or the fallback) plus the spacing after it.
                        .statefulMenuRowHeight(reorderKey, true, reorderListState, reorderKey) {
                            val row = rowHeightPx.takeIf { it > 0f } ?: fallbackRowHeightPx
                            row + itemSpacingPx
                        }
                        .menuRowAutoScroll(reorderListState, reorderListScrollState, reorderKey)
                } else {
                    Modifier
                },
            )
            .onSizeChanged { rowHeightPx = it.height.toFloat() }
            .fillMaxWidth()
            .padding(
                start = WorkspaceDimensions.menuItemStartPadding,
                end = WorkspaceDimensions.menuItemEndPadding,
            ),
        minHeight = 48.dp,
        leading = if (arranging) {
            { Checkbox(checked = checked, onCheckedChange = onCheckedChange) }
        } else {
            null
        },
        text = { textStyle ->
            if (item.action == MenuAction.BOOK_CHAPTER) {
                BookChapterMenuText(
                    item = item,
                    style = textStyle,
                )
            } else {
                Text(text = item.text.asText(item), style = textStyle)
            }
        },
        enabled = true,
        onClick = {
            if (!arranging && item.action == MenuAction.BOOK_CHAPTER) {
                onBookChapterClick()
            } else {
                onClick()
            }
        },
    )
}
