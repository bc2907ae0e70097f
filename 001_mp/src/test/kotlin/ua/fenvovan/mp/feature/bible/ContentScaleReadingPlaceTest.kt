/*
 * Lays out John chapter 1 of the sample SMPL module at 100 percent text scale, scrolls so verse 2
 * is at the top, then rebuilds the chapter at 300 percent through rebuildChaptersAtomically and
 * checks which verse is at the top afterwards. The line factory, the glyph engine, the density and
 * the 400 width are shared by the first layout and the rebuild, so only the appearance differs
 * between the two passes. The controller's offset is the one value that carries the reading place
 * across the rebuild, and the assert reads it against the rebuilt lines.
 */
package ua.fenvovan.mp.feature.bible

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Density
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollChapterLayoutPlanner
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollExtent
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLineFactory
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLines
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.rendering.BibleTextAppearance
import ua.fenvovan.mp.feature.bible.rendering.GlyphBibleTextPrepareEngine
import ua.fenvovan.mp.feature.bible.rendering.StyleBibleTextAppearance
import ua.fenvovan.mp.feature.bible.rendering.rebuildChaptersAtomically
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/** Jobs 15 and 17: after a Bible text scale change the window keeps the verse at its top. */
class ContentScaleReadingPlaceTest {
    /**
     * The Material style supplies the Bible text style and the background colour that every
     * appearance below wraps.
     */
    private val style = Material1Defaults.appearanceStyle()
    /**
     * Density 1 makes one dp equal one pixel, so the 400 width and all scroll offsets are plain
     * pixel values.
     */
    private val density = Density(1f)

    /**
     * Only the scale multiplier changes with the argument and the other arguments stay fixed, so
     * layouts at 100 and 300 differ only in size.
     */
    private fun appearance(percentage: Int): BibleTextAppearance = StyleBibleTextAppearance(
        style.bible, style.resolvedBibleBackgroundColor(), false, density, true, WorkspaceContentScale.multiplier(percentage),
    )

    @Test
    fun chapterRebuiltAtALargerScaleKeepsTheTopVerse() = runBlocking {
        val texts = BibleModuleTextRepositoryImpl(BibleModuleRepositorySqlite(DesktopSqliteDatabaseProvider(SampleBibleModules.install())))
        // SMPL's John chapter 1 holds three verses; single fails unless the loader returns exactly
        // one chapter.
        val content = texts.loadChapterContents("SMPL", 500, listOf(1)).single()
        val state = BibleWindowState(currentReference = BibleReference(500, 1), chapterContents = listOf(content))
        val factory = BibleScrollLineFactory()
        val engine = GlyphBibleTextPrepareEngine()
        // The chapter is laid out at width 400 at 100 percent, the same width that is later passed
        // as targetWidth.
        val lines = factory.linesForChapterBlocks(
            BibleScrollChapterLayoutPlanner.layoutBlocks(state, content, appearance(100)), 400, appearance(100), engine, density,
        )
        val scrollLines = BibleScrollLines().apply { replaceAll(factory, lines) }
        // Puts verse 2 at the top of the viewport; the !! fails the test if the lines give no
        // scroll position for that verse.
        val controller = BibleScrollController().apply { setOffset(scrollLines.scrollYFor(BibleReference(500, 1, 2))!!) }

        // The state holders carry the new appearance at 300 percent next to the old one at 100,
        // with a snapshot of the lines before the rebuild. scrollLines and controller are passed
        // in as they are and read again after the call.
        rebuildChaptersAtomically(
            scrollLines, controller, {}, BibleScrollExtent(), mutableIntStateOf(400), factory, engine, density,
            mutableStateOf(state), mutableStateOf(appearance(300)), mutableStateOf(BibleScrollLinesSnapshot(scrollLines.lines())),
            mutableStateOf(emptyMap()), mutableStateOf(emptyMap()), mutableStateOf(emptyMap()), mutableStateOf(emptyMap()),
            mutableStateOf(emptyMap()), mutableStateOf(appearance(100)), mutableIntStateOf(300), mutableIntStateOf(100),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), mutableStateOf(false),
            mutableIntStateOf(300), mutableStateOf(null), mutableStateOf(setOf(1)), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf(null), null, {}, {}, mutableStateOf(false), chapterNumbers = listOf(1), targetWidth = 400,
        )

        // 500 is the viewport height given to the lookup; after the text size triples, the verse
        // at the controller's offset must still be 2.
        assertEquals(2, scrollLines.referenceAtScrollY(500, controller.value)?.verseNumber)
    }
}
