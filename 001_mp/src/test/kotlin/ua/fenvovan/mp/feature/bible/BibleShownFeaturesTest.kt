/*
 * Flips shown features through toggleMenuFeature using menu row ids. Each result is used to load
 * chapter 1 of book 10 from the sample module, and the sets of word kinds produced are compared.
 * The tests also check that a row with no feature returns null and that forModuleStrongNumbers
 * adjusts the interlinear and Strong's settings to whether the module has Strong's numbers.
 */
package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.isMenuFeatureEnabled
import ua.fenvovan.mp.feature.bible.window.toggleMenuFeature

/** Job 16: the features menu switches what the Bible text shows (Strong's numbers, verse numbers, ...). */
class BibleShownFeaturesTest {
    private val texts = BibleModuleTextRepositoryImpl(BibleModuleRepositorySqlite(DesktopSqliteDatabaseProvider(SampleBibleModules.install())))

    /**
     * Reduces the words to their distinct kinds, so the tests only check whether a kind appears at
     * all.
     */
    private fun kindsShown(features: BibleShownFeatures) = runBlocking {
        texts.loadChapterContents("SMPL", 10, listOf(1), shownFeatures = features).single().blocks.flatMap { it.words }.map { it.kind }.toSet()
    }

    @Test
    fun toggledMenuRowsChangeTheLoadedText() {
        val base = BibleShownFeatures.DEFAULT.copy(showStrongNumbers = false, showVersesNumbering = true)
        // The base has Strong's numbers off and verse numbering on, so each toggle turns one of
        // them to the opposite value.
        val withStrong = toggleMenuFeature(base, "strong_numbers")!!
        val withoutNumbers = toggleMenuFeature(base, "verses_numbering")!!

        assertFalse(BibleContentWordKind.STRONG_NUMBER in kindsShown(base))
        assertEquals(true, BibleContentWordKind.STRONG_NUMBER in kindsShown(withStrong))
        // The toggled copy reports the numbering row as disabled.
        assertFalse(withoutNumbers.isMenuFeatureEnabled("verses_numbering"))
        assertFalse(BibleContentWordKind.VERSE_NUMBER in kindsShown(withoutNumbers))
    }

    @Test
    fun rowWithoutFeatureChangesNothingAndInterlinearNeedsStrongNumbers() {
        // A menu row with no matching feature returns null, which means nothing changes.
        assertNull(toggleMenuFeature(BibleShownFeatures.DEFAULT, "single_chapter"))
        val interlinear = BibleShownFeatures.DEFAULT.copy(showInterlinear = true, showExplanations = true)
        // A module without Strong's numbers gets interlinear turned off.
        assertFalse(interlinear.forModuleStrongNumbers(moduleContainsStrongNumbers = false).showInterlinear)
        // A module with Strong's numbers gets showStrongNumbers set to true.
        assertEquals(true, interlinear.forModuleStrongNumbers(moduleContainsStrongNumbers = true).showStrongNumbers)
    }
}
