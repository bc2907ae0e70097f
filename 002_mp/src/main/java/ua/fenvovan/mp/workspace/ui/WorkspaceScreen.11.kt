package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionOpenTarget
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.profiles_default_name
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType

/**
 * Only the night-mode, orientation-lock and long-touch-tip actions can show as selected. Every
 * other action always reports false.
 */
private fun WorkspaceMenuItemDefinition.isSelected(
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    systemInDarkTheme: Boolean = false,
    tipOnLongTouch: Boolean = false,
): Boolean = when (action) {
    WorkspaceMenuAction.TOGGLE_NIGHT_MODE -> when (appearanceMode) {
        AppearanceMode.NIGHT -> true
        AppearanceMode.DAY -> false
        // SYSTEM mode shows the night toggle as on exactly when the system is in dark theme.
        AppearanceMode.SYSTEM -> systemInDarkTheme
    }
    WorkspaceMenuAction.LOCK_PORTRAIT_ORIENTATION -> screenOrientationLock == ScreenOrientationLock.PORTRAIT
    WorkspaceMenuAction.LOCK_LANDSCAPE_ORIENTATION -> screenOrientationLock == ScreenOrientationLock.LANDSCAPE
    WorkspaceMenuAction.TOGGLE_TIP_ON_LONG_TOUCH -> tipOnLongTouch
    else -> false
}

private fun mainMenuFavoriteOverflowButtons(
    arrangement: MainMenuArrangement,
    currentBibleReference: BibleReference?,
    appearanceMode: AppearanceMode = AppearanceMode.SYSTEM,
    screenOrientationLock: ScreenOrientationLock = ScreenOrientationLock.SYSTEM,
    systemInDarkTheme: Boolean = false,
    tipOnLongTouch: Boolean = false,
): List<WindowControlButtonDescriptor> {
    // The arrangement is normalized before lookup, so the ids iterated below are the normalized
    // ones, not the raw profile ids.
    val menuArrangement = WorkspaceMainMenuArrangements.normalizedForMenuSource(arrangement)
    val definitionsById = itemsById(platformWorkspaceMenuGroups())
    // Button order follows mainItemIds. An id with no definition in the platform menu groups is
    // silently dropped, so the list can be shorter than the arrangement.
    return menuArrangement.mainItemIds.mapNotNull { itemId ->
        definitionsById[itemId]?.let { definition ->
            WindowControlButtonDescriptor(
                mainMenuOverflowButtonId(definition.id),
                definition.title,
                definition.displayedIcon(),
                definition.action.isEnabled(currentBibleReference),
                definition.isSelected(
                    appearanceMode = appearanceMode,
                    screenOrientationLock = screenOrientationLock,
                    systemInDarkTheme = systemInDarkTheme,
                    tipOnLongTouch = tipOnLongTouch,
                ),
                longTouchProfileDependent = definition.longTouchTitle(
                    isSystemProfile = appearanceMode == AppearanceMode.SYSTEM,
                ),
            )
        }
    }
}

/**
 * No orientation lock is passed, so it stays SYSTEM and neither lock item ever shows as selected
 * here. The default mode is DAY, not SYSTEM as in the private function.
 */
fun mainMenuFavoriteControlButtons(
    arrangement: MainMenuArrangement,
    currentBibleReference: BibleReference?,
    appearanceMode: AppearanceMode = AppearanceMode.DAY,
    systemInDarkTheme: Boolean = false,
    tipOnLongTouch: Boolean = false,
): List<WindowControlButtonDescriptor> =
    mainMenuFavoriteOverflowButtons(
        arrangement = arrangement,
        currentBibleReference = currentBibleReference,
        appearanceMode = appearanceMode,
        systemInDarkTheme = systemInDarkTheme,
        tipOnLongTouch = tipOnLongTouch,
    )

