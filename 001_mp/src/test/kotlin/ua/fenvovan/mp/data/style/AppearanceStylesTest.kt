/*
 * Checks the appearance style repository of the desktop graph: every bundled theme resolves to its
 * own colours and appears in the catalog, user styles go through create, copy, rename and delete,
 * and a style chosen in a started workspace is written to the startup caches the next launch
 * reads. The first two tests talk to the repository directly; the last one drives the workspace
 * and then reads the caches through a new key-value storage object.
 */
package ua.fenvovan.mp.data.style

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
import ua.fenvovan.mp.common.port.DesktopKeyValueStorage
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.BundledAppearanceStyles
import ua.fenvovan.mp.testmodules.startedWorkspace
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.workspace.appearance.StartupAppearanceStyle
import ua.fenvovan.mp.workspace.appearance.StartupWindowBackgroundCache
import ua.fenvovan.mp.workspace.appearance.backgroundArgb

/** Job 58: appearance styles (bundled themes, create, copy, rename, delete) through the desktop graph. */
class AppearanceStylesTest {
    private val now = "2026-12-16T10:00:00Z"

    @Test
    fun everyBundledThemeResolvesFromItsOwnFile() = runBlocking<Unit> {
        val styles = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).appearanceStyleRepository
        // Maps each bundled name to the style the repository resolves for it.
        val resolved = BundledAppearanceStyles.allStyleNames.associateWith { styles.resolveStyle(it, now) }

        // Each bundled theme file gives its own colours, none falls back to the default.
        val backgrounds = resolved.values.map { it.resolvedBibleBackgroundColor() }
        // If any theme fell back to a shared default, two backgrounds would match and the set
        // would be smaller than the map.
        assertEquals(resolved.size, backgrounds.toSet().size, backgrounds.toString())
        val catalog = styles.listCatalogEntries().map { it.name }
        assertTrue(catalog.containsAll(BundledAppearanceStyles.allStyleNames), catalog.toString())
        // An unknown name fails with IllegalStateException rather than resolving to a default.
        assertFailsWith<IllegalStateException> { styles.resolveStyle("No such style", now) }
    }

    @Test
    fun createCopyRenameAndDeleteUserStyle() = runBlocking<Unit> {
        val styles = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).appearanceStyleRepository
        val created = styles.createStyle("Mine", AppearanceStyleGenerationParams.defaults(), now)
        // A style created from generation params keeps them with the style.
        assertNotNull(created.generation)
        assertTrue(styles.loadStyle("Mine") is SettingsLoadResult.Loaded)

        val copy = assertNotNull(styles.copyStyle("Mine", "Mine 2", now))
        // The copy has the same resolved background as its source.
        assertEquals(created.resolvedBibleBackgroundColor(), copy.resolvedBibleBackgroundColor())
        // The rename is given the style content along with the old and new names.
        styles.renameStyle("Mine 2", "Other", copy, now)
        val names = styles.listCatalogEntries().map { it.name }
        assertTrue("Other" in names && "Mine 2" !in names, names.toString())

        styles.deleteStyle("Other", now)
        // Written as not-equal-to-true, so the check passes whenever no catalog entry is named
        // Other.
        assertNotEquals(true, styles.listCatalogEntries().any { it.name == "Other" })
    }

    @Test
    fun nextLaunchStartsWithTheChosenStyle() = runBlocking<Unit> {
        val workspace = testGraph().startedWorkspace()
        // Away from the launch style and back to it: both choices reach the startup caches.
        for (name in listOf("Jeans", "Material 1")) {
            workspace.appearance.onCommonAppearanceStyleSelected(name)
            // Waits until the workspace reports the new style as active before reading the caches.
            val state = withTimeout(10_000) { workspace.state.first { it.activeAppearanceStyleName == name } }
            // A new storage object reads what was persisted, not a value held by the workspace.
            val cache = DesktopKeyValueStorage()
            assertEquals(name, StartupWindowBackgroundCache.readStyleName(cache))
            // The expected colour comes from the same startup computation the launch uses, fed
            // with the workspace's current style and device state.
            val background = StartupAppearanceStyle(
                style = assertNotNull(state.activeAppearanceStyle),
                styleName = name,
                deviceAppState = assertNotNull(state.deviceAppState),
            ).backgroundArgb()
            assertEquals(background, StartupWindowBackgroundCache.readOrDefault(cache))
        }
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
