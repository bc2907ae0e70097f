package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.control.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_arrange
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_done
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

// Drawer and menu pieces of the workspace screen: the navigation history menu,
// the chapter lookup used by the window control actions, and the drawer's main
// and group menu entries.
@Composable
private fun WorkspaceNavigationHistoryMenu(
    items: List<String>,
    highlightIndex: Int,
    onDismissRequest: () -> Unit,
    onItemClick: (Int) -> Unit,
) {
    // The menu stays open only while there are entries; passing an empty list closes it.
    InterfaceDropdownMenu(
        expanded = items.isNotEmpty(),
        onDismissRequest = onDismissRequest,
    ) {
        // The click lambda is remembered per index and callback, so unchanged entries get the same
        // instance across recompositions.
        items.forEachIndexed { index, itemText ->
            val onClick = remember(onItemClick, index) { { onItemClick(index) } }
            // Only the entry at highlightIndex is marked; an index outside the list (for example
            // -1) marks none.
            InterfaceComboBoxMenuItem(
                selected = index == highlightIndex,
                onClick = onClick,
            ) {
                Text(
                    text = itemText,
                )
            }
        }
    }
}

/**
 * Null when the lookup has no chapter count for this module and book.
 */
private fun chapterCountFor(
    maxChapterNumberForBook: (moduleAbbreviation: String, bookNumber: Int) -> Int?,
    content: WorkspaceWindowContent.Bible,
    bookNumber: Int,
): Int? = maxChapterNumberForBook(content.moduleAbbreviation, bookNumber)

/**
 * Always empty, whatever abbreviation is passed.
 */
private fun noBooksFor(moduleAbbreviation: String): List<Nothing> = emptyList()

/**
 * Always null, meaning the chapter count is unknown.
 */
private fun noChapterCountFor(moduleAbbreviation: String, bookNumber: Int): Int? = null

private fun onArrangingChanged(arranging: MutableState<Boolean>, value: Boolean) {
    arranging.value = value
}

@Composable
private fun arrangeMenuIcon(arranging: MutableState<Boolean>) {
    Icon(
        imageVector = FenvoVanIcons.moreVertical,
        contentDescription = stringResource(
            if (arranging.value) Res.string.workspace_menu_done else Res.string.workspace_menu_arrange,
        ),
        modifier = Modifier.size(WorkspaceDimensions.drawerHeaderIconSize.scaledByInterface()),
        tint = if (arranging.value) {
            interfaceStyleColors().primaryActionForeground
        } else {
            interfaceStyleColors().ancillaryText
        },
    )
}

private fun LazyListScope.drawerMenuContent(
    mainItems: List<WorkspaceMenuItemDefinition>,
    groups: List<WorkspaceMenuGroupDefinition>,
    currentProfilePath: String?,
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    systemInDarkTheme: Boolean,
    tipOnLongTouch: Boolean,
    currentBibleReference: BibleReference,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    arrangement: MainMenuArrangement,
    menuActions: WorkspaceMenuActionHandlers,
    reorderListState: VerticalReorderListState,
    listState: LazyListState,
    arranging: MutableState<Boolean>,
) {
    // The leading item always comes first, before the main entries.
    item(
        content = workspaceScreenLeadingItem,
    )
    // Keys must be unique across the whole lazy list. The "main-" prefix keeps main entry ids
    // apart from group headers and group entries.
    itemsIndexed(
        items = mainItems,
        key = { _, item -> "main-${item.id}" },
    ) { _, item ->
        mainMenuItemContent(
            item = item,
            currentProfilePath = currentProfilePath,
            appearanceMode = appearanceMode,
            screenOrientationLock = screenOrientationLock,
            systemInDarkTheme = systemInDarkTheme,
            tipOnLongTouch = tipOnLongTouch,
            currentBibleReference = currentBibleReference,
            mainItems = mainItems,
            onMainMenuArrangementChanged = onMainMenuArrangementChanged,
            arrangement = arrangement,
            menuActions = menuActions,
            reorderListState = reorderListState,
            listState = listState,
            arranging = arranging,
        )
    }
    // Each group emits a header item followed by its entries. The "group-header-" key cannot clash
    // with entry keys.
    groups.forEachIndexed { groupIndex, group ->
        item(key = "group-header-${group.id}") {
            Spacer(modifier = Modifier.height(WorkspaceDimensions.drawerDividerTopSpacing))
            HorizontalDivider(
                color = interfaceStyleColors().separator,
            )
            // The flag is read inside the item content, so a change recomposes the header.
            val arrangingNow = arranging.value
            // Keyed on arrangement so a move starts from the current arrangement, not from the one
            // captured on first composition.
            val onMoveGroup = remember(onMainMenuArrangementChanged, arrangement, group) {
                { direction: Int ->
                    updateArrangement(
                        onMainMenuArrangementChanged,
                        WorkspaceMainMenuArrangements.withGroupMoved(
                            current = arrangement,
                            groupId = group.id,
                            direction = direction,
                        ),
                    )
                }
            }
            WorkspaceMenuGroupHeader(
                title = group.title,
                arranging = arrangingNow,
                groupIndex = groupIndex,
                groupCount = groups.size,
                id = group.id,
                reorderListState = reorderListState,
                listState = listState,
                onMoveGroup = onMoveGroup,
            )
        }
        // The group id is in the key, so the same entry id can appear in more than one group
        // without a key clash.
        itemsIndexed(
            items = group.items,
            key = { _, item -> "group-${group.id}-${item.id}" },
        ) { _, item ->
            groupMenuItemContent(
                item = item,
                group = group,
                currentProfilePath = currentProfilePath,
                appearanceMode = appearanceMode,
                screenOrientationLock = screenOrientationLock,
                systemInDarkTheme = systemInDarkTheme,
                tipOnLongTouch = tipOnLongTouch,
                currentBibleReference = currentBibleReference,
                arrangement = arrangement,
                onMainMenuArrangementChanged = onMainMenuArrangementChanged,
                menuActions = menuActions,
                reorderListState = reorderListState,
                listState = listState,
                arranging = arranging,
            )
        }
    }
}
