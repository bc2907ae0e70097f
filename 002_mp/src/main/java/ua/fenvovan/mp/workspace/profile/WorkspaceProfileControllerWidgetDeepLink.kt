package ua.fenvovan.mp.workspace.profile

import ua.fenvovan.mp.common.port.WidgetDeepLink
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/**
 * Handles a widget tap. The optional widget profile is opened first, then the target is focused
 * inside an existing Bible window of the active profile.
 */
internal suspend fun WorkspaceProfileController.onWidgetDeepLink(
    payload: WidgetDeepLink.Payload
) {
    payload.profilePath?.trim()?.takeIf { it.isNotEmpty() }?.let { profilePath ->
        switchActiveProfile(profilePath)
    }

    // Read after the optional profile switch so the windows below belong to the profile now
    // active.
    val state = stateFlow.value
    val activeWindowId = state.profileSession?.profile?.workspace?.activeWindowId
    // Prefer the active window when it shows a Bible; otherwise take the first Bible window. With
    // no Bible window the tap is ignored.
    val targetWindowId = activeWindowId
        ?.takeIf { windowId -> state.windows.any { it.id == windowId && it.content is WorkspaceWindowContent.Bible } }
        ?: state.windows.firstOrNull { it.content is WorkspaceWindowContent.Bible }?.id
        ?: return
    val module = payload.moduleAbbreviation.trim()
    // A blank module leaves the window's current module unchanged and gives the reference no
    // module.
    if (module.isNotEmpty()) {
        bibleWindows.onBibleModuleSelected(targetWindowId, module)
    }
    // When the widget carries a reading-plan item, open it through the reading-plan branch
    // instead of a plain verse tap.
    val plannedItem: ReadingPlanItem? = payload.readingPlanItem?.let { readingPlanItem.resolveReadingPlanItem(it) }
    val bibleReference = BibleReference(
        bookNumber = payload.bookNumber,
        chapterNumber = payload.chapterNumber,
        verseNumber = payload.verseNumber,
        moduleAbbreviation = module.ifEmpty { null }
    )
    // Without a resolved plan item, the payload's own book, chapter and verse are opened.
    if (plannedItem == null) {
        bibleWindows.onBiblePositionSelected(targetWindowId, bibleReference)
    } else {
        readingPlanItem.selectCurrentReadingPlanItem(plannedItem)
        // Convert the plan item into the versification of the target module: the widget's module
        // when given, else the module of the target Bible window; without a module the item is
        // used as it is.
        val moduleAbbreviation = module.ifEmpty {
            val content = stateFlow.value.windows
                .firstOrNull { it.id == targetWindowId }
                ?.content as? WorkspaceWindowContent.Bible
            content?.moduleAbbreviation.orEmpty()
        }
        val effectiveItem = versificationCoordinator
            ?.takeIf { moduleAbbreviation.isNotBlank() }
            ?.let { coordinator ->
                plannedItem.inVersification(
                    coordinator.effectiveVersificationId(moduleAbbreviation, plannedItem.bookNumber),
                    coordinator.currentVersification
                )
            }
            ?: plannedItem
        // A plan item starting at chapter 0, verse 0 opens chapter 1, verse 1. Passage tabs are
        // kept here, unlike the plain verse tap.
        bibleWindows.onBiblePositionSelected(
            targetWindowId,
            bibleReference.atChapterStart(
                bookNumber = effectiveItem.bookNumber,
                chapterNumber = effectiveItem.startChapter.coerceAtLeast(1),
                verseNumber = effectiveItem.startVerse.takeIf { it > 0 } ?: 1
            ),
        )
    }
}
