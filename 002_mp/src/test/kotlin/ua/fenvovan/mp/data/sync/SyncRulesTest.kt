/*
 * Checks the sync rules for three separate parts. The catalog picks a strategy from a relative
 * path. The apply gate stops sync from writing under a held folder and keeps overlapping writes
 * apart. The paragraph merger settles note conflicts. The gate tests call the methods in order:
 * holds, then the idle listener, then begin and end applying. Each test builds a fresh
 * SyncApplyGateImpl, so no state is shared between tests.
 */
package ua.fenvovan.mp.data.sync

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncStrategy
import ua.fenvovan.mp.domain.sync.resolution.PlainTextParagraphMerger

/** Which files cloud sync touches, when it may overwrite them, and how note conflicts merge. */
class SyncRulesTest {
    @Test
    fun catalogChoosesStrategyPerPath() {
        // A leading slash is accepted: "/user/notes/a/b.html" is treated like the same path
        // without it.
        assertEquals(SyncStrategy.PARAGRAPH_MERGE, SyncDataCatalog.strategyFor("/user/notes/a/b.html"))
        // The ".folder" entry inside a notes folder is excluded even though it sits under the
        // notes tree.
        assertEquals(SyncStrategy.NEVER, SyncDataCatalog.strategyFor("user/notes/a/.folder"))
        assertEquals(SyncStrategy.WHOLE_FILE_LATEST_WINS, SyncDataCatalog.strategyFor("user/profiles/main.profile.json"))
        assertEquals(SyncStrategy.WHOLE_FILE_LATEST_WINS, SyncDataCatalog.strategyFor("modules/KJV.SQLite3"))
        // Files with a suffix after the module extension (here "-WAL", and ".tmp" below) fall to
        // NEVER, so the whole name must match, not just a prefix.
        assertEquals(SyncStrategy.NEVER, SyncDataCatalog.strategyFor("modules/KJV.SQLite3-WAL"))
        assertEquals(SyncStrategy.NEVER, SyncDataCatalog.strategyFor("user/profiles/main.profile.json.tmp"))
        assertEquals(SyncStrategy.NEVER, SyncDataCatalog.strategyFor("device/app.device.json"))
        assertEquals(SyncStrategy.NEVER, SyncDataCatalog.strategyFor("other/file.txt"))
    }

    @Test
    fun holdOnAFolderBlocksApplyingInsideItUntilCleared() {
        val gate = SyncApplyGateImpl()
        var idle = 0
        // The idle listener counts how often the gate goes from held to free.
        gate.setBecameIdleListener { idle++ }
        val outer = gate.markSyncApplyHold("user/notes", "note.editor_dirty")
        val inner = gate.markSyncApplyHold("user/notes", "other")

        assertFalse(gate.canApply("user/notes/a.txt"))
        // Coverage follows path segments: "user/notesX" shares the string prefix "user/notes" but
        // is not inside that folder.
        assertTrue(gate.canApply("user/notesX/a.txt"))
        assertEquals(setOf("note.editor_dirty", "other"), gate.coveringHoldReasonIds("user/notes/a.txt"))
        assertFalse(gate.tryBeginApplying("user/notes/a.txt"))

        gate.clearSyncApplyHold(outer)
        // Clearing one of two holds on the same folder does not fire the idle listener, because
        // the other hold still covers the path.
        assertEquals(0, idle)
        assertFalse(gate.canApply("user/notes/a.txt"))
        gate.clearSyncApplyHold(inner)
        // The second clear of the same handle is expected to do nothing: idle stays at 1, not 2.
        gate.clearSyncApplyHold(inner)
        assertEquals(1, idle)
        assertTrue(gate.tryBeginApplying("user/notes/a.txt"))
    }

    @Test
    fun applyingExcludesOverlappingPathsAndHoldsWaitForIt() = runBlocking<Unit> {
        val gate = SyncApplyGateImpl()
        assertTrue(gate.tryBeginApplying("user/notes/a.txt"))
        // Beginning to apply a parent folder is refused while a file inside it is being applied,
        // but a sibling file is allowed.
        assertFalse(gate.tryBeginApplying("user/notes"))
        assertTrue(gate.tryBeginApplying("user/notes/b.txt"))
        gate.endApplying("user/notes/b.txt")

        // acquireSyncApplyHold suspends while an overlapping path is being applied. yield lets the
        // async start and reach that suspension before the check that it has not completed.
        val hold = async { gate.acquireSyncApplyHold("user/notes/a.txt", "note.editor_dirty") }
        yield()
        assertFalse(hold.isCompleted)
        gate.endApplying("user/notes/a.txt")
        hold.await()
        // Once the apply ends, the hold is granted and blocks further applying on that path.
        assertFalse(gate.canApply("user/notes/a.txt"))
    }

    @Test
    fun noteConflictsMergeByParagraph() {
        // Three-way: the paragraph deleted remotely drops, the edit and the additions stay.
        assertEquals(
            "A\n\nX\n\nR",
            PlainTextParagraphMerger.merge(
                base = "A\n\nB\n\nC",
                local = "A\n\nX\n\nC",
                remote = "A\n\nB\n \nR",
                localModifiedAtMillis = 2,
                remoteModifiedAtMillis = 1,
            ),
        )
        // Two-way: the newer side first, then what only the other side has.
        assertEquals(
            "B\n\nC\n\nA",
            PlainTextParagraphMerger.merge(null, "A\n\nB", "B\n\nC", localModifiedAtMillis = 1, remoteModifiedAtMillis = 2),
        )
    }
}
