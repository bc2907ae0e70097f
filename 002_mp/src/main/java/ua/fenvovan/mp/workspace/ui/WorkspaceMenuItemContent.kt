/*
 * Renders one row of a workspace menu group inside a lazy list: an instance captures the group's
 * items, profile and appearance settings, the current main-menu arrangement and the action
 * handlers, and each call with an item index draws the row at that index. For that item it derives
 * whether it is selected, enabled, currently in the main menu and being arranged, then builds the
 * click and arrangement callbacks. Callbacks are wrapped in remember keyed on the values they
 * capture, so they are rebuilt only when those inputs change. Everything is handed to
 * WorkspaceMenuItemRow.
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

internal class WorkspaceMenuItemContent(
    private val items: List<WorkspaceMenuItemDefinition>,
    private val currentProfilePath: String,
    private val appearanceMode: AppearanceMode,
    private val screenOrientationLock: ScreenOrientationLock,
    private val systemInDarkTheme: Boolean,
    private val tipOnLongTouch: Boolean,
    private val currentBibleReference: BibleReference,
    private val arrangement: MainMenuArrangement,
    private val group: WorkspaceMenuGroupDefinition,
    private val onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    private val menuActions: WorkspaceMenuActionHandlers,
    private val reorderListState: VerticalReorderListState,
    private val listState: LazyListState,
    private val arrangingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be in bounds for items, otherwise List.get throws
        // IndexOutOfBoundsException.
        val item = items[index]
        val details = item.menuItemDetails(currentProfilePath)
        val selected = item.isSelected(
            appearanceMode = appearanceMode,
            screenOrientationLock = screenOrientationLock,
            systemInDarkTheme = systemInDarkTheme,
            tipOnLongTouch = tipOnLongTouch,
        )
        val enabled = item.action.isEnabled(currentBibleReference)
        // Reading the MutableState during composition makes this row recompose whenever arranging
        // mode is toggled.
        val arranging = arrangingState.value
        val appearanceModeIsSystem = appearanceMode == AppearanceMode.SYSTEM
        // The row is shown as part of the main menu only if its id appears in the arrangement's
        // main item ids.
        val existsInMainMenu = item.id in arrangement.mainItemIds
        // Moving items in and out of the main menu is only offered while arranging
        val onMenuItemArrangementChange = if (arrangingState.value) {
            // The arrangement is a remember key, so the handler never keeps an outdated
            // arrangement after the user changes it.
            remember(onMainMenuArrangementChanged, arrangement, item) {
                arrangementChangeHandler(arrangement, item, onMainMenuArrangementChanged)
            }
        } else {
            // Outside arranging mode the row receives no arrangement-change handler.
            null
        }
        val menuItemLongClickSettingsAction = remember(menuActions, currentBibleReference, item) {
            menuItemLongClickHandler(item, menuActions, currentBibleReference)
        }
        // The long-click behaviour is recomputed on every composition from the arranging flag, so
        // it switches as soon as the mode changes.
        val onMenuItemLongClick = item.menuItemLongClick(
            isArrangingMode = arrangingState.value,
            onMenuItemSettingsAction = menuItemLongClickSettingsAction,
        )
        // This group-level handler is created whether or not arranging mode is active.
        val onArrangementChange = remember(onMainMenuArrangementChanged, arrangement, group, item) {
            groupArrangementChangeHandler(arrangement, group, item, onMainMenuArrangementChanged)
        }
        val onMenuItemSettingsAction = remember(menuActions, currentBibleReference, item) {
            menuItemSettingsHandler(item, menuActions, currentBibleReference)
        }

        WorkspaceMenuItemRow(
            item = item,
            selected = selected,
            enabled = enabled,
            arranging = arranging,
            appearanceModeIsSystem = appearanceModeIsSystem,
            existsInMainMenu = existsInMainMenu,
            isArrangingMode = arrangingState.value,
            reorderListState = reorderListState,
            lazyListState = listState,
            itemId = item.id,
            itemIndex = index,
            itemCount = group.items.size,
            groupArrangementKey = "group-${group.id}",
            onMenuItemArrangementChange = onMenuItemArrangementChange,
            onArrangementChange = onArrangementChange,
            onMenuItemSettingsAction = onMenuItemSettingsAction,
            onMenuItemLongClick = onMenuItemLongClick,
            onFollowSystemDarkModeChange = menuActions.onFollowSystemDarkModeChanged,
            onProfileDeviceSettingsAction = menuActions.onProfileDeviceSettingsAction,
            details = details,
        )
    }
}
