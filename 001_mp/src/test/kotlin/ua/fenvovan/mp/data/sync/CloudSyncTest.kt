/*
 * Syncs notes between device folders and an in-memory cloud through SyncRepositoryImpl, and checks
 * the cloud sync dialog's direction setting through the app graph. Each device is a
 * DesktopAppFileSystem over its own temporary folder, and the tests check that a sync run takes
 * whichever side has the newer modification time. A SyncApplyGateImpl shared by the note
 * repository, the draft session and the sync repository holds incoming changes for a folder, and
 * its became-idle listener retries what was held. The network monitor reports online throughout.
 */
package ua.fenvovan.mp.data.sync

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.common.port.CloudFileReadResult
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.data.note.FileNoteRepository
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.feature.note.draft.NoteDraftSession
import ua.fenvovan.mp.feature.sync.CloudSyncUiEvent
import ua.fenvovan.mp.testmodules.startedWorkspace

/** Job 76: cloud sync carries a note from one device to the cloud, to a second device and back. */
class CloudSyncTest {
    /** The cloud folder: paths relative to it, kept in memory. */
    private class MemoryCloud : CloudStorageProvider {
        /**
         * Cloud path to file bytes and modification time in milliseconds, sorted by path.
         */
        val files = sortedMapOf<String, Pair<ByteArray, Long>>()
        override val accountState = MutableStateFlow<CloudAccountState>(CloudAccountState.Connected("me"))
        override suspend fun connect() = Unit
        override suspend fun disconnect() = Unit
        /**
         * An empty path lists every file; otherwise only those under the path followed by a slash.
         */
        override suspend fun listFiles(path: String) = files
            .filterKeys { path.isEmpty() || it.startsWith("$path/") }
            .map { (p, v) -> CloudFileMetadata(p, v.second, v.first.size.toLong()) }
        /**
         * Hands the whole file over in a single window at offset 0.
         */
        override suspend fun readFileStreaming(
            path: String,
            writeWindow: suspend (offsetBytes: Long, bytes: ByteArray) -> Unit,
        ): CloudFileReadResult {
            val (bytes, modified) = files.getValue(path)
            writeWindow(0, bytes)
            return CloudFileReadResult(bytes.size.toLong(), modified)
        }
        /**
         * Reads the upload as one range from offset 0 and stamps it with the given time, or with
         * the current time when none is given.
         */
        override suspend fun writeFileStreaming(
            path: String,
            sizeBytes: Long,
            modifiedAtMillis: Long?,
            readRange: suspend (offsetBytes: Long, maxLength: Int) -> ByteArray,
        ) {
            files[path] = readRange(0, sizeBytes.toInt()) to (modifiedAtMillis ?: System.currentTimeMillis())
        }
        override suspend fun deleteFile(path: String) { files.remove(path) }
    }

    private val online = object : NetworkMonitor { override val online = flowOf(true) }

    @Test
    fun noteMakesTheRoundTripThroughTheCloud() = runBlocking<Unit> {
        val cloud = MemoryCloud()
        val rootA = Files.createTempDirectory("deviceA")
        val rootB = Files.createTempDirectory("deviceB")
        val deviceA = DesktopAppFileSystem(rootA)
        val deviceB = DesktopAppFileSystem(rootB)
        val syncA = SyncRepositoryImpl(deviceA, cloud, online)
        val syncB = SyncRepositoryImpl(deviceB, cloud, online)

        // Device A writes the note; after its sync the status is Synced and the cloud holds the
        // same text.
        deviceA.write("user/notes/Psalms.txt", "The Lord is my shepherd".encodeToByteArray())
        syncA.requestSync()
        assertEquals(SyncStatus.Synced, syncA.syncStatus.first())
        assertEquals("The Lord is my shepherd", cloud.files.getValue("user/notes/Psalms.txt").first.decodeToString())

        // Device B starts empty, so its sync downloads the note.
        syncB.requestSync()
        assertEquals("The Lord is my shepherd", deviceB.read("user/notes/Psalms.txt").decodeToString())

        deviceB.write("user/notes/Psalms.txt", "The Lord is my shepherd; I shall not want".encodeToByteArray())
        // B's copy gets a modification time a minute ahead, so it is newer than the cloud's and
        // B's sync uploads it; A's sync then takes it down.
        deviceB.setLastModifiedMillis("user/notes/Psalms.txt", System.currentTimeMillis() + 60_000)
        syncB.requestSync()
        syncA.requestSync()
        assertEquals("The Lord is my shepherd; I shall not want", deviceA.read("user/notes/Psalms.txt").decodeToString())
    }

