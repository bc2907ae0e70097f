/*
 * Propagates navigation and control-panel state from one driving Bible window to the other shown
 * Bible windows, returning a new window list instead of mutating. Each sync entry point first
 * requires at least two shown Bible windows and a driver that passes bibleWindowSynchronized, then
 * maps over the list. The driver, hidden windows, non-Bible content and unsynchronized followers
 * pass through untouched. synchronizeBibleWindowsFromActive picks the driver reference and
 * delegates to applyBibleWindowSyncFromDriver, which hands each follower to withSyncTarget.
 * Tolerance helpers decide whether a follower already matches, so unchanged windows come back as
 * the same objects.
 */
package ua.fenvovan.mp.workspace.windowsync

import kotlin.math.abs
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.shownWindows

/**
 * True when at least two Bible windows are shown and at least one of them takes part
 * in synchronization.
 */
fun List<WorkspaceWindow>.bibleWindowSynchronizationNeeded(
    synchronizeBibleWindows: Boolean,
): Boolean {
    val bibleWindows = shownWindows().mapNotNull { window ->
        (window.content as? WorkspaceWindowContent.Bible)?.let { window.id to it }
    }
    // Synchronization needs a partner, so with zero or one shown Bible window the result is false
    // before any synchronized check runs.
    if (bibleWindows.size < 2) return false
    return bibleWindows.any { (_, content) -> content.bibleWindowSynchronized(synchronizeBibleWindows) }
}

/**
 * Drives the shown, synchronized Bible follower windows from [driverWindowId] / [driverReference].
 */
fun List<WorkspaceWindow>.applyBibleWindowSyncFromDriver(
    driverWindowId: String,
    driverReference: BibleReference,
    synchronizeBibleWindows: Boolean,
    alignDriverReferenceToFollower: (
        driverModuleAbbreviation: String,
        followerModuleAbbreviation: String,
        driverReference: BibleReference,
    ) -> BibleReference = { _, followerModuleAbbreviation, reference ->
        reference.withModule(followerModuleAbbreviation)
    },
): List<WorkspaceWindow> {
    if (!bibleWindowSynchronizationNeeded(synchronizeBibleWindows)) return this

    // The driver must exist, be shown and hold Bible content; otherwise the original list is
    // returned unchanged.
    val driver = firstOrNull { it.id == driverWindowId && it.shown }?.content as? WorkspaceWindowContent.Bible
        ?: return this
    if (!driver.bibleWindowSynchronized(synchronizeBibleWindows)) return this

    return map { window ->
        if (window.id == driverWindowId || !window.shown) return@map window
        val follower = window.content as? WorkspaceWindowContent.Bible ?: return@map window
        if (!follower.bibleWindowSynchronized(synchronizeBibleWindows)) return@map window
        // The callback maps the driver's reference into the follower's module; the default keeps
        // the reference and only swaps the module abbreviation through withModule.
        val targetReference = alignDriverReferenceToFollower(
            driver.moduleAbbreviation,
            follower.moduleAbbreviation,
            driverReference,
        )
        // The driver's current control-panel hidden fraction goes along with the reference, so one
        // pass mirrors both onto the follower.
        window.copy(
            content = follower.withSyncTarget(targetReference, driver.controlPanelHiddenFraction),
        )
    }
}

/**
 * Mirrors control-panel show/hide amount from [driverWindowId] to sync followers without
 * navigating the followers.
 */
fun List<WorkspaceWindow>.applyControlPanelSyncFromDriver(
    driverWindowId: String,
    driverHiddenFraction: Float,
    synchronizeBibleWindows: Boolean,
): List<WorkspaceWindow> {
    if (!bibleWindowSynchronizationNeeded(synchronizeBibleWindows)) return this

    val driver = firstOrNull { it.id == driverWindowId && it.shown }?.content as? WorkspaceWindowContent.Bible
        ?: return this
    if (!driver.bibleWindowSynchronized(synchronizeBibleWindows)) return this

    // Clamped once, so an input such as 1.3 is stored as 1.0 on every follower that changes.
    val targetHiddenFraction = driverHiddenFraction.coerceIn(0f, 1f)
    return map { window ->
        if (window.id == driverWindowId || !window.shown) return@map window
        val follower = window.content as? WorkspaceWindowContent.Bible ?: return@map window
        if (!follower.bibleWindowSynchronized(synchronizeBibleWindows)) return@map window
        // Followers already within tolerance keep their existing window instance instead of
        // getting a copy.
        if (follower.syncFollowControlPanelHiddenFraction
                .matchesSyncedControlPanel(targetHiddenFraction)
        ) {
            return@map window
        }
        window.copy(
            content = follower.copy(
                syncFollowControlPanelHiddenFraction = targetHiddenFraction,
            ),
        )
    }
}

