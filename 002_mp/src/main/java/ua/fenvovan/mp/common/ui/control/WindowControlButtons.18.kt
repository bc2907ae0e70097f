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
    // With nothing to show, no strip or padding is emitted.
    if (buttons.isEmpty() && trailingActions.isEmpty()) return

    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        BoxWithConstraints(contentAlignment = Alignment.Center) {
            // Buttons and trailing actions share one row, one cell each. The floor of 1 keeps the
            // division defined.
            val rowCount = maxOf(1, buttons.size + trailingActions.size)
            // Subtracts the scaffold's horizontal content padding on both sides. Flooring at 1dp
            // keeps sizes positive when the strip is narrower than its padding.
            val usableWidth = (maxWidth - WINDOW_CONTROL_HORIZONTAL_PADDING * 2).coerceAtLeast(1.dp)
            val cellWidth = usableWidth / rowCount
            // Buttons are square, capped at the max size, and shrink so each cell keeps a gap. For
            // example, 300dp of usable width across 6 items gives 50dp cells, so each button is
            // 50dp minus the gap unless the max is smaller.
            val widthBoundButtonSize = minOf(
                WINDOW_CONTROL_BUTTON_MAX_SIZE,
                cellWidth - WINDOW_CONTROL_BUTTON_GAP,
            ).coerceAtLeast(1.dp)

            WindowControlStripScaffold(
                modifier = Modifier.fillMaxWidth(),
                showShadow = false,
                colors = colors,
                elevationScale = elevationScale,
                attachedEdge = attachedEdge,
                contentPadding = PaddingValues(horizontal = WINDOW_CONTROL_HORIZONTAL_PADDING),
            ) {
                // SpaceBetween spreads the fixed-size items evenly, and fill = false keeps the
                // weights from stretching them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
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
    // With neither buttons nor trailing actions, nothing is drawn, not even the chrome background.
    if (buttons.isEmpty() && trailingActions.isEmpty()) {
        return
    }
    // Explicit colors take precedence over the current interface style.
    val resolvedColors = colors ?: interfaceStyleColors()
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(resolvedColors.windowControlChromeBackground),
        contentAlignment = Alignment.Center,
    ) {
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


// Losing body of WindowControlButtonConfigurationDialog from WindowControlButtons.kt (header and
// rows through WindowControlButtonConfigurationHeader and WindowControlButtonConfigurationOrderRows).
    // Select all copies orderedItemIds, so the selection follows the current order. The system
    // default ignores the current draft and starts from defaultItemIds.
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
                // Each callback copies draftArrangement as it is at call time, so consecutive
                // edits build on one another.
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

