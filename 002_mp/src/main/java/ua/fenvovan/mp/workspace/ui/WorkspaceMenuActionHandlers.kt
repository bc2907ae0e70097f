/*
 * Turns a workspace menu selection into a call on one of the callbacks the owner passes in at
 * construction. Every press first goes through the action's isEnabled check against the current
 * Bible reference, so a disabled item does nothing here. A normal press goes through perform,
 * which maps each action it lists to one callback. A long press goes through performLong, which
 * reaches a separate callback for three actions and ignores the rest. The class keeps no state of
 * its own, so both methods can be called in any order and any number of times.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.feature.profile.ProfileDeviceSettingsAction

/**
 * Every property is a function handed in by the owner. This class only chooses which one to call,
 * so the actual work, such as navigation or changing a setting, lives in the caller.
 */
internal class WorkspaceMenuActionHandlers(
    val onAddBibleWindow: () -> Unit,
    val onAddCommentaryWindow: () -> Unit,
    val onAddDictionaryWindow: () -> Unit,
    val onOpenWindowArrangement: () -> Unit,
    val onScreenOrientationLockSelected: (ScreenOrientationLock) -> Unit,
    val onToggleNightMode: () -> Unit,
    val onTipOnLongTouchToggled: () -> Unit,
    val onFollowSystemDarkModeChanged: (Boolean) -> Unit,
    val onProfileDeviceSettingsAction: (ProfileDeviceSettingsAction) -> Unit,
    val onManageModules: () -> Unit,
    val onOpenImport: () -> Unit,
    val onOpenExport: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenTroubleshoot: () -> Unit,
    val onOpenHelp: () -> Unit,
    val onOpenCloudSync: () -> Unit,
    val onOpenAppearanceStyle: () -> Unit,
    val onOpenRemarks: () -> Unit,
    val onOpenAnnotations: () -> Unit,
    val onOpenReadingPlaces: () -> Unit,
    val onOpenReadingPlans: () -> Unit,
    val onOpenMemorize: () -> Unit,
    val onOpenDashboard: () -> Unit,
    val onOpenProfiles: () -> Unit,
    val onOpenBookAbbreviations: () -> Unit,
    val onOpenBibleSearch: () -> Unit,
    val onOpenCommentarySearch: () -> Unit,
    val onOpenNotesSearch: () -> Unit,
    val onOpenDictionaryTopicLookup: () -> Unit,
    val onOpenDictionarySearch: () -> Unit,
    val onOpenSubheadings: () -> Unit,
    val onOpenNotes: () -> Unit,
    val onOpenContentScale: () -> Unit,
    val onGoToRandomVerse: () -> Unit,
    val onOpenRemarksForCurrentBook: () -> Unit,
    val onOpenRandomVerseOptions: () -> Unit,
    val onEditCurrentAppearanceStyle: () -> Unit,
    val onOpenWordUsageStatistics: () -> Unit,
    val onExit: () -> Unit,
) {
    // Handles a normal tap. With a null reference, the outcome rests entirely on isEnabled. When
    // the check passes, the matching handler is invoked once and nothing is returned.
    fun perform(item: WorkspaceMenuItemDefinition, currentBibleReference: BibleReference?) {
        // Checked before dispatch so the same rule guards every branch below, instead of each
        // handler repeating it.
        if (!item.action.isEnabled(currentBibleReference)) {
            return
        }
        // Each branch calls exactly one handler. A WorkspaceMenuAction value without a branch here
        // does nothing on a tap.
        when (item.action) {
            WorkspaceMenuAction.ADD_BIBLE_WINDOW -> onAddBibleWindow()
            WorkspaceMenuAction.ADD_COMMENTARY_WINDOW -> onAddCommentaryWindow()
            WorkspaceMenuAction.ADD_DICTIONARY_WINDOW -> onAddDictionaryWindow()
            WorkspaceMenuAction.OPEN_WINDOW_ARRANGEMENT -> onOpenWindowArrangement()
            // Both orientation items share one handler and differ only in the
            // ScreenOrientationLock value they pass. For example, LOCK_LANDSCAPE_ORIENTATION calls
            // it with LANDSCAPE.
            WorkspaceMenuAction.LOCK_PORTRAIT_ORIENTATION -> {
                onScreenOrientationLockSelected(ScreenOrientationLock.PORTRAIT)
            }
            WorkspaceMenuAction.LOCK_LANDSCAPE_ORIENTATION -> {
                onScreenOrientationLockSelected(ScreenOrientationLock.LANDSCAPE)
            }
            WorkspaceMenuAction.TOGGLE_NIGHT_MODE -> onToggleNightMode()
            WorkspaceMenuAction.TOGGLE_TIP_ON_LONG_TOUCH -> onTipOnLongTouchToggled()
            WorkspaceMenuAction.MANAGE_MODULES -> onManageModules()
            WorkspaceMenuAction.OPEN_IMPORT -> onOpenImport()
            WorkspaceMenuAction.OPEN_EXPORT -> onOpenExport()
            WorkspaceMenuAction.OPEN_SETTINGS -> onOpenSettings()
            WorkspaceMenuAction.OPEN_TROUBLESHOOT -> onOpenTroubleshoot()
            // The cloud login action is routed to the cloud sync handler, since there is no
            // separate login callback.
            WorkspaceMenuAction.OPEN_CLOUD_LOGIN -> onOpenCloudSync()
            WorkspaceMenuAction.OPEN_APPEARANCE_STYLE -> onOpenAppearanceStyle()
            WorkspaceMenuAction.OPEN_REMARKS -> onOpenRemarks()
            WorkspaceMenuAction.OPEN_ANNOTATIONS -> onOpenAnnotations()
            WorkspaceMenuAction.OPEN_READING_PLACES -> onOpenReadingPlaces()
            WorkspaceMenuAction.OPEN_READING_PLANS -> onOpenReadingPlans()
            WorkspaceMenuAction.OPEN_MEMORIZE -> onOpenMemorize()
            WorkspaceMenuAction.OPEN_DASHBOARD -> onOpenDashboard()
            WorkspaceMenuAction.OPEN_PROFILES -> onOpenProfiles()
            WorkspaceMenuAction.OPEN_BOOK_ABBREVIATIONS -> onOpenBookAbbreviations()
            WorkspaceMenuAction.OPEN_BIBLE_SEARCH -> onOpenBibleSearch()
            WorkspaceMenuAction.OPEN_COMMENTARY_SEARCH -> onOpenCommentarySearch()
            WorkspaceMenuAction.OPEN_NOTES_SEARCH -> onOpenNotesSearch()
            WorkspaceMenuAction.OPEN_DICTIONARY_TOPIC_LOOKUP -> onOpenDictionaryTopicLookup()
            WorkspaceMenuAction.OPEN_DICTIONARY_SEARCH -> onOpenDictionarySearch()
            WorkspaceMenuAction.OPEN_SUBHEADINGS -> onOpenSubheadings()
            WorkspaceMenuAction.OPEN_NOTES -> onOpenNotes()
            WorkspaceMenuAction.OPEN_CONTENT_SCALE -> onOpenContentScale()
            WorkspaceMenuAction.OPEN_RANDOM_VERSE -> onGoToRandomVerse()
            WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS -> onOpenWordUsageStatistics()
            WorkspaceMenuAction.OPEN_HELP -> onOpenHelp()
            WorkspaceMenuAction.EXIT -> onExit()
        }
    }

    fun performLong(item: WorkspaceMenuItemDefinition, currentBibleReference: BibleReference?) {
        if (!item.action.isEnabled(currentBibleReference)) {
            return
        }
        // Only appearance style, remarks and random verse have a long-press meaning. For example,
        // a long press on OPEN_REMARKS opens remarks for the current book rather than the general
        // remarks screen.
        when (item.action) {
            WorkspaceMenuAction.OPEN_APPEARANCE_STYLE -> onEditCurrentAppearanceStyle()
            WorkspaceMenuAction.OPEN_REMARKS -> onOpenRemarksForCurrentBook()
            WorkspaceMenuAction.OPEN_RANDOM_VERSE -> onOpenRandomVerseOptions()
            else -> Unit
        }
    }
}