    @Test
    fun noteHeldFromApplyingStaysInTheCloud() = runBlocking<Unit> {
        val cloud = MemoryCloud()
        val gate = SyncApplyGateImpl()
        val device = DesktopAppFileSystem(Files.createTempDirectory("device"))
        val sync = SyncRepositoryImpl(device, cloud, online, applyGate = gate)
        device.write("user/notes/Psalms.txt", "The Lord is my shepherd".encodeToByteArray())
        sync.requestSync()

        // Another device adds a note while an open editor holds the notes folder here.
        gate.markSyncApplyHold("user/notes", "note.editor_dirty")
        cloud.files["user/notes/John.txt"] = "In the beginning was the Word".encodeToByteArray() to System.currentTimeMillis()
        sync.requestSync()
        // Syncing twice checks that the note missing locally is not taken as a local deletion and
        // removed from the cloud.
        sync.requestSync()
        assertEquals("In the beginning was the Word", cloud.files.getValue("user/notes/John.txt").first.decodeToString())
    }

    @Test
    fun syncKeepsAnUnsavedNoteEditAndMergesTheCloudChangeAfterTheSave() = runBlocking<Unit> {
        val cloud = MemoryCloud()
        val gate = SyncApplyGateImpl()
        val device = DesktopAppFileSystem(Files.createTempDirectory("device"))
        // Wired as the app graph wires them: notes, drafts and sync share one gate.
        val sync = SyncRepositoryImpl(device, cloud, online, applyGate = gate)
        // When the gate becomes idle, pending cloud changes are applied in a coroutine of this
        // test's scope.
        gate.setBecameIdleListener { launch { sync.tryApplyPending() } }
        val path = "user/notes/Psalms.txt"
        val now = System.currentTimeMillis()
        device.write(path, "The Lord is my shepherd".encodeToByteArray())
        // Backdates the local file a minute so the cloud version stamped 30 seconds ago is the
        // newer one.
        device.setLastModifiedMillis(path, now - 60_000)
        sync.requestSync()

        // Another device adds a paragraph while the note is open here with an unsaved edit.
        cloud.files[path] = "The Lord is my shepherd\n\nHe leads me".encodeToByteArray() to now - 30_000
        // The draft opens the note over the same device and gate, so its unsaved edit holds
        // syncing into the notes folder.
        val draft = NoteDraftSession(NotePath("Psalms"), FileNoteRepository(device, gate), gate, this, 60_000)
        draft.ensureLoaded()
        draft.state.first { !it.isLoading }
        draft.setContent("The Lord is my shepherd; I shall not want")
        // While the edit is unsaved, sync leaves the file as it was and does not touch the draft's
        // content.
        sync.requestSync()
        assertEquals("The Lord is my shepherd", device.read(path).decodeToString())
        assertEquals("The Lord is my shepherd; I shall not want", draft.state.value.content)

        // Saving the draft ends the hold; the following sync merges the cloud's added paragraph
        // below the edited first line.
        draft.flush()
        sync.requestSync()
        assertEquals("The Lord is my shepherd; I shall not want\n\nHe leads me", device.read(path).decodeToString())
        // The merged text has also been uploaded, so both sides match.
        assertEquals(device.read(path).decodeToString(), cloud.files.getValue(path).first.decodeToString())
    }

    @Test
    fun directionChosenJustBeforeClosingIsKept() = runBlocking<Unit> {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = object : AppRestarter {
            override val canRestart = false
            override fun restart() = Unit
        })
        val workspace = graph.startedWorkspace()
        // The direction stored before the dialog changes it.
        val before = workspace.state.value.deviceAppState!!.cloudSyncDirection
        // Any direction other than the stored one, so the assertion can tell whether the change
        // was saved.
        val chosen = SyncDirection.entries.first { it != before }
        val viewModel = graph.createCloudSyncViewModel("", "", CloudSyncUiEvent.Open(null, null, direction = before))

        // The dialog is closed before the direction's debounce has run out.
        viewModel.onEvent(CloudSyncUiEvent.DirectionChanged(chosen))
        // Close comes right after the change, before its debounce runs out; the pending value must
        // still reach the device state.
        viewModel.onEvent(CloudSyncUiEvent.Close)

        assertEquals(chosen, workspace.state.value.deviceAppState!!.cloudSyncDirection)
    }
}
