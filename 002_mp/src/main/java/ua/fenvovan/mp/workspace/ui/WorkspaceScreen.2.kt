// Piece of WorkspaceScreen.kt kept out of the build: the version of freeformMoveResizeChrome that
// draws its own chrome from ShellSettings (declared nowhere). WorkspaceScreenContent calls the
// version in WorkspaceScreen.kt, which returns the FreeformMoveResizeChrome state instead.
// Also the third version of WorkspaceMenuItemRow (label/value/dropdown rows built on PopupMenu and
// AutoShrinkTextReporter, declared nowhere); no caller passes its parameters.
package ua.fenvovan.mp.workspace.ui

/*
@Composable
private fun freeformMoveResizeChrome(
    windowId: String,
    hostSize: Size,
    settings: ShellSettings,
    onEvent: (WorkspaceUiEvent) -> Unit,
    onMoveResizeActivity: () -> Unit,
) {
    // In any other positioning mode no chrome is composed at all.
    if (settings.screenPositioningMode != ScreenPositioningMode.MAXIMUM_FREEDOM) return
    // The move handle is the top edge (drag it to move); the grip is the bottom right edge (drag it
    // to resize). Both sit on the window itself — windows cannot be dragged from their inner
    // content (pages, scrollable lists).
    Box(modifier = Modifier.fillMaxSize().windowOutline(MaterialTheme.colorScheme.primary)) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(24.dp)
                .draggable2D(
                    state = rememberDraggable2DState { dragAmount ->
                        onMoveResizeActivity()
                        onEvent(
                            WorkspaceUiEvent.WindowMoved(
                                windowId = windowId,
                                dragAmount = dragAmount,
                                hostSize = hostSize,
                            ),
                        )
                    },
                    onDragStarted = { onMoveResizeActivity() },
                ),
        )
        Icon(
            imageVector = FenvovanIcons.ResizeHandle,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(36.dp)
                .pointerInput(windowId, hostSize) {
                    // Activity is reported at drag start and again on every delta, for both moving
                    // and resizing.
                    detectDragGestures(
                        onDragStart = { onMoveResizeActivity() },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            onMoveResizeActivity()
                            onEvent(
                                WorkspaceUiEvent.WindowResized(
                                    windowId = windowId,
                                    widthDelta = dragAmount.x,
                                    heightDelta = dragAmount.y,
                                    hostSize = hostSize,
                                ),
                            )
                        },
                    )
                },
        )
    }
}

*/

/*
@Composable
private fun WorkspaceMenuItemRow(
    showLeadingCheckSlot: Boolean,
    checked: Boolean,
    label: String,
    value: String? = null,
    onValueLabelResolved: ((String?) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    dropdownItems: List<ua.fenvovan.mp.workspace.menu.PopupMenuItem> = emptyList(),
) {
    var profileDeviceSettingsMenuExpanded by remember { mutableStateOf(false) }
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !profileDeviceSettingsMenuExpanded) {
                if (dropdownItems.isNotEmpty()) {
                    profileDeviceSettingsMenuExpanded = true
                } else {
                    onClick?.invoke()
                }
            }
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .onSizeChanged { size -> rowHeightPx = size.height.toFloat() },
    ) {
        // The 28dp slot is kept even for unchecked rows, so labels line up across rows that show
        // the check slot.
        if (showLeadingCheckSlot) {
            Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.CenterStart) {
                if (checked) {
                    // A small check at the leading edge marks the checked row.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(if (value == null) 1f else 0.45f),
        )
        if (value != null) {
            Spacer(modifier = Modifier.width(12.dp))
            Box(
                modifier = Modifier.weight(0.55f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(
                    text = value,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                )
                if (onValueLabelResolved != null) {
                    AutoShrinkTextReporter(
                        text = value,
                        style = MaterialTheme.typography.bodyLarge,
                        onSizeResolved = { size ->
                            val measuredHeight = with(density) { size.height.toDp() }
                            if (measuredHeight > 0.dp) {
                                onValueLabelResolved(measuredHeight.toString())
                            }
                        },
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // This is 0dp until the row has been measured once.
            val anchorHeight = with(density) { rowHeightPx.toDp() }
            Box {
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    tint = if (dropdownItems.isNotEmpty()) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        // When there are no dropdown items, the arrow is dimmed to 38% alpha and
                        // its click is disabled.
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                    },
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(enabled = dropdownItems.isNotEmpty()) { profileDeviceSettingsMenuExpanded = true },
                )
                if (dropdownItems.isNotEmpty()) {
                    PopupMenu(
                        expanded = profileDeviceSettingsMenuExpanded,
                        anchorHeight = anchorHeight,
                        onDismissRequest = { profileDeviceSettingsMenuExpanded = false },
                    ) {
                        WorkspacePopupMenuItems(
                            items = dropdownItems,
                            onDismissRequest = { profileDeviceSettingsMenuExpanded = false },
                        )
                    }
                }
            }
        }
    }
}

*/

