/*
 * Defines the workspace drawer menu as a fixed catalog of four groups, where each item pairs a
 * string id with a label resource, an icon and an action, and supplies helpers that adapt that
 * catalog per platform and per profile. Callers read it through getWorkspaceMenuGroups, or through
 * platformWorkspaceMenuGroups, which drops the orientation-lock items when
 * supportsScreenOrientationLock() is false. arrangedItemsBy then reorders a group by a stored id
 * order, and moveItem edits such an order one step at a time. Item ids are the shared key across
 * the file: they drive itemsById lookups, the orientation id set and the overflow-button ids built
 * through MainMenuIds. Long-touch tips and displayed icons are picked from an item's action,
 * partly depending on supportsSystemDarkMode().
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_device_settings
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_edit_appearance_style
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_follow_system_off
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_follow_system_on
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_random_verse_options
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_remarks_for_book
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_annotations
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_appearance_style
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_bible_search
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_book_abbreviations
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_cloud_login
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_commentary_search
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_content_scale
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_dashboard
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_dictionary_search
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_dictionary_topic_lookup
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_exit
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_export
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_group_appearance
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_group_study
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_group_tools
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_group_workspace
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_help
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_import
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_landscape_orientation
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_random_verse
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_reading_places
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_reading_plans
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_remarks
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_settings
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_subheadings
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_memorize
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_modules
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_night_mode
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_notes_search
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_open_bible_window
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_open_commentary_window
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_open_dictionary_window
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_open_note_window
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_portrait_orientation
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_profiles
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_troubleshoot
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_tip_on_long_touch
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_window_arrangement
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_word_usage_statistics

/**
 * The default catalog: group order and item order here are the order used whenever a profile has
 * no stored arrangement for a group. Ids should stay unique across all groups, because itemsById
 * keys by id alone. Only the troubleshoot item passes a fifth argument (the secondary drawer icon
 * size); every other item uses that parameter's default.
 */
