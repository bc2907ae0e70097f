/*
 * Supplies the content for each index of a lazy drawer list. Each call looks up the menu item at
 * that index and works out its selected, enabled and arrangement flags from the profile settings
 * held by the class. It then passes everything to WorkspaceMenuItemRow. Arrangement mode is read
 * from arrangingDelegate during composition, so changing that state recomposes the rows. Each
 * handler is wrapped in remember, keyed on the values it captures, so it is rebuilt only when
 * those values change.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement

class WorkspaceDrawerItemContent(
    private val items: List<WorkspaceMenuItemDefinition>,
    private val currentProfilePath: String,
    private val appearanceMode: AppearanceMode,
    private val screenOrientationLock: ScreenOrientationLock,
    private val systemInDarkTheme: Boolean,
    private val tipOnLongTouch: Boolean,
    private val currentBibleReference: BibleReference,
    private val mainItems: List<MainMenuItemDefinition>,
    private val onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    private val arrangement: MainMenuArrangement,
    private val menuActions: WorkspaceMenuActionHandlers,
    private val reorderListState: VerticalReorderListState,
    private val listState: LazyListState,
    private val arrangingDelegate: MutableState<Boolean>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        ) {
            // This throws IndexOutOfBoundsException if the lazy list reports more items than items
            // holds, so the list must be sized from this same list.
            val item = items[index]
            val itemDetails = menuItemDetails(item, currentProfilePath)
            val isSelected = item.isSelected(
                appearanceMode = appearanceMode,
                screenOrientationLock = screenOrientationLock,
                systemInDarkTheme = systemInDarkTheme,
                tipOnLongTouch = tipOnLongTouch,
            )
            val isEnabled = item.action.isEnabled(currentBibleReference)
            val isArranging = arrangingDelegate.value
            // This is true only for the SYSTEM appearance mode, and every other mode yields false.
            val isNightModeMode = appearanceMode == AppearanceMode.SYSTEM
            // This reads the same state as isArranging, so the two flags are always equal within
            // one composition.
            val isReorderable = arrangingDelegate.value

            // Arrangement state for main menu drag-drop ordered list
            val itemKey = item.id
            val itemIndex = index
            // The count comes from mainItems, not items, so it can differ from the size of the
            // list that index refers to.
            val itemsCount = mainItems.size
            // Outside arrangement mode this is null and its remembered instance leaves the
            // composition, so a fresh action is built each time arrangement mode turns on.
            val arrangeItemAction: (() -> Unit)? = if (arrangingDelegate.value)
                remember(onMainMenuArrangementChanged, arrangement, item) {
                    ArrangementItemAction(arrangement, item, onMainMenuArrangementChanged)
                }
            else
                null
            // The long-click handler is enabled only outside arrangement mode, as read in this
            // composition, so a long press cannot compete with reordering.
            val onLongClick = menuItemLongClick(
                item = item,
                enabled = !arrangingDelegate.value,
                action = remember(menuActions, currentBibleReference, item) {
                    MenuItemAction(item, menuActions, currentBibleReference)
                },
            )
            // Unlike arrangeItemAction, the move action exists in both modes, and its keys match
            // the arrangement action's keys.
            val arrangeMoveItemAction: (Int) -> Unit =
                    remember(onMainMenuArrangementChanged, arrangement, item) {
                        MainMenuMoveAction(arrangement, item, onMainMenuArrangementChanged)
                    }

            // arrangeOrderedListId is the same fixed string for every row.
            WorkspaceMenuItemRow(
                item = item,
                isSelected = isSelected,
                isEnabled = isEnabled,
                isArranging = isArranging,
                isNightModeMode = isNightModeMode,
                isReorderable = isReorderable,
                reorderListState = reorderListState,
                listState = listState,
                arrangeItemKey = itemKey,
                arrangeItemIndex = itemIndex,
                arrangeItemsCount = itemsCount,
                arrangeOrderedListId = "workspace_main_menu",
                arrangeMoveItemAction = arrangeMoveItemAction,
                arrangeItemAction = arrangeItemAction,
                arrangeDropAction = remember(menuActions, currentBibleReference, item) {
                    // This is keyed like the long-click action, so it is rebuilt when menuActions,
                    // the Bible reference or the item changes.
                    MenuItemDropAction(item, menuActions, currentBibleReference)
                },
                onLongClick = onLongClick,
                onFollowSystemDarkModeChanged = menuActions.onFollowSystemDarkModeChanged,
                onProfileDeviceSettingsAction = menuActions.onProfileDeviceSettingsAction,
                profileMenuDelegate = itemDetails,
            )
    }
}
