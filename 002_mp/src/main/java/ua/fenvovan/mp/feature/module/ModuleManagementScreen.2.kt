/*
 * Renders the module management dialog. ModuleManagementScreen wraps everything in a TaskDialog,
 * sends a dismissal either to back navigation or to a close request, and layers the modal prompts,
 * confirmation alerts and the extra-registry add dialog over the main content.
 * ModuleManagementScreenContent stacks the title bar, an optional restart notice and a weighted
 * body that switches on state.direction. Every user action becomes a ModuleManagementUiEvent
 * passed to onEvent, so these composables hold only transient UI state such as menu expansion and
 * filter text. ModuleManagementLanguageCombo is a read-only dropdown that resolves language
 * display names on a background dispatcher the first time it opens, then lets the user filter
 * them.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.LocalSelectionModeChrome
import ua.fenvovan.mp.common.ui.style.SelectionModeChrome
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.selectionModeChrome
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_context_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_management_dialog_title
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.dialog_actions_menu_cd
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.module_management_refresh_registry
import ua.fenvovan.mp.shared.generated.resources.module_management_registry_refresh_error_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_registry_refresh_progress_cd
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextAlign
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.shared.generated.resources.delete_book_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.module_management_clear_all_updates_confirm
import ua.fenvovan.mp.shared.generated.resources.module_management_clear_all_updates_message
import ua.fenvovan.mp.shared.generated.resources.module_management_restart
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail
import ua.fenvovan.mp.shared.generated.resources.module_management_additional_status
import ua.fenvovan.mp.shared.generated.resources.module_management_all_languages
import ua.fenvovan.mp.shared.generated.resources.module_management_available_status
import ua.fenvovan.mp.shared.generated.resources.module_management_deleting_on_restart_status
import ua.fenvovan.mp.shared.generated.resources.module_management_deleting_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_downloading_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_status_suffix
import ua.fenvovan.mp.shared.generated.resources.module_management_failed_status
import ua.fenvovan.mp.shared.generated.resources.module_management_installed_status
import ua.fenvovan.mp.shared.generated.resources.module_management_installing_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_no_description
import ua.fenvovan.mp.shared.generated.resources.module_management_no_modules
import ua.fenvovan.mp.shared.generated.resources.module_management_preparing_download_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_recommended_status
import ua.fenvovan.mp.shared.generated.resources.module_management_registry_failed
import ua.fenvovan.mp.shared.generated.resources.module_management_staging_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_unavailable_status
import ua.fenvovan.mp.shared.generated.resources.module_management_unzipping_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_update_available_status
import ua.fenvovan.mp.shared.generated.resources.module_management_updating_on_restart_status
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.rememberDebouncedFilterQuery
import ua.fenvovan.mp.shared.generated.resources.module_management_loading_languages
import ua.fenvovan.mp.shared.generated.resources.module_management_show_all_languages_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_label
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.feature.modulehtml.InterfaceScaledModuleHtml
import ua.fenvovan.mp.shared.generated.resources.label_removed_due_to_copyright
import ua.fenvovan.mp.shared.generated.resources.label_removed_due_to_potential_copyright
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_module_marker
import ua.fenvovan.mp.shared.generated.resources.module_management_share_module_failed
import ua.fenvovan.mp.shared.generated.resources.module_management_share_module_preparing
import ua.fenvovan.mp.shared.generated.resources.module_management_word_forms_module
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.shared.generated.resources.module_management_cancel_deletion
import ua.fenvovan.mp.shared.generated.resources.module_management_cancel_download
import ua.fenvovan.mp.shared.generated.resources.module_management_cancel_update
import ua.fenvovan.mp.shared.generated.resources.module_management_delete
import ua.fenvovan.mp.shared.generated.resources.module_management_download
import ua.fenvovan.mp.shared.generated.resources.module_management_module_update_info
import ua.fenvovan.mp.shared.generated.resources.module_management_share_module_title
import ua.fenvovan.mp.shared.generated.resources.module_management_update
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.shared.generated.resources.module_management_download_failed
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.search_filter_label
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.shared.generated.resources.category_fonts
import ua.fenvovan.mp.shared.generated.resources.category_others
import ua.fenvovan.mp.shared.generated.resources.category_themes
import ua.fenvovan.mp.shared.generated.resources.message_confirm_bundle_deleting
import ua.fenvovan.mp.shared.generated.resources.message_confirm_bundle_updating
import ua.fenvovan.mp.shared.generated.resources.message_confirm_modules_deleting_with_extra_files_modified
import ua.fenvovan.mp.shared.generated.resources.message_confirm_modules_downloading_with_extra_files_modified
import ua.fenvovan.mp.shared.generated.resources.message_confirm_modules_updating_with_extra_files_modified
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import ua.fenvovan.mp.domain.module.bundle.BundleContentsCategoryType
import ua.fenvovan.mp.shared.generated.resources.category_bible_modules
import ua.fenvovan.mp.shared.generated.resources.category_commentaries
import ua.fenvovan.mp.shared.generated.resources.category_cross_references
import ua.fenvovan.mp.shared.generated.resources.category_dictionaries
import ua.fenvovan.mp.shared.generated.resources.category_reading_plans
import ua.fenvovan.mp.shared.generated.resources.category_subheadings
import ua.fenvovan.mp.shared.generated.resources.module_management_bundle_contents_present_mark
import ua.fenvovan.mp.shared.generated.resources.module_management_dowload_confirm_dialog_confirm_button_label
import androidx.compose.ui.platform.LocalUriHandler
import ua.fenvovan.mp.domain.note.html.escapeHtmlText
import ua.fenvovan.mp.shared.generated.resources.message_removed_due_to_copyright
import ua.fenvovan.mp.shared.generated.resources.message_removed_due_to_potential_copyright
import ua.fenvovan.mp.shared.generated.resources.module_management_group_count
import ua.fenvovan.mp.shared.generated.resources.module_management_group_count_with_hidden
import ua.fenvovan.mp.shared.generated.resources.reader_ok
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.DpSize
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.shared.generated.resources.module_management_restart_reason
import ua.fenvovan.mp.shared.generated.resources.settings_switcher_cancel_action
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogDeleteIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.style.dialogBackHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.shared.generated.resources.dialog_action_new
import ua.fenvovan.mp.shared.generated.resources.dialog_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_back
import ua.fenvovan.mp.shared.generated.resources.module_management_close_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_menu_remove_all_highlighting
import ua.fenvovan.mp.shared.generated.resources.module_management_menu_update_modules_list
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.alpha
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.shared.generated.resources.module_management_action_hide
import ua.fenvovan.mp.shared.generated.resources.module_management_action_update_modules_list
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_added_updated_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_available_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_from_extra_registries_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_locally_available_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_not_downloaded_only
import androidx.compose.foundation.lazy.LazyItemScope
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import androidx.compose.foundation.lazy.LazyListScope
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.key
import ua.fenvovan.mp.shared.generated.resources.module
import ua.fenvovan.mp.shared.generated.resources.module_loading_add
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import androidx.compose.foundation.layout.RowScope
import ua.fenvovan.mp.shared.generated.resources.action_delete
import ua.fenvovan.mp.shared.generated.resources.action_dismiss
import ua.fenvovan.mp.shared.generated.resources.action_keep
import ua.fenvovan.mp.shared.generated.resources.action_remove
import ua.fenvovan.mp.shared.generated.resources.message_confirm_additional_module_deletion
import ua.fenvovan.mp.shared.generated.resources.message_confirm_deletion_of_still_used_files
import androidx.compose.foundation.indication
import androidx.compose.ui.platform.UriHandler
import ua.fenvovan.mp.shared.generated.resources.button_hidden_close
import ua.fenvovan.mp.shared.generated.resources.button_ok
import ua.fenvovan.mp.shared.generated.resources.message_confirm_module_dependencies
import ua.fenvovan.mp.shared.generated.resources.button_no
import ua.fenvovan.mp.shared.generated.resources.button_yes

// Losing versions moved out of ModuleManagementScreen.kt: nothing calls them, and they are written
// against other versions of the types they use.

@Composable
fun ModuleManagementScreen(
    hostSize: DpSize,
    state: ModuleManagementState,
    profilePrefs: ProfilePrefs,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    dependencies: ModuleManagementDependencies,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit = {},
) {
    // Style resources provide the alertDialog builder used below for generic confirmations; colors
    // supply the message text color.
    val resources = interfaceStyleResources()
    val colors = interfaceStyleColors()
    // Both callbacks only emit events, so the dismissal branch below and the content share one
    // path into the event handler.
    val onNavigateBack: () -> Unit = { onEvent(ModuleManagementUiEvent.NavigateBack) }
    val onRequestDismiss: () -> Unit = { onEvent(ModuleManagementUiEvent.RequestDismiss) }
    // Taken from the profile on every recomposition, so a changed interface language reaches the
    // language combo and its name lookups on the next frame.
    val displayLanguageCode = profilePrefs.interfaceLanguageCode
    // Keyed on state.confirmation, so each new or cleared confirmation recreates this holder and
    // resets it to null.
    var modalPrompt by remember(state.confirmation) {
        mutableStateOf<ModuleManagementModalPrompt?>(null)
    }
    // active is true while any overlay is up: a local modal prompt, a pending confirmation, or the
    // extra-registry add dialog. The intent it yields decides what a dismiss request means.
    val dialogIntent = moduleManagementDialogIntent(
        direction = state.direction,
        active = modalPrompt != null || state.confirmation != null || state.extraRegistryAddDialogVisible,
        restartAvailable = state.restartAvailable,
    )
    // Recomputed only when groupedItems or loading change. Only the second element, the loading
    // text resource, is used below.
    val (_, loadingTextResource) = remember(state.groupedItems, state.loading) {
        // A null backing key counts as "no items yet", so the loading text differs between a first
        // load and a reload over an existing list.
        val key = moduleManagementItemBackingKey(state.groupedItems)
        key to moduleManagementLoadingTextResource(hasItems = key != null)
    }

    // The dialog body is a ColumnScope lambda; the content and every overlay below are composed
    // inside it.
    TaskDialog(
        hostSize = hostSize,
        onDismissRequest = {
            if (dialogIntent == DialogIntent.Back) {
                // When the intent is Back, an outside tap or back press steps back one level
                // instead of closing the whole dialog.
                onNavigateBack()
            } else {
                // Any other intent closes the dialog through a RequestDismiss event; whether it
                // actually closes is up to the event handler.
                onRequestDismiss()
            }
        },
    ) {
        // Main content is composed first; the prompts and dialogs after it are overlays driven
        // purely by state flags.
        ModuleManagementScreenContent(state, onNavigateBack, onEvent, onRequestDismiss, loadingTextResource, displayLanguageCode, languageDisplayNameProvider)
        // A pending language-module load or list rebuild is passed as pendingOperations, so the
        // state can decide whether the language picker prompt may appear right now.
        if (state.downloadLanguageSelectionDialogVisible(
                pendingOperations = state.languageModulesPending || state.listRebuildPending,
            )
        ) {
            // The download-language prompt takes precedence; while it is visible, the prompt from
            // state.modalPrompt() is not composed at all, so at most one prompt shows at a time.
            ModuleManagementModalPrompt(
                prompt = state.downloadLanguageSelectionPrompt(),
                onEvent = onEvent,
            )
        } else {
            // Falls back to whatever prompt the state reports, if any; null means no prompt.
            state.modalPrompt()?.let { prompt ->
                ModuleManagementModalPrompt(prompt, onEvent)
            }
        }
        // A confirmation in state always produces exactly one dialog: either the registry hint
        // dialog or the generic alert below.
        state.confirmation?.let { confirmation ->
            if (confirmation is ModuleManagementConfirmation.DeleteExtraRegistryHint) {
                // The delete-registry hint has its own dialog with a copy-details action that
                // sends the text back as an event rather than touching the clipboard here.
                ModuleManagementDeleteRegistryHintDialog(
                    confirmation = confirmation,
                    onCopyDetails = { text -> onEvent(ModuleManagementUiEvent.CopyExtraRegistryDetails(text)) },
                )
            } else {
                // The title resource depends on the confirmation kind: Delete confirmations use
                // the delete wording of buttonTitle, every other kind uses the replace wording.
                val title = if (confirmation.kind == ModuleManagementConfirmationKind.Delete) {
                    confirmation.buttonTitle.deleteActionResource()
                } else {
                    confirmation.buttonTitle.replaceActionResource()
                }
                // Dismissing by tapping outside and pressing Cancel both send DismissConfirmation,
                // so the handler does not need to tell them apart.
                resources.alertDialog(
                    open = true,
                    title = stringResource(title),
                    onDismiss = { onEvent(ModuleManagementUiEvent.DismissConfirmation) },
                    confirmAction = {
                        Text(stringResource(confirmation.buttonTitle.actionTitleResource()))
                    },
                    onConfirm = { onEvent(ModuleManagementUiEvent.ConfirmConfirmation) },
                    dismissAction = {
                        Text(stringResource(Res.string.settings_switcher_cancel_action))
                    },
                    onDismissAction = { onEvent(ModuleManagementUiEvent.DismissConfirmation) },
                ) {
                    // The message is already a plain string in state and is shown as-is in the
                    // alert body.
                    Text(
                        text = confirmation.message,
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // Composed independently of the confirmation, so both can be visible if state sets both
        // flags.
        if (state.extraRegistryAddDialogVisible) {
            // URL edits are sent as ExtraRegistryAddUrlChanged events; the draft and error shown
            // come back through state on the next recomposition.
            ModuleManagementExtraRegistryAddDialog(
                draft = state.extraRegistryAddDraft,
                error = state.extraRegistryAddError,
                onUrlChanged = { onEvent(ModuleManagementUiEvent.ExtraRegistryAddUrlChanged(it)) },
                onEvent = onEvent,
            )
        }
    }
}

/**
 * Lays out the dialog body: a title bar wired to roughly two dozen event callbacks, an optional
 * restart notice, and a box that fills the remaining height and shows the step for the current
 * direction. The ColumnScope receiver is what allows the inner weight modifier.
 */
