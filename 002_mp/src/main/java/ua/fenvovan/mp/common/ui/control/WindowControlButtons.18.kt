/*
 * Lays out window control buttons and lets the user arrange them. The overflow panel and docked
 * strip take button descriptors and trailing actions, draw them in one row and report clicks by
 * each descriptor's kind. The configuration dialog keeps a draft arrangement (order plus
 * selection), seeded from the caller's arrangement. Every header or row action replaces the draft
 * and reports it through onArrangementChanged at once. The lazy-list helpers build one reorderable
 * row per item id, with move callbacks that read the current draft when they run.
 */
package ua.fenvovan.mp.common.ui.control

// Losing versions from WindowControlButtons.kt: they were written against names no file declares
// (WindowControlStripScaffold, WindowControlButton(kind = ...), WindowControlTrailingActionThumb,
// WindowControlButtonDockedOverflowStripContent). WindowControlButtons.kt now has the versions
// that lay the buttons out with WindowControlButtonIconStrip. Kept out of the build.

@Composable
fun WindowControlButtonOverflowPanel(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: ((String) -> Unit)? = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
    attachedEdge: WindowControlStripAttachedEdge? = null,
) {
    // With no buttons and no trailing actions the panel draws nothing at all, not even an empty
    // frame.
    if (buttons.isEmpty() && trailingActions.isEmpty()) return

    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        BoxWithConstraints(contentAlignment = Alignment.Center) {
            // Counts the cells in the single row, buttons and trailing actions together; the floor
            // of 1 keeps the division below from dividing by zero.
            val rowCount = maxOf(1, buttons.size + trailingActions.size)
            // Subtracts the same horizontal padding the scaffold applies on each side, so the
            // cells split only the width the row really gets; the 1 dp floor keeps the width
            // positive on very narrow hosts.
            val usableWidth = (maxWidth - WINDOW_CONTROL_HORIZONTAL_PADDING * 2).coerceAtLeast(1.dp)
            val cellWidth = usableWidth / rowCount
            // Each button is the smaller of the maximum button size and its cell minus the gap, so
            // all of them fit in one row. For example, with 300 dp usable and 5 items, each cell
            // is 60 dp and a button is at most 60 dp minus the gap.
            val widthBoundButtonSize = minOf(
                WINDOW_CONTROL_BUTTON_MAX_SIZE,
                cellWidth - WINDOW_CONTROL_BUTTON_GAP,
            ).coerceAtLeast(1.dp)

            // The padding passed here must match the padding subtracted above; if one changes
            // without the other, the computed sizes no longer fit the row.
            WindowControlStripScaffold(
                modifier = Modifier.fillMaxWidth(),
                showShadow = false,
                colors = colors,
                elevationScale = elevationScale,
                attachedEdge = attachedEdge,
                contentPadding = PaddingValues(horizontal = WINDOW_CONTROL_HORIZONTAL_PADDING),
            ) {
                // SpaceBetween spreads the fixed-size buttons across the width. Weight without
                // fill caps each one at its share while the size modifier sets its actual size.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clicks report the descriptor's kind, not its id. The long-click handler is
                    // passed on as given, without binding it to this button.
                    buttons.forEach { descriptor ->
                        WindowControlButton(
                            kind = descriptor.kind,
                            onClick = { onButtonClick(descriptor.kind) },
                            onLongClick = onButtonLongClick,
                            isActive = descriptor.isActive,
                            colors = colors,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .size(widthBoundButtonSize),
                        )
                    }

                    // Trailing actions come after all buttons and get the same size, so the row
                    // keeps a uniform cell pitch.
                    trailingActions.forEach { action ->
                        WindowControlTrailingActionThumb(
                            action = action,
                            colors = colors,
                            elevationScale = elevationScale,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .size(widthBoundButtonSize),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-width docked variant of the strip attached to an edge; like the panel, it draws nothing
 * when there is nothing to show.
 */
@Composable
fun WindowControlButtonDockedOverflowStrip(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    attachedEdge: WindowControlStripAttachedEdge,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
) {
    if (buttons.isEmpty() && trailingActions.isEmpty()) {
        return
    }
    // Resolved once so the strip background and its content use the same colors.
    val resolvedColors = colors ?: interfaceStyleColors()
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(resolvedColors.windowControlChromeBackground),
        contentAlignment = Alignment.Center,
    ) {
        // The content gets the resolved colors, never null, along with the edge it is attached to.
        WindowControlButtonDockedOverflowStripContent(
            buttons = buttons,
            onButtonClick = onButtonClick,
            onButtonLongClick = onButtonLongClick,
            trailingActions = trailingActions,
            colors = resolvedColors,
            attachedEdge = attachedEdge,
        )
    }
}


// Losing version of WindowControlButtonConfigurationDialog from WindowControlButtons.kt (header and
// rows through WindowControlButtonConfigurationHeader and WindowControlButtonConfigurationOrderRows).
@Composable
fun WindowControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: WindowControlButtonArrangement,
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>? = defaultItemIds,
    buttons: List<WindowControlButtonDescriptor>,
    resources: WindowControlButtonConfigurationResources,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
    extraSettingsContent: (@Composable (String) -> Unit)? = {},
    onResetToDefaults: (() -> Unit)? = null,
    headerContent: (@Composable () -> Unit)? = null,
) {
    // Keyed on the incoming arrangement and the defaults, so a new value from the caller discards
    // local edits and starts a fresh draft, normalized against the default ids and selection.
    var draftArrangement by remember(arrangement, defaultItemIds, defaultSelectedItemIds) {
        mutableStateOf(
            arrangement.normalizedForWindowControlButtons(
                defaultItemIds = defaultItemIds,
                defaultSelectedItemIds = defaultSelectedItemIds,
            ),
        )
    }
    // Rows look up their descriptor by id; an id with no descriptor has nothing to show for it.
    val buttonsById = buttons.associateBy { it.id }
    // A set, so each row's membership check does not scan the list.
    val selectedItemIds = draftArrangement.selectedItemIds.toSet()

    // Both states are remembered across recompositions and shared with the rows, so a drag in
    // progress survives draft updates.
    val reorderListState = rememberVerticalReorderListState()
    val reorderListScrollState = rememberLazyListState()
    // Every edit goes through here: it replaces the draft and reports it right away. Nothing waits
    // for a confirm step, so dismissing the dialog keeps edits already reported.
    fun updateDraftArrangement(newArrangement: WindowControlButtonArrangement) {
        draftArrangement = newArrangement
        onArrangementChanged(newArrangement)
    }

    // Select all copies the current order into the selection, so the selection follows the order;
    // select none clears it; system default rebuilds the whole arrangement from the default ids
    // and selection and drops any custom order.
    val header: @Composable () -> Unit = {
        WindowControlButtonConfigurationHeader(
            resources = resources,
            onResetToDefaults = onResetToDefaults,
            onSelectAll = {
                updateDraftArrangement(
                    draftArrangement.copy(
                        selectedItemIds = draftArrangement.orderedItemIds,
                    ),
                )
            },
            onSelectNone = {
                updateDraftArrangement(
                    draftArrangement.copy(
                        selectedItemIds = emptyList(),
                    ),
                )
            },
            onUseSystemDefault = {
                updateDraftArrangement(
                    WindowControlButtonArrangementPolicy.systemDefault(
                        availableItemIds = defaultItemIds,
                        defaultSelectedItemIds = defaultSelectedItemIds,
                    ),
                )
            },
            onDismiss = onDismiss,
        )
    }

    // The body lambda ignores the value the dialog passes to it; the rows fill the width with the
    // configured spacing.
    TaskDialog(
        hostSize = hostSize,
        onDismiss = onDismiss,
        elevation = UiDimensions.dialogElevation,
        header = {
            WindowControlButtonConfigurationHeaderBarContent(
                header = header,
                headerContent = headerContent,
            )
        },
        body = { _ ->
            Column(
                modifier = Modifier
                    .padding(horizontal = UiDimensions.controlSpacing, vertical = UiDimensions.itemAlternateSpacing)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.controlSpacing),
            ) {
                // A reorder replaces only the order and keeps the selection; a checkbox toggle
                // goes through setSelected on the draft.
                WindowControlButtonConfigurationOrderRows(
                    draftArrangement = draftArrangement,
                    buttonsById = buttonsById,
                    selectedItemIds = selectedItemIds,
                    resources = resources,
                    onOrderChanged = { orderedIds ->
                        updateDraftArrangement(
                            draftArrangement.copy(orderedItemIds = orderedIds),
                        )
                    },
                    onSelectionChanged = { itemId, isSelected ->
                        updateDraftArrangement(
                            draftArrangement.setSelected(itemId, isSelected),
                        )
                    },
                    extraSettingsContent = extraSettingsContent,
                    reorderListState = reorderListState,
                    listState = reorderListScrollState,
                    buttonOpeningEnabled = false,
                )
            }
        },
    )
}


// Unused private helpers from WindowControlButtons.kt, written against another version of
// WindowControlButtonRowReorder (controlModifier, onMoveToFirst, ...) and of the dialog.
// Lazy dialog content: an optional header item followed by the reorderable button rows, keyed by item id.
private fun LazyListScope.windowControlButtonItems(
    headerContent: (@Composable () -> Unit)?,
    draftArrangement: MutableState<WindowControlButtonArrangement>,
    buttonsById: Map<String, WindowControlButtonDescriptor>,
    selectedItemIds: Set<String>,
    resources: WindowControlButtonConfigurationResources,
    reorderListState: VerticalReorderListState,
    reorderListScrollState: LazyListState,
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    extraSettingsContent: @Composable (String) -> Unit,
) {
    // The header item uses a fixed string key, kept apart from the item-id keys of the rows below.
    if (headerContent != null) {
        item(key = "window_control_buttons_config_header") {
            headerContent()
        }
    }
    // The list of ids is read once per composition. The callbacks reread draftArrangement.value
    // when they run, so a move starts from the latest order.
    val itemIds = draftArrangement.value.itemIds
    // Rows are keyed by item id, so a row keeps its state while it moves. Ids must be unique, as
    // lazy list keys must be.
    itemsIndexed(itemIds, key = { _, itemId -> itemId }) { index, itemId ->
        val buttonDescriptor = buttonsById[itemId] ?: return@itemsIndexed
        // Selection only sets the row's checked state here; it does not hide the row.
        val selected = itemId in selectedItemIds
        // Besides the four moves, the row gets a reset that always rebuilds the arrangement from
        // the default ids and default selection.
        WindowControlButtonConfigurationRow(
            buttonDescriptor = buttonDescriptor,
            selected = selected,
            dragContentDescription = resources.dragContentDescription,
            reorder =
                WindowControlButtonRowReorder(
                    enabled = true,
                    controlModifier = reorderListState.reorderableItem(index, reorderListScrollState),
                    onMoveToFirst =
                        if (index > 0) {
                            {
                                // Moves the item at this index to position 0 of the current draft
                                // order.
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, 0),
                                    ),
                                )
                            }
                        } else {
                            // The first row has no move-to-first or move-to-previous action, so
                            // both are null at index 0.
                            null
                        },
                    onMoveToPrevious =
                        if (index > 0) {
                            {
                                // Swaps the item with its upper neighbour by moving it from index
                                // to index minus 1.
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, index - 1),
                                    ),
                                )
                            }
                        } else {
                            null
                        },
                    onMoveToNext =
                        if (index < itemIds.lastIndex) {
                            {
                                // Offered only below the last row; moves the item one place down.
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, index + 1),
                                    ),
                                )
                            }
                        } else {
                            // The last row has no move-to-next or move-to-last action.
                            null
                        },
                    onMoveToLast =
                        if (index < itemIds.lastIndex) {
                            {
                                // Moves the item to the last index of the list this composition
                                // read.
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, itemIds.lastIndex),
                                    ),
                                )
                            }
                        } else {
                            null
                        },
                    onReset = {
                        onArrangementChanged(
                            createWindowControlButtonConfigurationDraftArrangement(
                                defaultArrangement =
                                    WindowControlButtonArrangement(
                                        itemIds = defaultItemIds,
                                        selectedItemIds = defaultSelectedItemIds,
                                    ),
                                itemIds = defaultItemIds,
                                selectedItemIds = defaultSelectedItemIds,
                            ),
                        )
                    },
                ),
        ) {
            // Extra per-item settings get the item id and appear inside that item's row.
            extraSettingsContent(itemId)
        }
    }
}