fun WorkspaceMenuAction.isEnabled(currentBibleReference: BibleReference?): Boolean {
    // This runs first, so every action that needs a position is disabled while no Bible reference
    // is set, whatever the later checks say.
    if (requiresCurrentBiblePosition() && currentBibleReference == null) return false
    // Word usage statistics also needs the module of the current Bible position.
    if (this == WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS) return !currentBibleReference?.moduleAbbreviation.isNullOrBlank()
    // This is an exhaustive expression over the enum with no else branch. A new action fails to
    // compile until it is listed here.
    return when (this) {
        WorkspaceMenuAction.OPEN_REMARKS,
        WorkspaceMenuAction.OPEN_RANDOM_VERSE,
        WorkspaceMenuAction.OPEN_APPEARANCE_STYLE,
        WorkspaceMenuAction.LOCK_PORTRAIT_ORIENTATION,
        WorkspaceMenuAction.LOCK_LANDSCAPE_ORIENTATION,
        WorkspaceMenuAction.TOGGLE_NIGHT_MODE,
        WorkspaceMenuAction.ADD_BIBLE_WINDOW,
        WorkspaceMenuAction.OPEN_WINDOW_ARRANGEMENT,
        WorkspaceMenuAction.MANAGE_MODULES,
        WorkspaceMenuAction.OPEN_IMPORT,
        WorkspaceMenuAction.OPEN_EXPORT,
        WorkspaceMenuAction.OPEN_SETTINGS,
        WorkspaceMenuAction.OPEN_TROUBLESHOOT,
        WorkspaceMenuAction.OPEN_CLOUD_LOGIN,
        WorkspaceMenuAction.OPEN_ANNOTATIONS,
        WorkspaceMenuAction.OPEN_READING_PLACES,
        WorkspaceMenuAction.OPEN_READING_PLANS,
        WorkspaceMenuAction.OPEN_BIBLE_SEARCH,
        WorkspaceMenuAction.OPEN_SUBHEADINGS,
        WorkspaceMenuAction.ADD_COMMENTARY_WINDOW,
        WorkspaceMenuAction.ADD_DICTIONARY_WINDOW,
        WorkspaceMenuAction.OPEN_COMMENTARY_SEARCH,
        WorkspaceMenuAction.OPEN_NOTES_SEARCH,
        WorkspaceMenuAction.OPEN_DICTIONARY_TOPIC_LOOKUP,
        WorkspaceMenuAction.OPEN_DICTIONARY_SEARCH,
        WorkspaceMenuAction.OPEN_NOTES,
        WorkspaceMenuAction.OPEN_CONTENT_SCALE,
        WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS,
        WorkspaceMenuAction.OPEN_DASHBOARD,
        WorkspaceMenuAction.OPEN_PROFILES,
        WorkspaceMenuAction.OPEN_BOOK_ABBREVIATIONS,
        WorkspaceMenuAction.OPEN_MEMORIZE,
        WorkspaceMenuAction.OPEN_HELP,
        WorkspaceMenuAction.EXIT,
        WorkspaceMenuAction.TOGGLE_TIP_ON_LONG_TOUCH -> true
    }
}

/**
 * Only these actions depend on a current Bible reference. All others stay enabled when it is null.
 */
private fun WorkspaceMenuAction.requiresCurrentBiblePosition(): Boolean = when (this) {
    WorkspaceMenuAction.OPEN_REMARKS,
    WorkspaceMenuAction.OPEN_RANDOM_VERSE,
    WorkspaceMenuAction.OPEN_ANNOTATIONS,
    WorkspaceMenuAction.OPEN_READING_PLACES,
    WorkspaceMenuAction.OPEN_READING_PLANS,
    WorkspaceMenuAction.OPEN_BIBLE_SEARCH,
    WorkspaceMenuAction.OPEN_SUBHEADINGS,
    WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS,
    WorkspaceMenuAction.OPEN_DASHBOARD,
    WorkspaceMenuAction.OPEN_MEMORIZE -> true
    else -> false
}

@Composable
private fun menuItemDetails(item: WorkspaceMenuItemDefinition, currentProfilePath: String?): String? =
    if (item.action == WorkspaceMenuAction.OPEN_PROFILES) activeProfileDisplayName(currentProfilePath) else null

@Composable
private fun activeProfileDisplayName(currentProfilePath: String?): String {
    // A null or blank path falls back to the default profile path, so the localized default name
    // is shown.
    val path = currentProfilePath?.takeIf { it.isNotBlank() } ?: "user/profiles/default.profile.json"
    return if (Profile.isDefaultPath(path)) {
        stringResource(Res.string.profiles_default_name)
    } else {
        Profile.baseNameFromPath(path)
    }
}

private fun openBiblePositionFromButton(
    windowId: String,
    target: BiblePositionOpenTarget,
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
) {
    // The window is focused before any overlay changes, so the pushed overlay belongs to the
    // focused window.
    onEvent(WorkspaceUiEvent.WindowFocus(windowId))
    onEvent(WorkspaceUiEvent.DismissOverlayOfType(WorkspaceOverlaySingletonType.ModuleSelection))
    when (target) {
        BiblePositionOpenTarget.SELECTION -> {
            // Selection and entry exclude each other. The other one is dismissed before the new
            // overlay is pushed, so at most one of them is open.
            onEvent(WorkspaceUiEvent.DismissOverlayOfType(WorkspaceOverlaySingletonType.PositionEntry))
            pushOverlay(WorkspaceOverlay.PositionSelection(windowId))
        }
        BiblePositionOpenTarget.ENTRY -> {
            onEvent(WorkspaceUiEvent.DismissOverlayOfType(WorkspaceOverlaySingletonType.PositionSelection))
            pushOverlay(WorkspaceOverlay.PositionEntry(windowId))
        }
    }
}

@Composable
private fun DrawerSectionHeader(text: StringResource) {
    Text(
        text = stringResource(text),
        modifier = Modifier.padding(
            PaddingValues(
                start = UiDimensions.spaceXl,
                top = 14.dp.scaledByInterface(),
                bottom = UiDimensions.spaceSm.scaledByInterface(),
            )
        ),
        style = MaterialTheme.typography.labelMedium,
        color = interfaceStyleColors().ancillaryText,
        fontWeight = FontWeight.SemiBold,
    )
}