@Composable
private fun ColumnScope.ModuleManagementScreenContent(
    state: ModuleManagementState,
    onNavigateBack: () -> Unit,
    onEvent: (ModuleManagementUiEvent) -> Unit,
    onRequestDismiss: () -> Unit,
    loadingTextResource: StringResource,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
) {
    // Fills the dialog so the weighted body below can take all height left over by the title and
    // the notice.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title gets every callback and filter flag; it emits events only and never changes
        // state directly.
        ModuleManagementTitle(
            direction = state.direction,
            hiddenDownloadIndicatorLetter = state.hiddenDownloadAccess.indicatorLetter,
            onBack = onNavigateBack,
            onClose = onRequestDismiss,
            registryRefreshControl = state.registryRefreshControl,
            onApplyPendingModuleRegistry = { onEvent(ModuleManagementUiEvent.ApplyPendingModuleRegistry) },
            onRetryRegistryRefresh = { onEvent(ModuleManagementUiEvent.ShowRegistryRefreshError) },
            restartAvailable = state.restartAvailable,
            onRestartApp = { onEvent(ModuleManagementUiEvent.RestartApp) },
            onRefreshRegistry = { onEvent(ModuleManagementUiEvent.ForceRegistryRefresh) },
            onHiddenDownloadAccess = { onEvent(ModuleManagementUiEvent.UnlockHiddenDownloadAccess) },
            onClearUpdateHighlights = { onEvent(ModuleManagementUiEvent.ClearAllUpdateHighlights) },
            clearUpdateHighlightsAvailable = state.items.any { item -> item.updateAvailable },
            availabilityFilter = state.availabilityFilter,
            addedUpdatedOnly = state.addedUpdatedOnly,
            availableOnly = state.availableOnly,
            fromExtraRegistriesOnly = state.fromExtraRegistriesOnly,
            onAvailabilityFilterChanged = { filter ->
                onEvent(ModuleManagementUiEvent.AvailabilityFilterChanged(filter))
            },
            onToggleAddedUpdatedOnly = { onEvent(ModuleManagementUiEvent.ToggleAddedUpdatedOnly) },
            onToggleAvailableOnly = { onEvent(ModuleManagementUiEvent.ToggleAvailableOnly) },
            onToggleFromExtraRegistriesOnly = { onEvent(ModuleManagementUiEvent.ToggleFromExtraRegistriesOnly) },
            onExtraRegistryAdd = { onEvent(ModuleManagementUiEvent.ShowExtraRegistryAddDialog) },
            extraRegistrySelectionMode = state.extraRegistrySelectionMode,
            selectedExtraRegistryCount = state.extraRegistrySelectedFileNames.size,
            extraRegistriesLoading = state.extraRegistriesLoading || state.extraRegistriesRefreshing,
            onExtraRegistrySelectionClose = { onEvent(ModuleManagementUiEvent.ExitExtraRegistrySelection) },
            onExtraRegistrySelectedDelete = { onEvent(ModuleManagementUiEvent.RequestDeleteSelectedExtraRegistries) },
        )
        // Shown when a restart is already pending or when queued operations need one; either flag
        // is enough.
        if (state.restartPending || state.pendingRestartOperations) {
            val restartReason = stringResource(Res.string.module_management_restart_reason)
            Text(
                text = restartReason,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dialogHorizontalPadding())
                    .padding(
                        start = 0.dp,
                        top = 0.dp,
                        end = 0.dp,
                        bottom = UiDimensions.spaceMd,
                    ),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // weight(1f) makes this box take all remaining vertical space in the column, so a long
        // module list scrolls inside it instead of pushing the title off screen.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Exhaustive over the nullable direction: null shows the picker, and each enum value
            // gets its own step.
            when (val activeDirection = state.direction) {
                // No direction chosen yet: let the user pick one first.
                null -> ModuleManagementDirectionStep(
                    onDirectionSelected = { direction -> onEvent(ModuleManagementUiEvent.DirectionSelected(direction)) },
                )
                // The module list step. pendingOperations merges the language-module and
                // list-rebuild flags, the same combination used for the language prompt above.
                ModuleManagementDirection.DownloadRemoteModules -> ModuleManagementModulesStep(
                    direction = activeDirection,
                    loading = state.loading,
                    pendingOperations = state.languageModulesPending || state.listRebuildPending,
                    contentLoading = true,
                    registryLoadingMode = state.registryLoadingMode,
                    loadingTextResource = loadingTextResource,
                    registryRefreshFraction = state.moduleRegistryRefreshFraction,
                    registryRefreshIndeterminate = false,
                    errorMessage = state.errorMessage,
                    languages = state.languages,
                    selectedLanguage = state.selectedLanguage,
                    languageSelectionPending = state.downloadLanguageSelectionPending,
                    items = state.groupedItems,
                    selectedItemKey = state.selectedItemKey,
                    selectedBundleContents = state.selectedBundleContents,
                    activeOperations = state.activeOperations,
                    focusedModuleKind = state.focusModuleKind,
                    displayLanguageCode = displayLanguageCode,
                    languageDisplayNameProvider = languageDisplayNameProvider,
                    onLanguageSelected = { language -> onEvent(ModuleManagementUiEvent.LanguageSelected(language)) },
                    itemQuery = state.itemQuery,
                    onItemQueryChanged = { query -> onEvent(ModuleManagementUiEvent.ItemQueryChanged(query)) },
                    onSelectionChanged = { selection -> onEvent(ModuleManagementUiEvent.SelectionChanged(selection)) },
                    onDownloadItemClick = { item -> onEvent(ModuleManagementUiEvent.DownloadItemClicked(item)) },
                    onDownloadItemOperation = { item, kind ->
                        onEvent(
                            ModuleManagementUiEvent.DownloadItemOperationRequested(
                                item = item,
                                operation = kind,
                            ),
                        )
                    },
                    onCancelOperation = { onEvent(ModuleManagementUiEvent.CancelActiveOperation) },
                    onDownloadItemHint = { item -> onEvent(ModuleManagementUiEvent.DownloadItemHintRequested(item)) },
                    onDownloadItemContextAction = { item ->
                        onEvent(ModuleManagementUiEvent.DownloadItemContextActionRequested(item))
                    },
                    onDownloadItemTap = { item -> onEvent(ModuleManagementUiEvent.DownloadItemTapped(item)) },
                    moduleShare = state.moduleShare,
                    onModuleShare = if (state.moduleShareAvailable) {
                        { item -> onEvent(ModuleManagementUiEvent.ShareModule(item)) }
                    } else {
                        // A null callback tells the step there is no share action, so it can hide
                        // it rather than show a dead control.
                        null
                    },
                )
                ModuleManagementDirection.UploadLocalModules -> Unit
                // Registry management lists the extra registries. Click, toggle and delete each
                // emit their own event carrying the registry, and the selection set comes back
                // through state.
                ModuleManagementDirection.RegistryManagement -> ExtraModuleRegistriesStep(
                    registries = state.extraRegistries,
                    selectionMode = state.extraRegistrySelectionMode,
                    selectedFileNames = state.extraRegistrySelectedFileNames,
                    error = state.extraRegistriesError,
                    onRegistryClick = { registry ->
                        onEvent(ModuleManagementUiEvent.ExtraRegistryClicked(registry))
                    },
                    onRegistryToggle = { registry ->
                        onEvent(ModuleManagementUiEvent.ExtraRegistryToggled(registry))
                    },
                    onRegistryDelete = { registry ->
                        onEvent(ModuleManagementUiEvent.DeleteExtraRegistryRequested(registry))
                    },
                )
            }
        }
    }
}