// The layout tail of WorkspaceMenuItemRow (tooltip box, row, trailing context-menu buttons) from
// the version built on WindowControlTooltipBox, WorkspaceReorderHandle and
// WorkspaceFollowSystemContextMenu (declared nowhere); WorkspaceMenuItemRow now lays its row out
// through WorkspaceMenuItemRowContent.
/*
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
*/

// The tail of the first WorkspaceDrawer version (a BoxWithConstraints list built on DrawerHeader,
// DrawerArrangingControls, VerticalReorderActionList and DrawerGroup, declared nowhere); the drawer
// now lays its sheet out through workspaceDrawerSheetContent.
/*
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxHeight(),
    ) {
        // Desktop: the window's height stands for the screen height.
        val screenHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
        // The cap leaves 180dp of screen height for the rest of the layout, but never drops below
        // 180dp. For example, a 640dp screen gives 460dp and a 300dp screen gives 180dp.
        val listMaxHeight =
            (screenHeight - 180.dp).coerceAtLeast(180.dp)
        LazyColumn(
            modifier =
                Modifier
                    .heightIn(min = 420.dp, max = listMaxHeight)
                    .fillMaxWidth(),
            state = listState,
            contentPadding =
                PaddingValues(start = 28.dp, top = 28.dp, end = 28.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                DrawerHeader(appVersion = appVersion)
            }
            item {
                // Restoring replaces the whole arrangement, including group names and order, with
                // the default.
                DrawerArrangingControls(
                    arranging = arranging.value,
                    onArrangingChanged = { arranging.value = it },
                    onRestoreDefault = { onMainMenuArrangementChanged(MainMenuArrangement.Default) },
                )
            }
            item {
                // Dragging is active only in arranging mode, and moves are reported as indices
                // into mainItems.
                VerticalReorderActionList(
                    items = mainItems,
                    labelResId = { it.labelResId },
                    actions = menuActions.actionsFor(currentProfilePath),
                    enabled = arranging.value,
                    tipOnLongTouch = tipOnLongTouch,
                    listState = reorderListState,
                    onMoved = { fromIndex, toIndex ->
                        onMainMenuArrangementChanged(
                            arrangement.movedMainItem(fromIndex, toIndex, WorkspaceMainItemIds),
                        )
                    },
                )
            }
            // Every callback builds a new arrangement from this composition's value and hands it
            // to the caller, so nothing changes until the caller passes the result back in.
            groups.forEachIndexed { index, group ->
                item {
                    DrawerGroup(
                        group = group,
                        groupName = arrangement.groupNames.getOrElse(group.group) { "" },
                        appearanceMode = appearanceMode,
                        systemInDarkTheme = systemInDarkTheme,
                        screenOrientationLock = screenOrientationLock,
                        tipOnLongTouch = tipOnLongTouch,
                        bookmarkCount = currentBibleReference.bookmarkIds.size,
                        showBookmarkCount = group.items.any { it.id == BookmarkPopupId },
                        actions = menuActions,
                        currentProfilePath = currentProfilePath,
                        arranging = arranging.value,
                        onGroupNameChanged = { name ->
                            onMainMenuArrangementChanged(
                                arrangement.copy(
                                    groupNames =
                                        arrangement.groupNames.updateFavoriteGroupName(
                                            index,
                                            name,
                                        ),
                                ),
                            )
                        },
                        onMoveItem = { fromIndex, toIndex ->
                            onMainMenuArrangementChanged(
                                arrangement.movedItem(index, fromIndex, toIndex),
                            )
                        },
                        onMoveGroup = { fromIndex, toIndex ->
                            onMainMenuArrangementChanged(
                                arrangement.movedFavoriteGroup(fromIndex, toIndex),
                            )
                        },
                    )
                }
            }
            item {
                // Together with the 8dp item spacing, this adds extra room below the last group,
                // above the 12dp bottom padding.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
*/

// The second WorkspaceDrawer version and the WorkspaceMenuItemRow it calls, built on MainMenuItem,
// MainMenuGroup, InversionRow and WorkspaceMenuActionHandlers members that no file declares.
/*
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
*/
