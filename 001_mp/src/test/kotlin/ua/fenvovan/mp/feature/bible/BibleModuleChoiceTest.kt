package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.desktopAppDataDirectory
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.module.ModuleKind

/** Job 12: the module picker of a Bible window lists the installed modules of the asked kind. */
class BibleModuleChoiceTest {
    @Test
    fun pickerListsInstalledModulesOfItsKindOnly() = runBlocking {
        SampleBibleModules.install(desktopAppDataDirectory())
        val catalog = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).moduleCatalogRepository

        // Other tests of this run install modules in the same data folder too.
        val bibles = catalog.listInstalledModules(ModuleKind.BIBLE)
        assertEquals("Sample Bible", bibles.single { it.abbreviation == "SMPL" }.description)
        assertTrue("SSH" !in bibles.map { it.abbreviation })
        val subheadings = catalog.listInstalledModuleAbbreviations(ModuleKind.SUBHEADINGS)
        assertTrue("SSH" in subheadings && "SMPL" !in subheadings)
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
