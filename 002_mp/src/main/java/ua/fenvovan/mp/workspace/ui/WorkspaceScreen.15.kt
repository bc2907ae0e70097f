package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.draggable2D
import androidx.compose.foundation.gestures.rememberDraggable2DState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.overlay.UiOverlayTracker
import ua.fenvovan.mp.data.sync.CloudSyncErrorIndicator
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingProgress
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.feature.annotation.AnnotationBibleCreateRequest
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseRequest
import ua.fenvovan.mp.feature.dictionary.indexing.DictionariesIndexingChip
import ua.fenvovan.mp.feature.memorize.MemorizeBibleCreateRequest
import ua.fenvovan.mp.feature.profile.ProfileDeviceSettingsAction
import ua.fenvovan.mp.feature.subheading.SubheadingsRequest
import ua.fenvovan.mp.feature.sync.CloudSyncErrorChip
import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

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

// Resolves no label for any key.
private fun noValueLabel(key: String): String? = null

private fun windowTopEdge(window: WorkspaceWindow): Comparable<*> = window.bounds.yFraction

private fun windowLeftEdge(window: WorkspaceWindow): Comparable<*> = window.bounds.xFraction

@Composable
private fun RowScope.WorkspaceStatusChips(
    indexingCoordinator: DictionaryLookupIndexingCoordinator,
    cloudSyncErrorIndicator: CloudSyncErrorIndicator,
    onEvent: (WorkspaceUiEvent) -> Unit,
    indexingProgress: State<DictionaryLookupIndexingProgress>,
    cloudSyncErrorVisible: State<Boolean>,
) {
    DictionariesIndexingChip(
        indexingProgress.value,
        remember(indexingCoordinator) { indexingCoordinator::cancel },
    )
    if (cloudSyncErrorVisible.value) {
        CloudSyncErrorChip(
            remember(cloudSyncErrorIndicator, onEvent) {
                {
                    // The error is dismissed before cloud sync opens, so the chip is gone when the
                    // user returns.
                    cloudSyncErrorIndicator.dismiss()
                    onEvent(WorkspaceUiEvent.OpenCloudSync)
                }
            },
        )
    }
}

private fun pushWorkspaceOverlay(onEvent: (WorkspaceUiEvent) -> Unit, overlay: WorkspaceOverlay) {
    onEvent(WorkspaceUiEvent.PushOverlay(overlay))
}

private fun requestAnnotationsContentReloadThen(
    scope: CoroutineScope,
    annotationsContentReloadRequestId: MutableState<Long>,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    onLaidOut: () -> Unit,
) {
    // The counter is raised before the wait starts, so only layouts that report this id or a later
    // one count. Earlier layouts do not.
    val requestId = annotationsContentReloadRequestId.value + 1L
    annotationsContentReloadRequestId.value = requestId
    scope.launch {
        // Waits until the annotations windows have been laid out for this request.
        snapshotFlow { annotationsLaidOutByWindow.values.all { it >= requestId } }.first { it }
        onLaidOut()
    }
}

private fun openAnnotationsForVerse(
    onEvent: (WorkspaceUiEvent) -> Unit,
    state: WorkspaceScreenState,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    request: AnnotationsForVerseRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(request.windowId))
    // A blank active collection falls back to "main".
    val collectionId = state.activeAnnotationCollection.ifBlank { "main" }
    pushOverlay(WorkspaceOverlay.AnnotationsForVerse(request.copy(collectionId = collectionId)))
}

private fun handleAnnotationBibleCreate(
    onEvent: (WorkspaceUiEvent) -> Unit,
    state: WorkspaceScreenState,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    profilePrefs: ProfilePrefs,
    annotationsContentReloadRequestId: MutableState<Long>,
    request: AnnotationBibleCreateRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(request.windowId))
    val collectionId = state.activeAnnotationCollection.ifBlank { "main" }
    val fullRequest = request.copy(collectionId = collectionId)
    if (request.forceEditor) {
        pushOverlay(WorkspaceOverlay.AnnotationBibleEditor(fullRequest))
    } else {
        // Blank active collections were already mapped to "main" above, so the repository always
        // gets a non-blank id.
        scope.launch {
            val created = dependencies.annotationRepository.createBibleAnnotation(collectionId, fullRequest, profilePrefs)
            if (created) {
                // On success the reload counter is bumped without waiting for layout. On failure
                // the user gets the editor with the same request instead.
                annotationsContentReloadRequestId.value = annotationsContentReloadRequestId.value + 1L
            } else {
                pushOverlay(WorkspaceOverlay.AnnotationBibleEditor(fullRequest))
            }
        }
    }
}

private fun toggleMoveResizeWindow(
    bumpMoveResizeActivity: () -> Unit,
    moveResizeWindowId: MutableState<String?>,
    windowId: String,
) {
    // Tapping the window that is already selected clears the selection. Choosing another window
    // selects it and counts as activity.
    if (moveResizeWindowId.value == windowId) {
        moveResizeWindowId.value = null
    } else {
        moveResizeWindowId.value = windowId
        bumpMoveResizeActivity()
    }
}