private val WorkspaceMenuGroups = listOf(
    WorkspaceMenuGroupDefinition("workspace", Res.string.workspace_menu_group_workspace, listOf(
        WorkspaceMenuItemDefinition("dashboard", Res.string.workspace_menu_dashboard, FenvoVanIcons.beenhere, WorkspaceMenuAction.OPEN_DASHBOARD),
        WorkspaceMenuItemDefinition("new_bible_window", Res.string.workspace_menu_open_bible_window, FenvoVanIcons.openBibleWindow, WorkspaceMenuAction.ADD_BIBLE_WINDOW),
        WorkspaceMenuItemDefinition("new_commentary_window", Res.string.workspace_menu_open_commentary_window, FenvoVanIcons.openCommentaryWindow, WorkspaceMenuAction.ADD_COMMENTARY_WINDOW),
        WorkspaceMenuItemDefinition("new_dictionary_window", Res.string.workspace_menu_open_dictionary_window, FenvoVanIcons.openDictionaryWindow, WorkspaceMenuAction.ADD_DICTIONARY_WINDOW),
        WorkspaceMenuItemDefinition("notes", Res.string.workspace_menu_open_note_window, FenvoVanIcons.openNoteWindow, WorkspaceMenuAction.OPEN_NOTES),
        WorkspaceMenuItemDefinition("content_scale", Res.string.workspace_menu_content_scale, FenvoVanIcons.menuScale, WorkspaceMenuAction.OPEN_CONTENT_SCALE),
        WorkspaceMenuItemDefinition("profiles", Res.string.workspace_menu_profiles, FenvoVanIcons.profiles, WorkspaceMenuAction.OPEN_PROFILES)
    )),
    WorkspaceMenuGroupDefinition("study", Res.string.workspace_menu_group_study, listOf(
        WorkspaceMenuItemDefinition("bible_search", Res.string.workspace_menu_bible_search, FenvoVanIcons.bibleSearch, WorkspaceMenuAction.OPEN_BIBLE_SEARCH),
        WorkspaceMenuItemDefinition("dictionary_topic_lookup", Res.string.workspace_menu_dictionary_topic_lookup, FenvoVanIcons.menuDictionarySearch, WorkspaceMenuAction.OPEN_DICTIONARY_TOPIC_LOOKUP),
        WorkspaceMenuItemDefinition("dictionary_search", Res.string.workspace_menu_dictionary_search, FenvoVanIcons.menuDictionaryArticleSearch, WorkspaceMenuAction.OPEN_DICTIONARY_SEARCH),
        WorkspaceMenuItemDefinition("commentary_search", Res.string.workspace_menu_commentary_search, FenvoVanIcons.menuCommentarySearch, WorkspaceMenuAction.OPEN_COMMENTARY_SEARCH),
        WorkspaceMenuItemDefinition("notes_search", Res.string.workspace_menu_notes_search, FenvoVanIcons.menuNotesSearch, WorkspaceMenuAction.OPEN_NOTES_SEARCH),
        WorkspaceMenuItemDefinition("annotations", Res.string.workspace_menu_annotations, FenvoVanIcons.annotations, WorkspaceMenuAction.OPEN_ANNOTATIONS),
        WorkspaceMenuItemDefinition("remarks", Res.string.workspace_menu_remarks, FenvoVanIcons.menuRemarks, WorkspaceMenuAction.OPEN_REMARKS),
        WorkspaceMenuItemDefinition("subheadings", Res.string.workspace_menu_subheadings, FenvoVanIcons.subheadings, WorkspaceMenuAction.OPEN_SUBHEADINGS),
        WorkspaceMenuItemDefinition("reading_plans", Res.string.workspace_menu_reading_plans, FenvoVanIcons.menuReadingPlans, WorkspaceMenuAction.OPEN_READING_PLANS),
        WorkspaceMenuItemDefinition("reading_places", Res.string.workspace_menu_reading_places, FenvoVanIcons.locationOn, WorkspaceMenuAction.OPEN_READING_PLACES),
        WorkspaceMenuItemDefinition("memorize", Res.string.workspace_menu_memorize, FenvoVanIcons.memorize, WorkspaceMenuAction.OPEN_MEMORIZE),
        WorkspaceMenuItemDefinition("random_verse", Res.string.workspace_menu_random_verse, FenvoVanIcons.randomVerse, WorkspaceMenuAction.OPEN_RANDOM_VERSE),
        WorkspaceMenuItemDefinition("word_usage_statistics", Res.string.workspace_menu_word_usage_statistics, FenvoVanIcons.barChart, WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS)
    )),
    WorkspaceMenuGroupDefinition("appearance", Res.string.workspace_menu_group_appearance, listOf(
        WorkspaceMenuItemDefinition("window_arrangement", Res.string.workspace_menu_window_arrangement, FenvoVanIcons.menuAdaptiveLayout, WorkspaceMenuAction.OPEN_WINDOW_ARRANGEMENT),
        WorkspaceMenuItemDefinition("portrait_orientation", Res.string.workspace_menu_portrait_orientation, FenvoVanIcons.menuPortraitOrientation, WorkspaceMenuAction.LOCK_PORTRAIT_ORIENTATION),
        WorkspaceMenuItemDefinition("landscape_orientation", Res.string.workspace_menu_landscape_orientation, FenvoVanIcons.menuLandscapeOrientation, WorkspaceMenuAction.LOCK_LANDSCAPE_ORIENTATION),
        WorkspaceMenuItemDefinition("appearance_style", Res.string.workspace_menu_appearance_style, FenvoVanIcons.palette, WorkspaceMenuAction.OPEN_APPEARANCE_STYLE),
        WorkspaceMenuItemDefinition("night_mode", Res.string.workspace_menu_night_mode, FenvoVanIcons.nightMode, WorkspaceMenuAction.TOGGLE_NIGHT_MODE)
    )),
    WorkspaceMenuGroupDefinition("tools", Res.string.workspace_menu_group_tools, listOf(
        WorkspaceMenuItemDefinition("modules", Res.string.workspace_menu_modules, FenvoVanIcons.menuModules, WorkspaceMenuAction.MANAGE_MODULES),
        WorkspaceMenuItemDefinition("export", Res.string.workspace_menu_export, FenvoVanIcons.menuExport, WorkspaceMenuAction.OPEN_EXPORT),
        WorkspaceMenuItemDefinition("import", Res.string.workspace_menu_import, FenvoVanIcons.menuImport, WorkspaceMenuAction.OPEN_IMPORT),
        WorkspaceMenuItemDefinition("book_abbreviations", Res.string.workspace_menu_book_abbreviations, FenvoVanIcons.menuBookAbbreviations, WorkspaceMenuAction.OPEN_BOOK_ABBREVIATIONS),
        WorkspaceMenuItemDefinition("settings", Res.string.workspace_menu_settings, FenvoVanIcons.menuSettings, WorkspaceMenuAction.OPEN_SETTINGS),
        WorkspaceMenuItemDefinition("troubleshoot", Res.string.workspace_menu_troubleshoot, FenvoVanIcons.menuTroubleshoot, WorkspaceMenuAction.OPEN_TROUBLESHOOT, WorkspaceDimensions.drawerMenuSecondaryIconSize),
        WorkspaceMenuItemDefinition("cloud_login", Res.string.workspace_menu_cloud_login, FenvoVanIcons.menuCloudLogin, WorkspaceMenuAction.OPEN_CLOUD_LOGIN),
        WorkspaceMenuItemDefinition("tip_on_long_touch", Res.string.workspace_menu_tip_on_long_touch, FenvoVanIcons.menuTipOnLongTouch, WorkspaceMenuAction.TOGGLE_TIP_ON_LONG_TOUCH),
        WorkspaceMenuItemDefinition("help", Res.string.workspace_menu_help, FenvoVanIcons.menuHelp, WorkspaceMenuAction.OPEN_HELP),
        WorkspaceMenuItemDefinition("exit", Res.string.workspace_menu_exit, FenvoVanIcons.menuExit, WorkspaceMenuAction.EXIT)
    ))
)

