/*
 * Shows annotation screens as Compose hosts. AnnotationsForVerseHost runs a list view model and an
 * editor view model side by side. While the list state holds an editorRequest, it opens the editor
 * and draws the editor session in place of the list. AnnotationBibleEditorHost runs a single
 * editor view model on its own. Both hosts draw through AnnotationBibleEditorSession, collect
 * view-model commands in effects and turn them into callbacks, and send Close to their view models
 * when they leave composition.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.AnnotationsForVerseFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionHost

/**
 * Shows the annotations for one verse, and switches to the editor when the list state asks for
 * one.
 */
@Composable
fun AnnotationsForVerseHost(
    dependencies: AnnotationsForVerseFeatureDependencies,
    hostSize: IntSize,
    request: AnnotationsForVerseRequest,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onGoToReference: (BibleReference) -> Unit,
    onOpenAnnotationEditor: (AnnotationBibleCreateRequest, String?) -> Unit,
    onOpenAnnotationsForCategory: (String) -> Unit,
    onAnnotationsContentChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each view model is kept while the same dependencies object is passed in. A new dependencies
    // object builds fresh view models, which disposes the old ones through the DisposableEffect
    // below and restarts every effect keyed on them.
    val viewModel = remember(dependencies) {
        dependencies.forVerseViewModel()
    }
    val editorViewModel = remember(dependencies) {
        dependencies.bibleEditorViewModel()
    }
    val state by viewModel.state.collectAsState()
    val editorState by editorViewModel.state.collectAsState()
    // Remembering the lambda keeps the same function instance across recompositions, so the
    // screens receive an unchanged parameter. It is rebuilt only when dateTimeFormatter changes.
    val formatTimestamp = remember(dependencies.dateTimeFormatter) {
        { rawTimestamp: String ->
            formatAnnotationTimestamp(dependencies.dateTimeFormatter, rawTimestamp)
        }
    }
    // Keyed on the module abbreviation, so switching modules starts a new holder that stays empty
    // until the effect below fills it.
    val moduleLanguage = remember(request.bibleModuleAbbreviation) { mutableStateOf("") }
    LaunchedEffect(request.bibleModuleAbbreviation) {
        moduleLanguage.value = dependencies.moduleLanguage(request.bibleModuleAbbreviation)
    }
    // When profilePrefs changes, this Open and the ProfilePrefsChanged effect below both restart,
    // so the list view model receives both events.
    LaunchedEffect(viewModel, request, profilePrefs) {
        viewModel.onEvent(AnnotationsForVerseUiEvent.Open(request, profilePrefs))
    }
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(AnnotationsForVerseUiEvent.ProfilePrefsChanged(profilePrefs))
        editorViewModel.onEvent(AnnotationBibleEditorUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    // The collector captures the callback parameters from the composition in which it starts. It
    // restarts only when viewModel changes, not when those callbacks change.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect(
            AnnotationsForVerseCommandCollector(
                onGoToReference = onGoToReference,
                onDismiss = onDismiss,
                onOpenAnnotationEditor = onOpenAnnotationEditor,
                dependencies = dependencies,
                onOpenAnnotationsForCategory = onOpenAnnotationsForCategory,
                onAnnotationsContentChanged = onAnnotationsContentChanged,
            ),
        )
    }
    // Opens the editor whenever editorRequest or editingAnnotationId changes, and does nothing
    // while the request is null. profilePrefs is read when the effect starts and is not a key.
    LaunchedEffect(state.editorRequest, state.editingAnnotationId) {
        val currentRequest = state.editorRequest ?: return@LaunchedEffect
        editorViewModel.onEvent(
            AnnotationBibleEditorUiEvent.Open(
                request = currentRequest,
                profilePrefs = profilePrefs,
                editingAnnotationId = state.editingAnnotationId,
            ),
        )
    }
    // The collector receives the list view model as well as the host callbacks.
    LaunchedEffect(editorViewModel) {
        editorViewModel.commands.collect(
            AnnotationsForVerseEditorCollector(
                viewModel = viewModel,
                onAnnotationsContentChanged = onAnnotationsContentChanged,
                onProfilePrefsChanged = onProfilePrefsChanged,
            ),
        )
    }
    // Runs when the view models are replaced or the host leaves composition, and disposes both.
    DisposableEffect(viewModel, editorViewModel) {
        onDispose {
            viewModel.onEvent(AnnotationsForVerseUiEvent.Close)
            editorViewModel.onEvent(AnnotationBibleEditorUiEvent.Close)
        }
    }
    // The early return keeps the list screen out of composition while an editor request is set.
    if (state.editorRequest != null) {
        AnnotationBibleEditorSession(
            dependencies = dependencies,
            hostSize = hostSize,
            moduleAbbreviation = request.bibleModuleAbbreviation,
            profilePrefs = profilePrefs,
            editorState = editorState,
            formatTimestamp = formatTimestamp,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onEvent = { event ->
                AnnotationBibleEditorUiEvent.fromEditorScreenEvent(event)?.let(editorViewModel::onEvent)
            },
        )
        return
    }
    AnnotationsForVerseScreen(
        hostSize = hostSize,
        state = state,
        formatTimestamp = formatTimestamp,
        moduleLanguage = moduleLanguage.value,
        recognizeBibleReferences = dependencies.recognizeBibleReferences,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )
}