private fun handleMemorizeBibleCreate(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    memorizePassageAlreadyExistsMessage: String,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    memorizeToastMessage: MutableState<String?>,
    request: MemorizeBibleCreateRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(request.windowId))
    // A blank memorize collection falls back to "main". The passage is added there, and the
    // overlay opens on the same collection.
    val preferredCollectionId = profilePrefs.memorize.activeCollectionId.ifBlank { "main" }
    scope.launch {
        val added = dependencies.memorizeRepository.addBiblePassage(preferredCollectionId, request, profilePrefs)
        if (added) {
            pushOverlay(WorkspaceOverlay.Memorize(preferredCollectionId))
        } else {
            // A false result only shows the already-exists message. No overlay is pushed.
            memorizeToastMessage.value = memorizePassageAlreadyExistsMessage
        }
    }
}

private fun DisposableEffectScope.trackDrawerOverlay(
    drawerState: DrawerState,
    workspaceUiOverlayTracker: UiOverlayTracker,
): DisposableEffectResult {
    // Each onOverlayShown is paired with exactly one onOverlayHidden when this effect leaves. A
    // drawer that is closed when the effect starts registers nothing, so the tracker's count stays
    // balanced.
    return if (drawerState.isOpen) {
        workspaceUiOverlayTracker.onOverlayShown()
        onDispose { workspaceUiOverlayTracker.onOverlayHidden() }
    } else {
        onDispose { }
    }
}

private fun requestSystemExit(systemExitConfirmation: SystemExitConfirmation, leaveApp: () -> Unit) {
    systemExitConfirmation.request(leaveApp)
}

private fun closeDrawerThen(scope: CoroutineScope, drawerState: DrawerState, action: () -> Unit) {
    scope.launch {
        // close() suspends until the drawer has finished closing. If the coroutine is cancelled
        // meanwhile, action never runs.
        drawerState.close()
        action()
    }
}

// The active window's id if it shows a Bible, otherwise the first shown Bible window's id.
private fun activeBibleWindowIdOr(
    windows: List<WorkspaceWindow>,
    firstShownBibleWindowId: String?,
    activeWindowId: String?,
): String? {
    // A null activeWindowId, or an active window that is not a Bible, falls back to
    // firstShownBibleWindowId, which may itself be null.
    return windows.firstOrNull { it.id == activeWindowId }
        ?.takeIf { it.content is WorkspaceWindowContent.Bible }
        ?.id
        ?: firstShownBibleWindowId
}

private fun selectScreenOrientationLock(
    closeDrawerThen: (() -> Unit) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    lock: ScreenOrientationLock,
) {
    // The orientation lock is applied only after the drawer has closed.
    closeDrawerThen {
        onEvent(WorkspaceUiEvent.ScreenOrientationLockSelected(lock))
    }
}

private fun toggleTipOnLongTouch(
    tipOnLongTouch: Boolean,
    onEvent: (WorkspaceUiEvent) -> Unit,
    tipOnLongTouchExplanation: String,
    tipOnLongTouchToastMessage: MutableState<String?>,
) {
    val next = !tipOnLongTouch
    onEvent(WorkspaceUiEvent.TipOnLongTouchChanged(next))
    // The explanation is shown only when the option is turned on, not when it is turned off.
    if (next) {
        tipOnLongTouchToastMessage.value = tipOnLongTouchExplanation
    }
}

private fun changeFollowSystemDarkMode(
    onEvent: (WorkspaceUiEvent) -> Unit,
    systemIsNight: Boolean,
    follow: Boolean,
) {
    onEvent(WorkspaceUiEvent.FollowSystemDarkModeChanged(follow, systemIsNight))
}

private fun runProfileDeviceSettingsAction(
    closeDrawerThen: (() -> Unit) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    action: ProfileDeviceSettingsAction,
) {
    // The profile device settings action is sent only after the drawer has closed.
    closeDrawerThen {
        val event = when (action) {
            ProfileDeviceSettingsAction.PUSH -> WorkspaceUiEvent.PushActiveProfileDeviceSettings
            ProfileDeviceSettingsAction.ADOPT -> WorkspaceUiEvent.AdoptActiveProfileDeviceSettings
        }
        onEvent(event)
    }
}

private fun openSubheadings(
    windows: List<WorkspaceWindow>,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    activeWindowId: String?,
) {
    val window = windows.firstOrNull { it.id == activeWindowId }
    // If the active window is missing or does not show a Bible, no overlay is pushed.
    val bible = window?.content as? WorkspaceWindowContent.Bible
    if (window != null && bible != null) {
        pushOverlay(
            WorkspaceOverlay.Subheadings(
                SubheadingsRequest(
                    window.id,
                    bible.moduleAbbreviation,
                    bible.currentBibleReference().bookNumber,
                ),
            ),
        )
    }
}

private fun presentBookNumbers(
    presentBookNumbersByModule: Map<String, List<Int>>,
    abbreviation: String,
): List<Int> {
    // A module with no entry is treated as having no books.
    return presentBookNumbersByModule[abbreviation] ?: emptyList()
}

// Keys join the module abbreviation and the book number with a NUL character.
private fun maxChapterNumber(
    maxChapterNumberByModuleBook: Map<String, Int>,
    abbreviation: String,
    bookNumber: Int,
): Int? {
    return maxChapterNumberByModuleBook["$abbreviation\u0000$bookNumber"]
}

private fun forwardOverlay(pushOverlay: (WorkspaceOverlay) -> Unit, overlay: WorkspaceOverlay) {
    pushOverlay(overlay)
}
