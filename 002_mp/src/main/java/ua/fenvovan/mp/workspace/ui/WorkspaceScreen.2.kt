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
