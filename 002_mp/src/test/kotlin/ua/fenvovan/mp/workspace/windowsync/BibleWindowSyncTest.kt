/*
 * Tests applyBibleWindowSyncFromDriver, which moves other Bible windows to the reference the
 * driver window moved to. With the workspace switch on, every shown window follows, and each keeps
 * its own module. Hidden windows keep their reference. With the switch off, only windows marked to
 * synchronise follow. When nothing follows, the very same list comes back.
 */
package ua.fenvovan.mp.workspace.windowsync

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/** Job 13: synchronised Bible windows follow the window the user moves. */
class BibleWindowSyncTest {
    /**
     * Builds a full-size Bible window at reference (500, chapter, 1). By default it is shown and
     * not marked to synchronise.
     */
    private fun bible(id: String, module: String, chapter: Int, synchronize: Boolean = false, shown: Boolean = true) = WorkspaceWindow(
        id = id,
        content = WorkspaceWindowContent.Bible(module, BibleReference(500, chapter, 1), synchronizeWindow = synchronize),
        bounds = WorkspaceWindowBounds(0f, 0f, 1f, 1f),
        zIndex = 0f,
        shown = shown,
    )

    /**
     * single fails unless exactly one window has the id, so a lost or duplicated window also fails
     * the test.
     */
    private fun List<WorkspaceWindow>.referenceOf(id: String) = (single { it.id == id }.content as WorkspaceWindowContent.Bible).currentReference

    @Test
    fun followersJumpToTheDriverInTheirOwnModule() {
        val windows = listOf(bible("a", "SMPL", 1), bible("b", "KJV", 1), bible("c", "RST", 1, shown = false))

        val synced = windows.applyBibleWindowSyncFromDriver("a", BibleReference(500, 2, 5), synchronizeBibleWindows = true)

        // The follower gets the driver's position, tagged with its own module abbreviation.
        assertEquals(BibleReference(500, 2, 5, moduleAbbreviation = "KJV"), synced.referenceOf("b"))
        // The hidden window keeps its old reference.
        assertEquals(BibleReference(500, 1, 1), synced.referenceOf("c"))
    }

    @Test
    fun onlyWindowsMarkedToSynchronizeFollowWhenTheWorkspaceSwitchIsOff() {
        val windows = listOf(bible("a", "SMPL", 1, synchronize = true), bible("b", "KJV", 1, synchronize = true), bible("c", "RST", 1))

        val synced = windows.applyBibleWindowSyncFromDriver("a", BibleReference(500, 2, 5), synchronizeBibleWindows = false)

        // With the switch off, window b follows because it is marked, while unmarked c stays at
        // chapter 1.
        assertEquals(2, synced.referenceOf("b").chapterNumber)
        assertEquals(1, synced.referenceOf("c").chapterNumber)
        val unsynced = listOf(bible("a", "SMPL", 1), bible("b", "KJV", 1))
        // When no window is marked, the same list instance is returned rather than a copy.
        assertSame(unsynced, unsynced.applyBibleWindowSyncFromDriver("a", BibleReference(500, 2, 5), synchronizeBibleWindows = false))
    }
}
