/*
 * Hosts the annotations feature as one composable that connects an annotations view model to the
 * parent screen and to a set of sub-screens. Parent inputs reach the view model as events: an Open
 * event during composition, and later changes through effects. The view model's state is collected
 * and picks exactly one sub-screen to show, while its commands go back to the parent's callbacks
 * through AnnotationsUiCommandCollector. Sub-screens report user actions only as view model
 * events, apart from the collection callbacks passed straight to the parent.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.di.AnnotationsFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionHost
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleExistingInfo
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_category_all
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_source_annotations

@Composable
fun AnnotationsHost(
    dependencies: AnnotationsFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    activeCollectionId: String,
    moduleAbbreviation: String,
    currentReference: BibleReference?,
    bibleShownFeatures: BibleShownFeatures,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onActiveCollectionChanged: (String) -> Unit,
    onAnnotationSelected: (BibleReference) -> Unit,
    onDismiss: () -> Unit,
    openListSettings: Boolean = false,
) {
    // The view model is created once for each dependencies object. A new dependencies instance
    // gives a new view model, and that also re-sends Open and restarts the command collector,
    // because both are keyed on the view model.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    // Remembering the lambda gives the screens the same function instance across recompositions.
    // It is rebuilt only when the dateTimeFormatter instance changes.
    val formatTimestamp = remember(dependencies.dateTimeFormatter) {
        { isoDateTime: String -> formatAnnotationTimestamp(dependencies.dateTimeFormatter, isoDateTime) }
    }

    // Runs during composition, so Open reaches the view model before state is collected. It fires
    // again only when the view model, collection id or module changes. On the first composition
    // the three LaunchedEffects below also send their events, with the same values, after Open.
    remember(viewModel, activeCollectionId, moduleAbbreviation) {
        viewModel.onEvent(
            AnnotationsUiEvent.Open(
                profilePrefs = profilePrefs,
                activeCollectionId = activeCollectionId,
                moduleAbbreviation = moduleAbbreviation,
                currentReference = currentReference,
                bibleShownFeatures = bibleShownFeatures,
            ),
        )
    }
    // Sent during composition and keyed on the flag, so it goes out once each time the flag
    // becomes true. Switching back to false sends nothing. Because it sits below the Open block,
    // on the first composition it follows Open.
    remember(openListSettings) {
        if (openListSettings) viewModel.onEvent(AnnotationsUiEvent.OpenListSettings)
    }
    val state by viewModel.state.collectAsState()
    // Filtering keys on the debounced filter text rather than on every state change. Changes to
    // fields outside these four keys reuse the previous list.
    val visibleItems = remember(
        state.items,
        state.debouncedFilterText,
        state.useTextSearchFilter,
        state.listInfoType,
    ) {
        viewModel.visibleItems(state)
    }

    // The effects below forward later changes of these inputs. currentReference has no such effect
    // and is not a key of the Open block, so a change to it alone never reaches the view model. A
    // moduleAbbreviation change is delivered by re-sending Open.
    LaunchedEffect(bibleShownFeatures) {
        viewModel.onEvent(AnnotationsUiEvent.BibleShownFeaturesChanged(bibleShownFeatures))
    }
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(AnnotationsUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    LaunchedEffect(activeCollectionId) {
        viewModel.onEvent(AnnotationsUiEvent.ActiveCollectionChanged(activeCollectionId))
    }
    // The collector is built once for each view model. It keeps the callbacks from the composition
    // that started it, so callbacks passed in later are not used until the view model changes.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect(
            AnnotationsUiCommandCollector(
                onDismiss = onDismiss,
                onAnnotationSelected = onAnnotationSelected,
                onProfilePrefsChanged = onProfilePrefsChanged,
                dependencies = dependencies,
            ),
        )
    }

    // The branches form a priority order: collections manager, export, position picker, book-set
    // flow, annotation editor, category editor, then the list. Only the first one that matches is
    // shown.
    if (state.showCollectionsManager) {
        // NONE is treated the same as MANAGE, so the manager opens in manage mode unless a merge
        // pick was requested.
        val mode = when (state.collectionsFlow) {
            AnnotationsCollectionsFlow.MERGE_PICK -> AnnotationCollectionsMode.MERGE_PICK
            AnnotationsCollectionsFlow.MANAGE, AnnotationsCollectionsFlow.NONE ->
                AnnotationCollectionsMode.MANAGE
        }
        AnnotationCollectionsHost(
            dependencies = dependencies,
            hostSize = hostSize,
            activeCollectionId = activeCollectionId,
            mode = mode,
            onCollectionSelected = { sourceId ->
                if (state.collectionsFlow == AnnotationsCollectionsFlow.MERGE_PICK) {
                    // In merge-pick mode the chosen id is sent to the view model as a merge
                    // source, and the active collection is not changed here.
                    viewModel.onEvent(AnnotationsUiEvent.MergeFromCollection(sourceId))
                } else {
                    // The manager is dismissed before the parent learns of the new active
                    // collection.
                    viewModel.onEvent(AnnotationsUiEvent.DismissCollectionsManager)
                    onActiveCollectionChanged(sourceId)
                }
            },
            onActiveCollectionIdChanged = onActiveCollectionChanged,
            onDismiss = { viewModel.onEvent(AnnotationsUiEvent.DismissCollectionsManager) },
        )
    } else {
    if (state.showExportIntoCommentary) {
        // The articles come from the currently visible, filtered items, so the export holds what
        // the list shows.
        val exportArticles = remember(visibleItems) {
            visibleItems.toCustomCommentaryArticles()
        }
        // Computed once while this branch stays composed, from the current locale's language tag.
        // It is then passed to reference recognition during export.
        val defaultLanguageCode = remember {
            LanguageCodes.primary(Locale.current.toLanguageTag())
        }
        val allCategoryHeader = stringResource(Res.string.annotations_category_all)
        val sourceDescription = buildString {
            // "all" is the id for every category. An id that matches no known category also falls
            // back to the all-categories label.
            val categoryLabel = if (state.selectedCategoryId == "all") {
                allCategoryHeader
            } else {
                state.categories.firstOrNull { it.id == state.selectedCategoryId }?.name
                    ?: allCategoryHeader
            }
            // A blank collection id in state falls back to the id passed in by the parent.
            val setName = state.collectionId.ifBlank { activeCollectionId }
            append(
                stringResource(
                    Res.string.export_into_commentary_module_source_annotations,
                    categoryLabel,
                    setName,
                ),
            )
        }
        // The form starts from the values of the last export stored in the profile prefs. A
        // successful export sends the entered values back to the view model.
        ExportIntoCommentaryModuleHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            initialValues = ExportIntoCommentaryModuleFormValues(
                abbreviation = profilePrefs.bible.remarks.lastExportedCommentaryAbbreviation,
                description = profilePrefs.bible.remarks.lastExportedCommentaryDescription,
                additionalInfo = profilePrefs.bible.remarks.lastExportedCommentaryAdditionalInfo,
                language = profilePrefs.bible.remarks.lastExportedCommentaryLanguage,
            ),
            sourceDescription = sourceDescription,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            loadExistingModule = { abbreviation ->
                dependencies.commentaryRepository.readModuleInfo(abbreviation)?.let { info ->
                    ExportIntoCommentaryModuleExistingInfo(
                        description = info.description,
                        additionalInfo = info.detailedInfo,
                        language = info.language,
                    )
                }
            },
            moduleExists = { abbreviation -> dependencies.commentaryRepository.exists(abbreviation) },
            export = { values ->
                dependencies.exportIntoCustomCommentary.export(
                    moduleAbbreviation = values.abbreviation,
                    language = values.language,
                    description = values.description,
                    detailedInfo = values.additionalInfo.ifEmpty { null },
                    articles = exportArticles,
                ) { text -> recognizeAnnotationReferences(dependencies, defaultLanguageCode, text) }
            },
            onExportSucceeded = { values ->
                viewModel.onEvent(AnnotationsUiEvent.ExportIntoCommentarySucceeded(values))
            },
            onDismiss = { viewModel.onEvent(AnnotationsUiEvent.DismissExportIntoCommentary) },
        )
    } else if (state.positionPickerTarget != null && state.positionPickerReference != null) {
        BiblePositionSelectionHost(
            dependencies = dependencies.biblePositionSelection,
            hostSize = hostSize,
            moduleAbbreviation = moduleAbbreviation,
            currentReference = state.positionPickerReference!!,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onReferenceSelected = { reference ->
                viewModel.onEvent(AnnotationsUiEvent.PositionPicked(reference))
            },
            onDismiss = { viewModel.onEvent(AnnotationsUiEvent.DismissPositionPicker) },
            autoJumpToVerseSelection = state.positionPickerReference!!.bookNumber > 0 &&
                state.positionPickerReference!!.chapterNumber > 0 &&
                (state.positionPickerReference!!.verseNumber ?: 0) > 0,
        )
    } else if (state.bookSetFlowStart != null) {
        // The book-set flow receives the current selection and the book list from state. An
        // applied selection goes back to the view model together with any custom book sets.
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = state.bookSetFlowStart!!,
            profilePrefs = profilePrefs,
            selection = state.bookSet,
            currentBookNumber = currentReference?.bookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = { viewModel.onEvent(AnnotationsUiEvent.CloseBookSetFlow) },
            onSelectionApplied = { bookSet, customBookSets ->
                viewModel.onEvent(
                    AnnotationsUiEvent.BookSetApplied(
                        selection = bookSet,
                        customBookSets = customBookSets,
                    ),
                )
            },
        )
    } else if (state.editorKind == AnnotationsEditorKind.ANNOTATION) {
        // Both editors share the full state and send every action as a view model event.
        AnnotationEditorScreen(
            hostSize = hostSize,
            state = state,
            formatTimestamp = formatTimestamp,
            onEvent = viewModel::onEvent,
        )
    } else if (state.editorKind == AnnotationsEditorKind.CATEGORY) {
        AnnotationCategoryEditorScreen(
            hostSize = hostSize,
            state = state,
            onEvent = viewModel::onEvent,
        )
    } else {
        // Recomputed only when the text-search flag or the debounced filter text changes.
        val textFilterActive = remember(state.useTextSearchFilter, state.debouncedFilterText) {
            viewModel.isTextFilterActive(state)
        }
        // The list is the default screen when no other flow or editor is active.
        AnnotationsScreen(
            hostSize = hostSize,
            state = state,
            profilePrefs = profilePrefs,
            currentBookNumber = currentReference?.bookNumber,
            visibleItems = visibleItems,
            textFilterActive = textFilterActive,
            formatTimestamp = formatTimestamp,
            onEvent = viewModel::onEvent,
        )
    }
    }
}
