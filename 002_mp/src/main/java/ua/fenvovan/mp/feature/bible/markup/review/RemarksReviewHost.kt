/*
 * Runs the remarks review feature. It builds a view model from the dependencies and collects its
 * state. On each recomposition it shows exactly one panel, checked in this order: the book-set
 * flow, the export dialog, module selection, then the main review screen. User actions go back to
 * the view model as RemarksReviewUiEvent values. The view model's commands are turned into caller
 * callbacks and a toast through RemarksReviewCommandCollector. Each view model gets one Open event
 * when it is first composed and one Close event when it is disposed.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.AutoDismissToast
import ua.fenvovan.mp.di.RemarksReviewFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionHost
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleExistingInfo
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_references_copied
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_source_remarks
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report_share_body
import ua.fenvovan.mp.shared.generated.resources.remarks_review_share_subject

/**
 * The caller owns profilePrefs. This host reads them for display and reports changes upward rather
 * than holding its own copy.
 */
@Composable
fun RemarksReviewHost(
    dependencies: RemarksReviewFeatureDependencies,
    hostSize: IntSize,
    initialModuleAbbreviation: String,
    currentBibleReference: BibleReference?,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onRemarkSelected: (String, BibleReference) -> Unit,
    onDismiss: () -> Unit,
    bookSetSelectionOverride: BookSetSelection? = null,
) {
    // The view model is keyed on dependencies, so passing a different dependencies object creates
    // a new view model. The old one then gets Close from the dispose effect, and the new one gets
    // Open from the first effect below.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // The subject is built from the state's selected module abbreviation, so it is recomputed
    // whenever the selected module changes. The effect keyed on it forwards the new text.
    val shareSubject = stringResource(Res.string.remarks_review_share_subject, state.selectedModuleAbbreviation)
    val reportShareBody = stringResource(Res.string.remarks_review_report_share_body)
    val reportChooserTitle = stringResource(Res.string.remarks_review_report)
    // The toast text is kept as a MutableState object so the command collector can write it
    // directly. The delegate below lets this composable read and clear the same value.
    val referencesCopiedToastState = remember { mutableStateOf<String?>(null) }
    var referencesCopiedToast by referencesCopiedToastState
    // rememberUpdatedState lets the long-running command collection read the newest prefs without
    // restarting the collection each time profilePrefs changes.
    val currentProfilePrefs by rememberUpdatedState(profilePrefs)

    // Sent once for each view model, so these values are captured when it is created. Later
    // changes to these parameters do not reach the view model through Open.
    LaunchedEffect(viewModel) {
        viewModel.onEvent(
            RemarksReviewUiEvent.Open(
                profilePrefs = profilePrefs,
                initialModuleAbbreviation = initialModuleAbbreviation,
                currentBibleReference = currentBibleReference,
                bookSetSelectionOverride = bookSetSelectionOverride,
                shareSubject = shareSubject,
                reportShareBody = reportShareBody,
                reportChooserTitle = reportChooserTitle,
            ),
        )
    }
    // Runs on first composition and again whenever the subject text changes. While no module
    // abbreviation is selected it sends nothing, so a subject built from a blank abbreviation is
    // never forwarded as share context.
    LaunchedEffect(shareSubject) {
        if (state.selectedModuleAbbreviation.isNotBlank()) {
            viewModel.onEvent(RemarksReviewUiEvent.ShareContextChanged(shareSubject))
        }
    }
    LaunchedEffect(viewModel) {
        // A new collector is built for every command so that it receives the prefs current at that
        // moment. The two callbacks are the ones captured when this effect started.
        viewModel.commands.collect { command ->
            RemarksReviewCommandCollector(
                onRemarkSelected = onRemarkSelected,
                onProfilePrefsChanged = onProfilePrefsChanged,
                profilePrefs = currentProfilePrefs,
                referencesCopiedToast = referencesCopiedToastState,
            ).emit(command)
        }
    }
    // Closing is reported whenever this host leaves composition or the view model is replaced,
    // whichever panel was showing.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(RemarksReviewUiEvent.Close) }
    }

    // A session override in the state takes priority over the saved book set. For example, with an
    // override present, the book-set panel opens on the override, not on profilePrefs.
    val remarksBookSet = state.sessionBookSetOverride ?: profilePrefs.bible.remarks.bookSet

    // A non-null start panel means the book-set flow is open. It takes priority over every other
    // panel. Returning early skips the review screen and the toast for this composition.
    state.bookSetFlowStart?.let { startPanel ->
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = startPanel,
            profilePrefs = profilePrefs,
            selection = remarksBookSet,
            currentBookNumber = currentBibleReference?.bookNumber,
            books = state.bookInfos,
            onProfilePrefsChanged = { content ->
                viewModel.onEvent(RemarksReviewUiEvent.BookSetProfileContentChanged(content))
            },
            onDismiss = { viewModel.onEvent(RemarksReviewUiEvent.CloseBookSetFlow) },
        )
        return
    }

    if (state.showExportDialog) {
        // The same query rules as the list filter are applied to the debounced text, matching
        // against filter text, position label and book title. Only matching remarks become
        // exported articles.
        val searchQuery = SearchQuery.parse(state.debouncedFilterText)
        val filteredItems = state.allItems.filterBySearchQuery(searchQuery) { item ->
            listOf(item.filterText, item.positionLabel, item.bookTitle)
        }
        // The language code is remembered once, so a locale change while the dialog is open does
        // not change how references are recognized.
        val displayLanguageCode = remember { LanguageCodes.primary(Locale.current.toLanguageTag()) }
        val sourceDescription = stringResource(Res.string.export_into_commentary_module_source_remarks)
        // The form starts from the values of the last export stored in prefs. Blank additional
        // info is passed as null detailed info. A successful export is reported back as
        // ExportSucceeded with the submitted values.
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
                val metadata = dependencies.commentaryRepository.readModuleInfo(abbreviation)
                metadata?.let { ExportIntoCommentaryModuleExistingInfo(it.description, it.detailedInfo, it.language) }
            },
            moduleExists = { abbreviation ->
                dependencies.commentaryRepository.exists(abbreviation)
            },
            export = { values ->
                dependencies.exportIntoCustomCommentary.export(
                    moduleAbbreviation = values.abbreviation,
                    language = values.language,
                    description = values.description,
                    detailedInfo = values.additionalInfo.takeIf { it.isNotEmpty() },
                    articles = dependencies.commentaryExportArticles(
                        moduleAbbreviation = state.selectedModuleAbbreviation,
                        items = filteredItems,
                    ),
                    recognizeReferences = remarksReviewReferenceRecognizer(dependencies, displayLanguageCode),
                )
            },
            onExportSucceeded = { values ->
                viewModel.onEvent(RemarksReviewUiEvent.ExportSucceeded(values))
            },
            onDismiss = { viewModel.onEvent(RemarksReviewUiEvent.DismissExportDialog) },
        )
        return
    }

    // Module selection is checked only after the book-set flow and the export dialog. Its prefs
    // changes go through the view model as an event, not straight to the caller.
    if (state.showModuleSelection) {
        BibleModuleSelectionHost(
            dependencies = dependencies.bibleModuleSelection,
            hostSize = hostSize,
            selectedAbbreviation = state.selectedModuleAbbreviation,
            profilePrefs = profilePrefs,
            onProfilePrefsChanged = { prefs ->
                viewModel.onEvent(RemarksReviewUiEvent.ProfilePrefsChanged(prefs))
            },
            onModuleSelected = { moduleAbbreviation ->
                viewModel.onEvent(RemarksReviewUiEvent.ModuleSelected(moduleAbbreviation))
            },
            onDismiss = {
                viewModel.onEvent(RemarksReviewUiEvent.CloseModuleSelection)
            },
        )
        return
    }

    // onDismiss goes straight to the caller with no event. The Close event comes from the dispose
    // effect once this host leaves composition.
    RemarksReviewScreen(
        hostSize = hostSize,
        state = state,
        profilePrefs = profilePrefs,
        currentBibleReference = currentBibleReference,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )

    // The toast is composed after the screen, and only when no other panel caused an early return.
    // Dismissing it sets the shared state back to null, which removes it on the next
    // recomposition.
    referencesCopiedToast?.let { references ->
        val copiedText = stringResource(Res.string.bible_search_references_copied, references)
        AutoDismissToast(
            message = copiedText,
            onDismiss = { referencesCopiedToast = null },
        )
    }
}
