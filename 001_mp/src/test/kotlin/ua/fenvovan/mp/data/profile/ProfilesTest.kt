/*
 * Drives the profile repository of a fully built desktop app graph through create, copy, rename,
 * delete, snapshot, import and device-settings round trips, and one rename through the profiles
 * view model. Each test builds its own graph with a restarter that cannot restart, then asserts on
 * what the repository reads back, so the checks cover what is stored rather than in-memory state.
 * The rename test needs a started workspace first, because the change it checks is still waiting
 * in the workspace's deferred save when the rename runs.
 */
package ua.fenvovan.mp.data.profile

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.feature.profile.ProfilesUiEvent
import ua.fenvovan.mp.testmodules.startedWorkspace

/** Job 75: profiles (create, copy, rename, delete, snapshots, import, device settings) through the desktop graph. */
class ProfilesTest {
    /**
     * A fixed ISO-8601 instant passed as the timestamp for every write, so results do not depend
     * on the clock.
     */
    private val now = "2026-12-16T10:00:00Z"

    @Test
    fun createCopyRenameSnapshotAndDelete() = runBlocking {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val profiles = graph.profileRepository
        profiles.ensureDefaultProfile(now)

        val study = profiles.createProfile("Study", now)
        // A second profile with a name already in use is refused with IllegalStateException rather
        // than overwritten or given another name.
        assertFailsWith<IllegalStateException> { profiles.createProfile("Study", now) }
        profiles.copyProfile(study, "Study copy", now)
        // renameProfile returns the new path, and every later step in this test uses that path.
        val renamed = profiles.renameProfile(study, "Reading", now)
        val names = profiles.listProfiles().map { it.baseName }
        assertTrue("Reading" in names && "Study copy" in names && "Study" !in names, names.toString())

        val snapshot = profiles.saveSnapshot(renamed, now)
        // The list holds exactly the one snapshot just saved, matched by its path.
        assertEquals(listOf(snapshot), profiles.listSnapshots(renamed).map { it.path })
        // The snapshot has to outlive the deleted profile, since the restore below reads from it
        // once the profile file is gone.
        profiles.deleteProfile(renamed, now)
        assertTrue(profiles.loadProfile(renamed) is SettingsLoadResult.NotFound)
        profiles.restoreSnapshot(snapshot, renamed, "2026-12-16T11:00:00Z")
        assertTrue(profiles.loadProfile(renamed) is SettingsLoadResult.Loaded)
    }

    @Test
    fun importKeepsNameAndRejectsBrokenFiles() = runBlocking<Unit> {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val profiles = graph.profileRepository
        val default = profiles.ensureDefaultProfile(now)
        // The default profile's raw file bytes serve as a valid import payload.
        val bytes = profiles.readProfileBytes(profiles.listProfiles().first { it.isDefault }.path)!!

        val imported = profiles.importProfile("Shared.profile.json", bytes, now)
        assertTrue(imported.endsWith("Shared.profile.json"), imported)
        // Importing under a name already taken yields a second, distinct path instead of
        // overwriting the first import.
        val again = profiles.importProfile("Shared.profile.json", bytes, now)
        assertNotEquals(imported, again)
        // The imported copy keeps the same number of workspace windows as the default profile it
        // came from.
        assertEquals(default.workspace.windows.size, (profiles.loadProfile(imported) as SettingsLoadResult.Loaded).value.workspace.windows.size)
        // Bytes that are not valid JSON make the import fail with IllegalStateException.
        assertFailsWith<IllegalStateException> { profiles.importProfile("Bad.profile.json", "{oops".encodeToByteArray(), now) }
    }

    @Test
    fun deviceSettingsArePushedIntoTheProfileAndAdopted() = runBlocking<Unit> {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val profiles = graph.profileRepository
        val path = graph.activeProfileRepository.loadActiveProfile(now).profilePath

        // pushDeviceSettings reports success with true and stores the device settings as a
        // template inside the profile; adopting that template must leave the stored template
        // unchanged.
        assertTrue(profiles.pushDeviceSettings(path, now))
        val template = assertNotNull((profiles.loadProfile(path) as SettingsLoadResult.Loaded).value.deviceSettingsTemplate)
        assertTrue(profiles.adoptDeviceSettingsTemplate(path, "2026-12-16T11:00:00Z"))
        assertEquals(template, (profiles.loadProfile(path) as SettingsLoadResult.Loaded).value.deviceSettingsTemplate)
    }

    @Test
    fun legacyImportKeepsModuleSetsStoredByOrdinal() {
        // The module set's type is a bare number in the legacy JSON; the test only checks that the
        // set survives the import under its name.
        val legacy = """{"bibleModuleSets":[{"type":3,"name":"Mine","moduleAbbreviations":["KJV"]}]}"""
        val profile = assertNotNull(LegacyFenvoVanProfileImporter().importSettings(legacy, now = now).profile)
        assertEquals(listOf("Mine"), profile.prefs.modules.moduleSets.map { it.name })
    }

    @Test
    fun renamingTheActiveProfileKeepsItsUnsavedChanges() = runBlocking {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val workspace = graph.startedWorkspace()
        val evening = graph.profileRepository.createProfile("Evening", now)
        // Switching makes the new profile active, so the appearance change below is pending for
        // it.
        workspace.profiles.switchActiveProfile(evening)
        // A change still waiting for the deferred save.
        workspace.persistence.persistAppearance { it.copy(stylesForModules = it.stylesForModules + ("SMPL" to "Night")) }

        val profiles = graph.createProfilesViewModel()
        profiles.onEvent(ProfilesUiEvent.Open(evening, importAvailable = false))
        // Waits up to ten seconds for the view model to finish loading before sending the
        // selection events.
        withTimeout(10_000) { profiles.state.first { !it.isLoading } }
        profiles.onEvent(ProfilesUiEvent.EnterSelection(evening))
        profiles.onEvent(ProfilesUiEvent.StartRename)
        profiles.onEvent(ProfilesUiEvent.NameConfirmed("Morning"))
        // The rename is done once the state reports an active path other than the old one; that
        // new path is where the pending change must have been written.
        val renamed = withTimeout(10_000) { profiles.state.first { it.activeProfilePath != evening } }.activeProfilePath

        val saved = (graph.profileRepository.loadProfile(renamed) as SettingsLoadResult.Loaded).value
        assertEquals("Night", saved.prefs.appearance.stylesForModules["SMPL"])
    }

    /**
     * Reports that it cannot restart, so nothing in the graph relaunches the app during tests.
     */
    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