/**
 * These strings must match the orientation item ids in the catalog exactly;
 * withPlatformAvailableItems filters by this set, so a mismatched id would leave that item visible
 * on platforms without orientation lock.
 */
private val ScreenOrientationMenuItemIds = setOf(
    "portrait_orientation",
    "landscape_orientation"
)

const val MAIN_MENU_OVERFLOW_BUTTON_ID_PREFIX = "main_menu:"

// Overflow buttons that leave the main menu open after activation.
private val MainMenuKeepOpenOverflowButtonIds = setOf(
    mainMenuOverflowButtonId("tip_on_long_touch")
)

/**
 * Returns the unfiltered catalog, so orientation items are included regardless of platform;
 * platformWorkspaceMenuGroups gives only what the current platform supports.
 */
internal fun getWorkspaceMenuGroups(): List<WorkspaceMenuGroupDefinition> = WorkspaceMenuGroups

/**
 * Picks the string shown for a long touch on this item; null means the item has no long-touch tip.
 * The result depends only on the action and, for night mode, on the flag, so items added with
 * other actions get no tip until a branch is added here.
 */
internal fun WorkspaceMenuItemDefinition.longTouchTitle(followSystemDarkMode: Boolean): StringResource? =
    when (action) {
        // Night mode gets a tip only where supportsSystemDarkMode() is true, and the tip reflects
        // the current setting: followSystemDarkMode = true selects the follow-system-on text,
        // false the follow-system-off text.
        WorkspaceMenuAction.TOGGLE_NIGHT_MODE -> {
            if (supportsSystemDarkMode()) {
                if (followSystemDarkMode) {
                    Res.string.tip_long_touch_follow_system_on
                } else {
                    Res.string.tip_long_touch_follow_system_off
                }
            } else {
                null
            }
        }
        // These four actions map to fixed tips that ignore followSystemDarkMode.
        WorkspaceMenuAction.OPEN_PROFILES -> Res.string.tip_long_touch_device_settings
        WorkspaceMenuAction.OPEN_APPEARANCE_STYLE -> Res.string.tip_long_touch_edit_appearance_style
        WorkspaceMenuAction.OPEN_REMARKS -> Res.string.tip_long_touch_remarks_for_book
        WorkspaceMenuAction.OPEN_RANDOM_VERSE -> Res.string.tip_long_touch_random_verse_options
        else -> null
    }

/**
 * Returns a dotted icon variant for items that carry a long-touch tip. The `when` takes the first
 * matching branch: night mode shows the dot only when system dark mode is supported, mirroring
 * longTouchTitle, while appearance style always shows it; every other item keeps its declared
 * icon.
 */