/**
 * A read-only exposed dropdown for choosing a language. On first expansion, display names for all
 * codes are resolved in one background job; the menu then shows a search field and the filtered
 * list. While languageSelectionPending is true, the field is disabled and the menu cannot be
 * toggled. The opt-in is required because ExposedDropdownMenuBox is experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ModuleManagementLanguageCombo(
    languages: List<String>,
    selectedLanguage: String?,
    languageSelectionPending: Boolean,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onLanguageSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colors come from the composition local and are used by the progress row and the menu
    // background.
    val colors: InterfaceStyleColors = LocalInterfaceStyleColors.current
    // Local only: the parent learns only the chosen language, never whether the menu is open.
    var expanded by remember { mutableStateOf(false) }
    // Cleared on close and after a selection, so each opening starts unfiltered.
    var languageFilterQuery by remember { mutableStateOf("") }
    // Keyed on languages: a new list resets the names to null, and they are resolved again on the
    // next expansion.
    var languageNames by remember(languages) { mutableStateOf<Map<String, String>?>(null) }
    // Handle of the running name-resolution coroutine, kept so a new load can cancel an old one.
    var loadNamesJob by remember { mutableStateOf<Job?>(null) }
    var languageNamesLoading by remember { mutableStateOf(false) }
    // Coroutines launched here are tied to this composable and end when it leaves the composition.
    val scope = rememberCoroutineScope()
    val loadingLanguagesText = stringResource(Res.string.module_management_loading_languages)
    // Computed on every recomposition. Before the names map is loaded, it asks the provider
    // directly for the one selected code.
    val selectedLanguageLabel = selectedLanguageSelectionLabel(
        displayLanguageCode = displayLanguageCode,
        languageDisplayNameProvider = languageDisplayNameProvider,
        selectedLanguage = selectedLanguage,
        languageNames = languageNames,
    )

    // Resolves the language display names once, off the main thread.
    fun ensureLanguageNamesLoaded() {
        // Does nothing once names are known or while a load is running, so repeated expansions
        // start at most one job.
        if (languageNames != null || languageNamesLoading) return

        // Cancels any earlier job before starting a new one, so two jobs never write languageNames
        // at once.
        loadNamesJob?.cancel()
        languageNamesLoading = true
        // Launched on the composable's scope, so the assignment to languageNames happens back on
        // the composition's dispatcher once the background work returns.
        loadNamesJob = scope.launch {
            try {
                // The provider calls run on Dispatchers.Default so that resolving many codes does
                // not block the UI thread.
                languageNames = withContext(Dispatchers.Default) {
                    // Builds code to name, one provider call per code; for ["en","uk"] the map has
                    // two entries keyed "en" and "uk".
                    languages.associateWith { code ->
                        languageDisplayNameProvider.languageDisplayName(displayLanguageCode, code)
                    }
                }
            } finally {
                // In finally so that cancellation or a provider exception still clears the flags;
                // otherwise the guard above would block every later attempt.
                loadNamesJob = null
                languageNamesLoading = false
            }
        }
    }

    // Remembered against the inputs the loader reads, so a changed language list, scope or
    // provider yields a fresh callback.
    val onExpandedChange = remember(
        languages, scope, displayLanguageCode, languageDisplayNameProvider,
    ) {
        { newExpanded: Boolean ->
            if (newExpanded) {
                // Opening triggers the lazy load; the menu shows the progress row until it
                // finishes.
                ensureLanguageNamesLoaded()
            } else {
                // Closing drops the filter text so the next opening shows the full list.
                languageFilterQuery = ""
            }
        }
    }

    // Menu header: the search field once the names are known, a progress row while they load.
    val content: @Composable (Boolean) -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The search field appears only after the names are loaded, because filtering works on
            // display names.
            if (!languageNamesLoading && languageNames != null) {
                // autoFocus puts the cursor in the field as soon as it appears, so the user can
                // type right after the menu opens.
                SearchFilterTextField(
                    value = languageFilterQuery,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
                    clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                    autoFocus = true,
                    onValueChange = remember { { text: String -> languageFilterQuery = text } },
                )
            } else {
                // Placeholder row while names load. The start inset of spaceMd plus spaceSm lines
                // it up with the menu items.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = UiDimensions.spaceMd + UiDimensions.spaceSm,
                            end = UiDimensions.spaceSm,
                            top = UiDimensions.spaceMd,
                            bottom = UiDimensions.spaceMd,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Spinner size is spaceMd plus spaceXs, with the compact field border
                    // thickness as stroke width.
                    CircularProgressIndicator(
                        modifier = Modifier.size(UiDimensions.spaceMd + UiDimensions.spaceXs),
                        strokeWidth = UiDimensions.compactOutlinedFieldBorderThickness,
                        color = colors.foreground,
                    )
                    // Uses the search text style so the loading text matches the field that
                    // replaces it.
                    Text(
                        text = loadingLanguagesText,
                        style = rememberInterfaceSearchTextStyle(),
                        color = colors.foreground,
                    )
                }
            }
        }
    }

    // Remembered per background color, so the modifier is rebuilt only when the theme color
    // changes.
    val dropdownContentModifier = remember(colors.background) {
        Modifier
            .background(colors.background)
            .fillMaxWidth()
    }

    // Toggling is ignored while a language selection is pending, so the menu cannot open
    // mid-selection.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { newExpanded ->
            if (!languageSelectionPending) {
                // expanded is updated before the shared callback runs, so the lazy load starts in
                // the same event that opens the menu.
                expanded = newExpanded
                onExpandedChange(newExpanded)
            }
        },
        modifier = modifier.fillMaxWidth(),
    ) {
        // Read-only with an empty onValueChange; the text is always selectedLanguageLabel, and
        // only the dropdown changes the selection.
        OutlinedTextField(
            value = selectedLanguageLabel,
            onValueChange = {},
            enabled = !languageSelectionPending,
            readOnly = true,
            singleLine = true,
            label = { Text(stringResource(Res.string.module)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, !languageSelectionPending)
                .fillMaxWidth(),
            colors = hostOutlinedFieldColors(),
            textStyle = StyleTextClickableCompact,
            shape = RoundedCornerShape(UiDimensions.compactOutlinedFieldShapeCornerRadius),
        )
        // Dismissing by tapping outside only sets expanded to false; the filter text is not
        // cleared on this path.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = dropdownContentModifier,
        ) {
            // Header first: either the search field or the loading row.
            content(expanded)
            // The list is composed only when names are loaded, matching the header's condition.
            if (!languageNamesLoading && languageNames != null) {
                // Keyed on the query and the expanded flag, so the selection menu is rebuilt with
                // fresh internal state whenever the filter text changes or the menu reopens.
                key(languageFilterQuery, expanded) {
                    // Selecting closes the menu and clears the filter before reporting the
                    // language, so the parent sees a closed combo when it handles the choice.
                    ModuleLanguageSelectionMenu(
                        languages = languages,
                        selectedLanguage = selectedLanguage,
                        languageNames = languageNames,
                        languageFilterQuery = languageFilterQuery,
                        onLanguageSelected = { language ->
                            expanded = false
                            languageFilterQuery = ""
                            onLanguageSelected(language)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Builds the combo's field text for the selected language code. A null selection yields an empty
 * string. A loaded, non-blank name that differs from the code is used directly; otherwise the
 * provider is called synchronously. For example, with "uk" selected and languageNames still null,
 * the provider is asked for "uk" in the display language.
 */
