package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.platformLazyScrollDrag
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_name
import ua.fenvovan.mp.shared.generated.resources.main_menu_reset_description

/**
 * Drawer sheet layout: a title row with the app name, the version and the arranging controls,
 * followed by the scrollable menu list with its scrollbar.
 */
@Composable
private fun ColumnScope.workspaceDrawerSheetContent(
    arrangement: MainMenuArrangement,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    systemInDarkTheme: Boolean,
    currentBibleReference: BibleReference,
    tipOnLongTouch: Boolean,
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    currentProfilePath: String,
    appVersion: String,
    menuActions: WorkspaceMenuActionHandlers,
    mainItems: List<*>,
    groups: List<*>,
    listState: LazyListState,
    arranging: MutableState<Boolean>,
    reorderListState: VerticalReorderListState,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxSize().padding(WorkspaceDimensions.drawerContentPadding),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().padding(WorkspaceDimensions.drawerTitleRowPadding),
        ) {
            // The weight(1f) lets the title and version take all spare width. This pushes the
            // reset and toggle buttons to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.app_name),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = interfaceStyleColors().foreground,
                )
                Text(
                    text = appVersion,
                    style = MaterialTheme.typography.labelSmall,
                    color = interfaceStyleColors().ancillaryText,
                )
            }
            // While arranging, a "reset" button restores the default arrangement.
            if (arranging.value) {
                // Reset sends MainMenuArrangement.DEFAULT through the same update path as other
                // arrangement changes. It leaves arranging.value unchanged, so arranging mode
                // stays on after a reset.
                TextButton(
                    onClick = { workspaceDrawerUpdateArrangement(onMainMenuArrangementChanged, MainMenuArrangement.DEFAULT) },
                    modifier = Modifier.nonFocusable(),
                ) {
                    Icon(
                        imageVector = Icons.Default.RestartAlt,
                        contentDescription = stringResource(Res.string.main_menu_reset_description),
                    )
                }
            }
            // Switches the arranging mode on and off; while on, the toggle gets a
            // circular primary-action background.
            val arrangingBackground = if (arranging.value) {
                interfaceStyleColors().primaryActionBackground
            } else {
                Color.Transparent
            }
            // The clip comes before the background so the highlight is drawn as a circle. If the
            // order were swapped, the highlight would fill the button's square bounds.
            IconToggleButton(
                checked = arranging.value,
                onCheckedChange = { arranging.value = it },
                modifier = Modifier
                    .nonFocusable()
                    .clip(CircleShape)
                    .background(arrangingBackground),
            ) {
                arrangingToggleIcon(arranging)
            }
        }
        // The Box stacks the scrollbar over the list instead of placing it beside the list. The
        // scrollbar is declared after the list, so it draws on top. It shares the list's
        // listState, so it follows the current scroll position.
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(WorkspaceDimensions.drawerItemSpacing),
                modifier = Modifier.fillMaxSize().platformLazyScrollDrag(listState),
            ) {
                // The arranging state, the arrangement, its change callback and both list states
                // are passed down to the items. A change made by the toggle or the reset button
                // therefore reaches the rows through these shared objects.
                workspaceDrawerMainItems(
                    mainItems = mainItems,
                    groups = groups,
                    arranging = arranging,
                    currentProfilePath = currentProfilePath,
                    appearanceMode = appearanceMode,
                    screenOrientationLock = screenOrientationLock,
                    systemInDarkTheme = systemInDarkTheme,
                    tipOnLongTouch = tipOnLongTouch,
                    currentBibleReference = currentBibleReference,
                    onMainMenuArrangementChanged = onMainMenuArrangementChanged,
                    arrangement = arrangement,
                    menuActions = menuActions,
                    reorderListState = reorderListState,
                    listState = listState,
                )
            }
            LazyListScrollBar(listState)
        }
    }
}
