package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement

@Composable
private fun WorkspaceDrawer(
    drawerOpen: Boolean,
    onArrangingChanged: (Boolean) -> Unit,
    appVersion: String,
    appearanceMode: AppearanceMode,
    systemInDarkTheme: Boolean,
    screenOrientationLock: ScreenOrientationLock,
    tipOnLongTouch: Boolean = false,
    mainMenuArrangement: MainMenuArrangement,
    currentBibleReference: BibleReference,
    currentProfilePath: String,
    menuActions: WorkspaceMenuActionHandlers,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
) {
    val arranging = remember { mutableStateOf(false) }
    // Reports every change of the arranging mode to the caller.
    LaunchedEffect(arranging.value) {
        // This also runs once when the drawer first composes, so the caller receives false before
        // any user toggle.
        onArrangingChanged(arranging.value)
    }
    // Closing the drawer leaves the arranging mode.
    LaunchedEffect(drawerOpen) {
        if (!drawerOpen) arranging.value = false
    }
    // Normalize first so that the groups, the main items and every move callback all work from the
    // same arrangement.
    val arrangement = WorkspaceMainMenuArrangements.normalizedForMenuSource(mainMenuArrangement)
    val menuGroups = platformWorkspaceMenuGroups()
    val groups = WorkspaceMainMenuArrangements.arrangedGroups(menuGroups, arrangement)
    val itemsById = itemsById(menuGroups)
    // Ids with no matching item in the platform menu groups are dropped, and the order follows
    // mainItemIds.
    val mainItems = arrangement.mainItemIds.mapNotNull(itemsById::get)
    val listState = rememberLazyListState()
    val reorderListState = rememberVerticalReorderListState()
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxHeight(),
    ) {
        val configuration = LocalConfiguration.current
        // The cap leaves 180dp of screen height for the rest of the layout, but never drops below
        // 180dp. For example, a 640dp screen gives 460dp and a 300dp screen gives 180dp.
        val listMaxHeight =
            (configuration.screenHeightDp.dp - 180.dp).coerceAtLeast(180.dp)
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
}