/**
 * Runs one editor view model for a single create request, or an edit when editingAnnotationId is
 * given.
 */
@Composable
fun AnnotationBibleEditorHost(
    dependencies: AnnotationsForVerseFeatureDependencies,
    hostSize: IntSize,
    request: AnnotationBibleCreateRequest,
    profilePrefs: ProfilePrefs,
    editingAnnotationId: String? = null,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    onCategoriesChanged: (() -> Unit)? = {},
) {
    // Keyed on request as well, so a new request builds a new editor view model and the
    // DisposableEffect closes the old one.
    val viewModel = remember(dependencies, request) {
        dependencies.bibleEditorViewModel()
    }
    val state by viewModel.state.collectAsState()
    val formatTimestamp = remember(dependencies.dateTimeFormatter) {
        { rawTimestamp: String ->
            formatAnnotationTimestamp(dependencies.dateTimeFormatter, rawTimestamp)
        }
    }
    // profilePrefs is captured when this effect starts; later changes arrive only through the
    // ProfilePrefsChanged effect.
    LaunchedEffect(viewModel, request, editingAnnotationId) {
        viewModel.onEvent(
            AnnotationBibleEditorUiEvent.Open(
                request = request,
                profilePrefs = profilePrefs,
                editingAnnotationId = editingAnnotationId,
            ),
        )
    }
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(AnnotationBibleEditorUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    LaunchedEffect(viewModel) {
        // The optional categories callback is skipped when null.
        viewModel.commands.collect(
            AnnotationBibleEditorHostCollector(
                onDismiss = onDismiss,
                onSaved = onSaved,
                onCategoriesChanged = { onCategoriesChanged?.invoke() },
                onProfilePrefsChanged = onProfilePrefsChanged,
            ),
        )
    }
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(AnnotationBibleEditorUiEvent.Close)
        }
    }
    AnnotationBibleEditorSession(
        dependencies = dependencies,
        hostSize = hostSize,
        moduleAbbreviation = request.bibleModuleAbbreviation,
        profilePrefs = profilePrefs,
        editorState = state,
        formatTimestamp = formatTimestamp,
        onProfilePrefsChanged = onProfilePrefsChanged,
        onEvent = { event ->
            AnnotationBibleEditorUiEvent.fromEditorScreenEvent(event)?.let(viewModel::onEvent)
        },
    )
}

/**
 * Picks one screen from editor state in priority order: position picker, then category editor,
 * then annotation editor.
 */
@Composable
private fun AnnotationBibleEditorSession(
    dependencies: AnnotationsForVerseFeatureDependencies,
    hostSize: IntSize,
    moduleAbbreviation: String,
    profilePrefs: ProfilePrefs,
    editorState: AnnotationsState,
    formatTimestamp: (String) -> String,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    val pickerTarget = editorState.positionPickerTarget
    val pickerReference = editorState.positionPickerReference
    // The picker opens only when both a target and a reference are set; either one alone falls
    // through to the editors.
    if (pickerTarget != null && pickerReference != null) {
        // Jump straight to the verse only when book, chapter and verse are all known
        val hasReferenceDetails = pickerReference.bookNumber > 0 &&
            pickerReference.chapterNumber > 0 &&
            (pickerReference.verseNumber ?: 0) > 0
        // A reference with book 1, chapter 3 and verseNumber null gives hasReferenceDetails false,
        // because a null verse counts as 0. A null or blank module abbreviation on the reference
        // falls back to the host's module.
        BiblePositionSelectionHost(
            dependencies.biblePositionSelection,
            hostSize,
            pickerReference.moduleAbbreviation?.takeIf { it.isNotBlank() }
                ?: moduleAbbreviation,
            pickerReference,
            profilePrefs,
            onProfilePrefsChanged,
            { reference ->
                onEvent(AnnotationsUiEvent.PositionPicked(reference))
            },
            { onEvent(AnnotationsUiEvent.DismissPositionPicker) },
            hasReferenceDetails,
        )
        return
    }
    // The category editor gets no timestamp formatter.
    if (editorState.editorKind == AnnotationsEditorKind.CATEGORY) {
        AnnotationCategoryEditorScreen(
            hostSize = hostSize,
            state = editorState,
            onEvent = onEvent,
        )
        return
    }
    // Any editor kind other than CATEGORY lands here.
    AnnotationEditorScreen(
        hostSize = hostSize,
        state = editorState,
        formatTimestamp = formatTimestamp,
        onEvent = onEvent,
    )
}
