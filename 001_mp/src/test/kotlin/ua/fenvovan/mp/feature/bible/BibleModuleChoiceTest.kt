package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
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

        val bibles = catalog.listInstalledModules(ModuleKind.BIBLE)
        assertEquals(listOf("SMPL"), bibles.map { it.abbreviation })
        assertEquals("Sample Bible", bibles.single().description)
        assertEquals(listOf("SSH"), catalog.listInstalledModuleAbbreviations(ModuleKind.SUBHEADINGS))
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
