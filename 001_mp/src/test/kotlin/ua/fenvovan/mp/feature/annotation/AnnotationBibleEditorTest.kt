/*
 * Drives the annotation editor view model through its UI events, then checks what the test graph's
 * annotation collection repository holds. Each step creates a new view model and sends Open. It
 * waits until the state stops loading, sends draft changes and then a save or delete, and waits
 * for the first command that is not UpdateProfileContent. The request covers John 3:16 to 3:18
 * (book 500), and load reads the "main" collection back from storage.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph

/** Job 42: add, edit and delete an annotation on verses through the Bible annotation editor. */
class AnnotationBibleEditorTest {
    private val graph = testGraph()
    /**
     * collectionId is left empty, yet the tests find the saved annotations in the "main"
     * collection.
     */
    private val request = AnnotationBibleCreateRequest(
        windowId = "bible-1",
        bibleModuleAbbreviation = "TST",
        bookAbbreviation = "Jn",
        bookTitle = "John",
        collectionId = "",
        start = BibleReferenceNative(500, 3, 16),
        end = BibleReferenceNative(500, 3, 18),
    )

    @Test
    fun annotationIsSavedEditedKeepingItsCreationAndDeleted() = runBlocking<Unit> {
        // Passing null as the editing id creates a new annotation.
        val created = openEditorAndSave(null, "love")
        assertEquals(listOf("love 500 3:16-3:18"), created.annotations.map { "${it.comment} ${it.bookNumber} ${it.startChapter}:${it.startVerse}-${it.endChapter}:${it.endVerse}" })
        // No category is chosen in the draft, so the annotation takes the collection's default
        // category.
        assertEquals(created.categories.single { it.isDefault }.id, created.annotations.single().categoryId)
        // The saved file's name begins with main.annotations.json.
        assertTrue(appDataFolder().resolve("user/annotations").toFile().list()!!.any { it.startsWith("main.annotations.json") })

        val first = created.annotations.single()
        val edited = openEditorAndSave(first.id, "so loved").annotations.single()
        // Editing keeps the id and createdAt of the first save and changes only the comment.
        assertEquals(listOf(first.id, "so loved", first.createdAt), listOf(edited.id, edited.comment, edited.createdAt))

        val editor = graph.createAnnotationBibleEditorViewModel()
        editor.onEvent(AnnotationBibleEditorUiEvent.Open(request, ProfilePrefs.DEFAULT, editingAnnotationId = first.id))
        // Waits until loading ends, so that ConfirmDelete acts on the loaded annotation.
        withTimeout(5_000) { editor.state.first { !it.isLoading } }
        editor.onEvent(AnnotationBibleEditorUiEvent.ConfirmDelete)
        // UpdateProfileContent commands may arrive first, so they are skipped. The first other
        // command must be Deleted.
        assertEquals(AnnotationBibleEditorUiCommand.Deleted, withTimeout(5_000) { editor.commands.first { it !is AnnotationBibleEditorUiCommand.UpdateProfileContent } })
        assertEquals(emptyList(), load().annotations)
    }

    @Test
    fun categorySavedFromTheEditorReturnsToTheAnnotationEditor() = runBlocking<Unit> {
        val editor = graph.createAnnotationBibleEditorViewModel()
        editor.onEvent(AnnotationBibleEditorUiEvent.Open(request, ProfilePrefs.DEFAULT))
        withTimeout(5_000) { editor.state.first { !it.isLoading } }
        editor.onEvent(AnnotationBibleEditorUiEvent.AddCategory)
        editor.onEvent(AnnotationBibleEditorUiEvent.CategoryDraftChanged(AnnotationsCategoryDraft(name = "hope")))
        editor.onEvent(AnnotationBibleEditorUiEvent.SaveCategory)
        // Saving the category clears the draft name, and that is the state this test waits for.
        // The editor then shows the annotation editor again.
        val saved = withTimeout(5_000) { editor.state.first { it.categoryDraft.name.isEmpty() } }
        assertEquals(AnnotationsEditorKind.ANNOTATION, saved.editorKind)
    }

    private suspend fun openEditorAndSave(editingId: String?, comment: String): AnnotationCollection {
        val editor = graph.createAnnotationBibleEditorViewModel()
        editor.onEvent(AnnotationBibleEditorUiEvent.Open(request, ProfilePrefs.DEFAULT, editingAnnotationId = editingId))
        // The draft comes from the loaded state, so only the comment changes and the other fields
        // stay as they were read.
        val draft = withTimeout(5_000) { editor.state.first { !it.isLoading } }.annotationDraft
        editor.onEvent(AnnotationBibleEditorUiEvent.AnnotationDraftChanged(draft.copy(comment = comment)))
        editor.onEvent(AnnotationBibleEditorUiEvent.SaveAnnotation)
        // Any command other than Saved, such as one that reports an error, fails the assertion.
        assertEquals(AnnotationBibleEditorUiCommand.Saved, withTimeout(5_000) { editor.commands.first { it !is AnnotationBibleEditorUiCommand.UpdateProfileContent } })
        return load()
    }

    /**
     * The cast fails the test when the collection does not come back as Loaded.
     */
    private suspend fun load() = (graph.annotationCollectionRepository.loadCollection("main") as SettingsLoadResult.Loaded).value

}
