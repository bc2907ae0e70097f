/*
 * Drives the reading places view model. Opening it seeds three named places. A verse set as the
 * target of the place that covers John makes a double tap navigate to that verse. The editor
 * ignores a blank name but saves a trimmed one as a fourth place. Results come back as commands,
 * and each UpdateProfileContent carries the whole reading place content, which the test passes
 * back in the preferences when it needs to.
 */
package ua.fenvovan.mp.feature.readingplace

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.testmodules.testGraph

/** Job 45: reading places — seeded places, a verse set as a place's target, a new place, navigation. */
class ReadingPlacesTest {
    private val graph = testGraph()
    private val viewModel = graph.createReadingPlacesViewModelInstance()

    @Test
    fun verseSetOnTheCoveringPlaceIsNavigableAndNewPlaceIsStored() = runBlocking<Unit> {
        viewModel.onEvent(ReadingPlacesUiEvent.Open(ProfilePrefs.DEFAULT, "TST", 500, "OT", "NT", "Epistles"))
        // commands.first() suspends until the next command, so each read pairs with the event that
        // caused it.
        val seeded = (viewModel.commands.first() as ReadingPlacesUiCommand.UpdateProfileContent).content.readingPlace
        assertEquals(listOf("OT", "NT", "Epistles"), seeded.places.map { it.name })

        // The action mode's reading_place on John 3:16 stores it on the only place covering John.
        val covering = seeded.covering(500, emptyList())
        // Only the place with id new_testament covers book 500.
        assertEquals(listOf("new_testament"), covering.map { it.id })
        val john316 = BibleReferenceNative(500, 3, 16)
        // setTarget returns new content; the view model learns of it only through
        // ProfilePrefsChanged.
        val withTarget = seeded.setTarget(covering.single().id, john316, "2026-12-16T10:00:00Z")
        viewModel.onEvent(ReadingPlacesUiEvent.ProfilePrefsChanged(ProfilePrefs.DEFAULT.copy(readingPlace = withTarget)))
        // A double tap on the place that has a target should navigate to that target, here 500
        // 3:16.
        viewModel.onEvent(ReadingPlacesUiEvent.DoubleTapItem("new_testament"))
        val navigate = viewModel.commands.first() as ReadingPlacesUiCommand.NavigateToPlace
        assertEquals(Triple(500, 3, 16), navigate.reference.let { Triple(it.bookNumber, it.chapterNumber, it.verseNumber) })

        viewModel.onEvent(ReadingPlacesUiEvent.AddClicked)
        // A blank name emits no command, so the next command read comes from the save of "Psalms",
        // which is stored trimmed.
        viewModel.onEvent(ReadingPlacesUiEvent.EditorNameChanged("   "))
        viewModel.onEvent(ReadingPlacesUiEvent.EditorSave)
        viewModel.onEvent(ReadingPlacesUiEvent.EditorNameChanged("  Psalms "))
        viewModel.onEvent(ReadingPlacesUiEvent.EditorSave)
        val saved = (viewModel.commands.first() as ReadingPlacesUiCommand.UpdateProfileContent).content.readingPlace
        assertEquals(listOf("OT", "NT", "Epistles", "Psalms"), saved.places.map { it.name })
        // After the save, the editor must be closed and all four places visible.
        withTimeout(5_000) { viewModel.state.first { it.editor == null && it.visiblePlaces.size == 4 } }
    }
}