/**
 * Dialog layout: the header above a lazy list that takes the rest of the column's height through
 * its weight.
 */
@Composable
private fun ColumnScope.windowControlButtonConfigurationDialogContent(
    header: @Composable () -> Unit,
    reorderListScrollState: LazyListState,
    reorderListState: VerticalReorderListState,
    headerContent: @Composable () -> Unit,
    draftArrangement: MutableState<WindowControlButtonArrangement>,
    buttonsById: Map<String, WindowControlButtonDescriptor>,
    selectedItemIds: Set<String>,
    resources: WindowControlButtonConfigurationResources,
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    extraSettingsContent: @Composable ColumnScope.() -> Unit,
) {
    val scrollState = reorderListScrollState
    header()
    // User scrolling is switched off while a row is being dragged, so the drag gesture is not
    // taken over by the list scroll.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(dialogContentPadding()),
        state = scrollState,
        userScrollEnabled = !reorderListState.isReorderDragging(),
    ) {
        // Passes every argument on in order, with this LazyListScope last, so the items are added
        // to this LazyColumn.
        windowControlButtonConfigurationDialogItems(
            headerContent,
            draftArrangement,
            buttonsById,
            selectedItemIds,
            resources,
            reorderListState,
            reorderListScrollState,
            defaultItemIds,
            defaultSelectedItemIds,
            onArrangementChanged,
            extraSettingsContent,
            this,
        )
    }
}