private fun selectedLanguageSelectionLabel(
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    selectedLanguage: String?,
    languageNames: Map<String, String>?,
): String {
    val language = selectedLanguage ?: return ""
    // Null either because the map is not loaded yet or because it has no entry for this code.
    val name = languageNames?.get(language)
    // A name equal to its own code counts as unresolved and goes through the provider again.
    val hasResolvedName = !name.isNullOrBlank() && name != language
    return if (hasResolvedName) {
        languageCodeWithDisplayName(name, language)
    } else {
        // Fallback path: runs on the calling thread, once per recomposition while names are
        // unresolved.
        languageCodeWithDisplayName(
            languageDisplayNameProvider.languageDisplayName(displayLanguageCode, language),
            language,
        )
    }
}

/**
 * Attaches a pointer handler for click and hold-to-unlock, plus press indication, both sharing one
 * MutableInteractionSource. The callbacks are read through State holders, so the handler is built
 * once yet always invokes the latest lambdas.
 */
@Composable
private fun Modifier.pressGestureModifier(
    onClick: () -> Unit,
    onHoldUnlock: () -> Unit,
): Modifier {
    // rememberUpdatedState returns the same State object on each recomposition and only updates
    // its value, so the remember keys below stay stable.
    val latestOnClick = rememberUpdatedState(onClick)
    val latestOnHoldUnlock = rememberUpdatedState(onHoldUnlock)
    // Shared between the indication and the gesture handler so both use the same source of press
    // interactions.
    val interactionSource = remember { MutableInteractionSource() }
    // Because its keys are the stable State holders, the handler is created once per composition
    // of this modifier, not on every callback change.
    val pressGestureHandler = remember(latestOnClick, latestOnHoldUnlock) {
        modulesListPressGestureHandler(
            interactionSource = interactionSource,
            latestOnClick = latestOnClick,
            latestOnHoldUnlock = latestOnHoldUnlock,
        )
    }
    // pointerInput keyed on Unit never restarts its gesture coroutine, which is why the handler
    // must read the callbacks through State instead of capturing them directly.
    return indication(interactionSource = interactionSource, indication = LocalIndication.current)
        .pointerInput(Unit, pressGestureHandler)
}