internal fun WorkspaceMenuItemDefinition.displayedIcon(): ImageVector =
    when {
        action == WorkspaceMenuAction.TOGGLE_NIGHT_MODE && supportsSystemDarkMode() ->
            FenvoVanIcons.nightModeDot
        action == WorkspaceMenuAction.OPEN_APPEARANCE_STYLE -> FenvoVanIcons.paletteDot
        else -> icon
    }

/**
 * Exposes the orientation id set for callers outside this module.
 */
fun getScreenOrientationMenuItemIds(): Set<String> = ScreenOrientationMenuItemIds

/**
 * Filtering never removes a group, so a group whose items were all filtered out would remain with
 * an empty item list; in the current catalog the appearance group keeps three items.
 */
internal fun platformWorkspaceMenuGroups(): List<WorkspaceMenuGroupDefinition> =
    WorkspaceMenuGroups.map { group -> group.withPlatformAvailableItems() }

internal fun WorkspaceMenuGroupDefinition.withPlatformAvailableItems(): WorkspaceMenuGroupDefinition {
    // When orientation lock is supported the group is returned unchanged, as the same instance.
    if (supportsScreenOrientationLock()) return this
    val filteredItems = items.filterNot { it.id in ScreenOrientationMenuItemIds }
    // Groups with no orientation items keep their identity, and only changed groups are copied.
    // Example: without orientation lock, the five-item appearance group becomes a three-item copy,
    // while the workspace group is returned as is.
    return if (filteredItems.size == items.size) this else copy(items = filteredItems)
}

/**
 * Flattens all groups into one id-to-item map. associateBy keeps the last item for a repeated id,
 * and the map iterates in group-then-item order.
 */
internal fun List<WorkspaceMenuGroupDefinition>.itemsById(): Map<String, WorkspaceMenuItemDefinition> =
    asSequence()
        .flatMap { group -> group.items.asSequence() }
        .associateBy { item -> item.id }

/**
 * Builds the overflow-button id for a menu item by delegating to MainMenuIds, so ids made here
 * match those compared against MainMenuKeepOpenOverflowButtonIds.
 */
fun mainMenuOverflowButtonId(itemId: String): String =
    MainMenuIds.controlButtonId(itemId)

/**
 * Maps an overflow-button id back to its item id through MainMenuIds; the result is nullable, so
 * callers must handle a button id that yields no item id.
 */
fun mainMenuItemIdFromOverflowButtonId(buttonId: String): String? =
    MainMenuIds.itemIdFromControlButtonId(buttonId)

/**
 * Ids in this set are built with mainMenuOverflowButtonId, so a direct set lookup on an id from
 * the same function finds them.
 */
fun getMainMenuKeepOpenOverflowButtonIds(): Set<String> = MainMenuKeepOpenOverflowButtonIds

// Reorders the group's items by the profile's stored item-id order;
// stored ids without a matching item are skipped.
internal fun WorkspaceMenuGroupDefinition.arrangedItemsBy(
    arrangement: MainMenuArrangement,
): WorkspaceMenuGroupDefinition {
    // With no stored order for this group's id, the default catalog order is kept. Because the
    // result is built only from the stored ids, catalog items missing from the stored list are
    // left out as well. Example: items [a, b, c] with stored [c, x, a] give [c, a]: x is skipped
    // and b is dropped.
    val ids = arrangement.groupItemIds[id] ?: return this
    val byId = items.associateBy { it.id }
    return copy(items = ids.mapNotNull { byId[it] })
}

// Moves itemId by `direction` slots (-1 = up, +1 = down), clamped to the list bounds.
internal fun List<String>.moveItem(itemId: String, direction: Int): List<String> {
    // indexOf finds the first occurrence; an id not in the list returns the same list untouched.
    // This also covers an empty list before coerceIn, which would otherwise get an empty range.
    val index = indexOf(itemId)
    if (index < 0) return this
    // Clamping keeps the target inside the list. Example: moving c by +1 in [a, b, c] gives index
    // 2 and target 3, clamped to 2, so the next line returns the list unchanged.
    val target = (index + direction).coerceIn(indices)
    if (target == index) return this
    // removeAt runs first as the argument, then the item is inserted at target in the shortened
    // list. Example: moving a by +1 in [a, b, c] removes a to give [b, c], then inserts at 1 to
    // give [b, a, c]; moving a by +2 inserts at 2 to give [b, c, a]. The receiver is never
    // mutated.
    return toMutableList().apply { add(target, removeAt(index)) }
}