fun List<WorkspaceWindow>.synchronizeBibleWindowsFromActive(
    activeWindowId: String,
    synchronizeBibleWindows: Boolean,
    alignDriverReferenceToFollower: (
        driverModuleAbbreviation: String,
        followerModuleAbbreviation: String,
        driverReference: BibleReference,
    ) -> BibleReference = { _, followerModuleAbbreviation, reference ->
        reference.withModule(followerModuleAbbreviation)
    },
): List<WorkspaceWindow> {
    // The active window is not required to be shown here; that check happens in
    // applyBibleWindowSyncFromDriver, which returns the list unchanged for a hidden driver.
    val active = firstOrNull { it.id == activeWindowId }?.content as? WorkspaceWindowContent.Bible
        ?: return this
    // The reported reference wins when present, with currentReference as the fallback when it is
    // null.
    val driverReference = active.reportedCurrentReference ?: active.currentReference
    return applyBibleWindowSyncFromDriver(
        driverWindowId = activeWindowId,
        driverReference = driverReference,
        synchronizeBibleWindows = synchronizeBibleWindows,
        alignDriverReferenceToFollower = alignDriverReferenceToFollower,
    )
}

private fun WorkspaceWindowContent.Bible.withSyncTarget(
    driverReference: BibleReference,
    driverControlPanelHiddenFraction: Float,
): WorkspaceWindowContent.Bible {
    val target = driverReference.withDefaultVerse()
    val targetControlPanelHiddenFraction = driverControlPanelHiddenFraction.coerceIn(0f, 1f)
    // A different book, chapter or verse counts as navigation, which bumps navigationRequestId and
    // syncFollowTick together and overwrites both the current and the reported reference.
    val navigationChanged = !currentReference.withDefaultVerse().matchesChapterVerse(target)
    if (navigationChanged) {
        return copy(
            currentReference = target,
            reportedCurrentReference = target,
            navigationRequestId = navigationRequestId + 1,
            syncFollowReference = target,
            syncFollowTick = syncFollowTick + 1,
            syncFollowControlPanelHiddenFraction = targetControlPanelHiddenFraction,
        )
    }

    // Within the same verse only scroll or control panel can differ, so navigationRequestId stays
    // put and only syncFollowTick advances; a null syncFollowReference always counts as changed.
    val scrollChanged = !syncFollowReference.matchesSyncScroll(target)
    val controlPanelChanged = !syncFollowControlPanelHiddenFraction
        .matchesSyncedControlPanel(targetControlPanelHiddenFraction)
    // Returning this instead of a copy lets callers see that the follower did not change.
    if (!scrollChanged && !controlPanelChanged) return this

    return copy(
        syncFollowReference = target,
        syncFollowTick = syncFollowTick + 1,
        syncFollowControlPanelHiddenFraction = targetControlPanelHiddenFraction,
    )
}

/**
 * Scroll percentages closer than 0.05 count as equal: 0.30 against 0.33 matches, while 0.30
 * against 0.36 produces a new tick.
 */
private const val SYNC_SCROLL_PERCENTAGE_TOLERANCE = 0.05

private const val SYNC_CONTROL_PANEL_FRACTION_TOLERANCE = 0.001f

private fun Float?.matchesSyncedControlPanel(other: Float): Boolean {
    // A follower with no recorded fraction never matches, so the first control-panel sync always
    // writes a value.
    if (this == null) return false
    return abs(this - other) < SYNC_CONTROL_PANEL_FRACTION_TOLERANCE
}

private fun BibleReference.matchesChapterVerse(other: BibleReference): Boolean {
    return bookNumber == other.bookNumber &&
        chapterNumber == other.chapterNumber &&
        verseNumber == other.verseNumber
}

private fun BibleReference?.matchesSyncScroll(other: BibleReference): Boolean {
    if (this == null) return false
    return matchesChapterVerse(other) &&
        abs(scrollPercentage - other.scrollPercentage) < SYNC_SCROLL_PERCENTAGE_TOLERANCE
}
