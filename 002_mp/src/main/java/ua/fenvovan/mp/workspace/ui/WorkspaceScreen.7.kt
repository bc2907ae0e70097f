package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuCheckboxItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.navigation.BibleHorizontalSwipeNavigation
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlActions
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

@Composable
private fun FollowSystemDarkModeMenu(
    checked: Boolean,
    onDismissRequest: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    expanded: Boolean = true,
    anchorBoundsInWindow: Rect? = null,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val dropdownContent: @Composable () -> Unit = {
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
        ) {
            InterfaceDropdownMenuCheckboxItem(
                title = stringResource(R.string.workspace_follow_system_dark_mode),
                checked = checked,
                onCheckedChange = { doCheck ->
                    onCheckedChange(doCheck)
                    onDismissRequest()
                },
            )
        }
    }
    // With no anchor, the menu is placed wherever the caller composes it.
    if (anchorBoundsInWindow == null) {
        dropdownContent()
    } else {
        // Keyed on the bounds, so the offset lambda is rebuilt only when the anchor moves. Pixel
        // values are rounded to whole pixels.
        val anchorOffset: Density.() -> IntOffset = remember(anchorBoundsInWindow) {
            { IntOffset(anchorBoundsInWindow.left.roundToInt(), anchorBoundsInWindow.top.roundToInt()) }
        }
        // Covers the anchor's bounds so that the menu drops down from the anchor.
        with(density) {
            Box(
                modifier = modifier
                    .offset(anchorOffset)
                    .size(
                        width = (anchorBoundsInWindow.right - anchorBoundsInWindow.left).toDp(),
                        height = (anchorBoundsInWindow.bottom - anchorBoundsInWindow.top).toDp(),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                dropdownContent()
            }
        }
    }
}

@Composable
private fun WorkspaceNavigationHistoryMenu(
    items: List<String>,
    highlightIndex: Int,
    onDismissRequest: () -> Unit,
    onItemClick: (Int) -> Unit,
) {
    InterfaceDropdownMenu(
        expanded = true,
        onDismissRequest = onDismissRequest,
        fillWidth = true,
    ) {
        items.forEachIndexed { index, item ->
            val isCurrentItem = index == highlightIndex
            // Only entries before highlightIndex can be clicked. The current entry keeps full
            // alpha but is disabled, and later entries are dimmed to 0.38. With highlightIndex 2
            // of 4, entries 0 and 1 are enabled, entry 2 is disabled but opaque, and entry 3 is
            // disabled and dimmed.
            val isSelectableItem = index < highlightIndex
            val itemAlpha = if (isCurrentItem || isSelectableItem) 1f else 0.38f
            InterfaceDropdownMenuItem(
                text = item,
                onClick = { onItemClick(index) },
                enabled = isSelectableItem,
                alpha = itemAlpha,
            )
        }
    }
}

private fun Map<String, Map<String, Rect>>.updateButtonBounds(
    windowId: String,
    buttonId: String,
    bounds: Rect?,
): Map<String, Map<String, Rect>> {
    // The copy leaves the receiver unchanged, and a new map is always returned.
    val windowBounds = this[windowId].orEmpty().toMutableMap()
    // A null bounds value removes that button's entry.
    if (bounds == null) {
        windowBounds.remove(buttonId)
    } else {
        windowBounds[buttonId] = bounds
    }
    // Windows left with no button bounds are dropped, so the outer map never holds an empty inner
    // map.
    return if (windowBounds.isEmpty()) {
        this - windowId
    } else {
        this + (windowId to windowBounds)
    }
}

private fun performBibleWindowControlButtonAction(
    buttonId: String,
    content: WorkspaceWindowContent.Bible,
    onFindInTextToggled: () -> Unit,
    onOpenBibleSearch: () -> Unit,
    onSelectPosition: (BibleReference) -> Unit,
    onMaximizeWindow: () -> Unit,
    onNavigateHistoryBack: () -> Unit,
    onNavigateHistoryForward: () -> Unit,
    onOpenNavigationHistory: () -> Unit,
    onShowCurrentSubheading: () -> Unit,
    onShowModuleIntroduction: () -> Unit,
    onStartBibleTts: () -> Unit,
    onGoToRandomVerse: () -> Unit,
    onPreviousVerse: () -> Unit,
    onNextVerse: () -> Unit,
    onSelectNextBibleModule: () -> Unit,
    onToggleFavoriteBibleModule: () -> Unit,
    onStartActionModeInSubmode: (BibleActionModeSubmode) -> Unit,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
) {
    // Ids without a registered handler exit here, before the reference and book lists are
    // computed.
    if (!BibleWindowControlActions.hasHandler(buttonId)) {
        return
    }
    val reference = content.currentBibleReference()
    val chapterBookNumbers = presentBookNumbersSorted(content.moduleAbbreviation)
    val chapterMaxLookup: (Int) -> Int? = { bookNumber ->
        maxChapterNumberForBook(content.moduleAbbreviation, bookNumber)
    }
    // Submode buttons are matched before the when and return at once, so an id in
    // ACTION_MODE_SUBMODE_BY_BUTTON_ID never reaches the branches below.
    BibleWindowControlButtonIds.ACTION_MODE_SUBMODE_BY_BUTTON_ID[buttonId]?.let { submode ->
        onStartActionModeInSubmode(submode)
        return
    }
    when (buttonId) {
        "maximize_bible_window" -> onMaximizeWindow()
        "find_in_text" -> onFindInTextToggled()
        "current_subheading" -> onShowCurrentSubheading()
        "module_introduction" -> onShowModuleIntroduction()
        "text_to_speech" -> onStartBibleTts()
        "next_verse" -> onNextVerse()
        "next_chapter" -> {
            // A null result means there is no further chapter in that direction, so the position
            // stays unchanged.
            BibleHorizontalSwipeNavigation.nextChapter(reference, chapterBookNumbers, chapterMaxLookup)
                ?.let(onSelectPosition)
        }
        "next_book" -> {
            BibleHorizontalSwipeNavigation.nextBook(reference, chapterBookNumbers)?.let(onSelectPosition)
        }
        "previous_verse" -> onPreviousVerse()
        "previous_chapter" -> {
            BibleHorizontalSwipeNavigation.previousChapter(reference, chapterBookNumbers, chapterMaxLookup)
                ?.let(onSelectPosition)
        }
        "previous_book" -> {
            BibleHorizontalSwipeNavigation.previousBook(reference, chapterBookNumbers)?.let(onSelectPosition)
        }
        "navigation_history" -> onOpenNavigationHistory()
        "navigate_back" -> onNavigateHistoryBack()
        "navigate_forward" -> onNavigateHistoryForward()
        "random_verse" -> onGoToRandomVerse()
        "bible_search" -> onOpenBibleSearch()
        "next_bible_module" -> onSelectNextBibleModule()
        "favorite_bible_module" -> onToggleFavoriteBibleModule()
        else -> Unit
    }
}
