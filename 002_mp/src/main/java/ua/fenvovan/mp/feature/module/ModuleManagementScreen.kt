/*
 * Builds the Compose UI of the module management screen: the title bar with its refresh control,
 * overflow filter menu and extra-registry selection controls, the direction chooser, the modules
 * step with language and search filters over collapsible kind groups of rows, and the confirmation
 * and info dialogs. The composables keep only local UI state such as menu expansion and loaded
 * language names. Everything else arrives as plain values, and user actions leave through
 * callbacks, many of which small helpers wrap into ModuleManagementUiEvent values. Status labels
 * are resolved once in composition and reused by the remember blocks that filter items by the
 * search query.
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

/**
 * Builds a map from each language code to its display name with one localizedLanguageName call per
 * code, passing a null display language as an empty string; associateWith keeps the input order,
 * and a duplicate code ends up as a single key.
 */
internal fun localizedLanguageNames(
    languages: List<String>,
    displayLanguageCode: String?,
    provider: LanguageDisplayNameProvider,
): Map<String, String> = languages.associateWith {
    localizedLanguageName(
        languageCode = it,
        displayLanguageCode = displayLanguageCode.orEmpty(),
        provider = provider,
    )
}

// Waits until the pointer is released or the gesture is cancelled.
private val awaitPointerUp: suspend AwaitPointerEventScope.() -> PointerInputChange? = {
    waitForUpOrCancellation()
}

/**
 * Works out the title text, the back action and the animated selection colours. It then hands them
 * to ModuleManagementTitleContent inside a CompositionLocalProvider, so nested controls such as
 * the overflow menu read the same animated chrome through LocalSelectionModeChrome.
 */
@Composable
internal fun ModuleManagementTitle(
    direction: ModuleManagementDirection?,
    hiddenDownloadIndicator: String?,
    onBack: (() -> Unit)?,
    registryRefreshControl: ModuleManagementRegistryRefreshControl,
    onRegistryRefresh: () -> Unit,
    onRegistryRefreshError: () -> Unit,
    restartAvailable: Boolean,
    onRestartApp: () -> Unit,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    clearAllUpdateHighlightsEnabled: Boolean,
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit,
    onAddExtraRegistry: () -> Unit,
    extraRegistrySelectionMode: Boolean,
    extraRegistrySelectionCount: Int,
    extraRegistriesRefreshing: Boolean,
    onExitExtraRegistrySelection: () -> Unit,
    onDeleteSelectedExtraRegistries: () -> Unit,
    onDismiss: () -> Unit,
) {
    val baseTitle = stringResource(Res.string.module_management_dialog_title)
    // A null direction and MODULES both show the base title alone, and the extra-registries page
    // shows only its own title. Every other direction is formatted through the context title
    // resource, with the base title and the direction's title as its two arguments.
    val pageTitle = when (direction) {
        null, ModuleManagementDirection.MODULES -> baseTitle
        ModuleManagementDirection.EXTRA_REGISTRIES -> {
            stringResource(ModuleManagementDirection.EXTRA_REGISTRIES.titleResource)
        }

        else -> stringResource(
            Res.string.module_management_context_dialog_title,
            baseTitle,
            stringResource(direction.titleResource),
        )
    }
    val title = hiddenDownloadIndicator?.let { indicator ->
        "$pageTitle $indicator"
    } ?: pageTitle
    // The overflow menu belongs only to the MODULES page and the extra-registry controls only to
    // the EXTRA_REGISTRIES page, so a null direction shows neither of them.
    val showModulesMenus = direction == ModuleManagementDirection.MODULES
    val showExtraRegistryChrome = direction == ModuleManagementDirection.EXTRA_REGISTRIES
    // Selection mode counts only on the extra-registries page, so a selection flag left set while
    // another page is shown changes neither colours nor controls.
    val extraSelectionMode = showExtraRegistryChrome && extraRegistrySelectionMode
    val colors = interfaceStyleColors()
    val selectionChrome = colors.selectionModeChrome()
    // One 220 ms tween with fast-out-slow-in easing is shared by both colour animations, so
    // background and foreground change in step.
    val colorSpec = tween<Color>(durationMillis = 220, easing = FastOutSlowInEasing)
    // Fades from transparent to the selection background when selection mode starts, and back to
    // transparent when it ends.
    val backgroundColor by animateColorAsState(
        if (extraSelectionMode) selectionChrome.background else Color.Transparent,
        colorSpec,
        label = "extraRegistrySelectionBg",
    )
    val contentColor by animateColorAsState(
        if (extraSelectionMode) selectionChrome.foreground else colors.foreground,
        colorSpec,
        label = "extraRegistrySelectionFg",
    )
    // Carries the current animation frame of both colours, so readers of LocalSelectionModeChrome
    // see the in-between colours while the fade runs, not only its end points.
    val animatedChrome = SelectionModeChrome(backgroundColor, contentColor)
    // While extra registries are being selected, the back action leaves the selection instead.
    val leadingBack = if (extraSelectionMode) onExitExtraRegistrySelection else onBack

    CompositionLocalProvider(LocalSelectionModeChrome provides animatedChrome) {
        // Both colours are passed as State objects from rememberUpdatedState, so the title content
        // reads the latest animated value each time it draws.
        ModuleManagementTitleContent(
            leadingBack = leadingBack,
            backgroundColor = rememberUpdatedState(backgroundColor),
            extraSelectionMode = extraSelectionMode,
            title = title,
            registryRefreshControl = registryRefreshControl,
            onRegistryRefresh = onRegistryRefresh,
            onRegistryRefreshError = onRegistryRefreshError,
            showModulesMenus = showModulesMenus,
            clearAllUpdateHighlightsEnabled = clearAllUpdateHighlightsEnabled,
            availabilityFilter = availabilityFilter,
            addedUpdatedOnly = addedUpdatedOnly,
            availableOnly = availableOnly,
            fromExtraRegistriesOnly = fromExtraRegistriesOnly,
            onUpdateModulesList = onUpdateModulesList,
            onUnlockHiddenDownloadAccess = onUnlockHiddenDownloadAccess,
            onClearAllUpdateHighlights = onClearAllUpdateHighlights,
            onAvailabilityFilterSelected = onAvailabilityFilterSelected,
            onToggleAddedUpdatedOnly = onToggleAddedUpdatedOnly,
            onToggleAvailableOnly = onToggleAvailableOnly,
            onToggleFromExtraRegistriesOnly = onToggleFromExtraRegistriesOnly,
            showExtraRegistryChrome = showExtraRegistryChrome,
            extraRegistriesRefreshing = extraRegistriesRefreshing,
            extraRegistrySelectionCount = extraRegistrySelectionCount,
            onDeleteSelectedExtraRegistries = onDeleteSelectedExtraRegistries,
            onAddExtraRegistry = onAddExtraRegistry,
            restartAvailable = restartAvailable,
            onRestartApp = onRestartApp,
            onDismiss = onDismiss,
            contentColor = rememberUpdatedState(contentColor),
        )
    }
}

/**
 * Owns the menu's expanded flag and passes the MutableState itself down, so each menu entry can
 * close the menu after running its action without a separate close callback.
 */
@Composable
private fun ModuleManagementOverflowMenu(
    clearAllUpdateHighlightsEnabled: Boolean,
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit
) {
    // The state object is kept next to the delegated var because
    // ModuleManagementOverflowMenuContent needs the MutableState holder and not just its current
    // value.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    // Read once here so the trigger icon and every menu entry use the same selection-aware colour.
    val overflowMenuContentColor = selectionModeAwareContentColor()

    Box(contentAlignment = Alignment.TopStart) {
        SquareIconButton(
            onClick = { expanded = true },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.dialog_actions_menu_cd),
            tint = overflowMenuContentColor
        )

        // Dismissing the menu by tapping outside only clears the flag; no filter or action
        // callback runs.
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            ModuleManagementOverflowMenuContent(
                availabilityFilter = availabilityFilter,
                addedUpdatedOnly = addedUpdatedOnly,
                availableOnly = availableOnly,
                fromExtraRegistriesOnly = fromExtraRegistriesOnly,
                clearAllUpdateHighlightsEnabled = clearAllUpdateHighlightsEnabled,
                contentColor = overflowMenuContentColor,
                onAvailabilityFilterSelected = onAvailabilityFilterSelected,
                onToggleAddedUpdatedOnly = onToggleAddedUpdatedOnly,
                onToggleAvailableOnly = onToggleAvailableOnly,
                onToggleFromExtraRegistriesOnly = onToggleFromExtraRegistriesOnly,
                onUpdateModulesList = onUpdateModulesList,
                onUnlockHiddenDownloadAccess = onUnlockHiddenDownloadAccess,
                onClearAllUpdateHighlights = onClearAllUpdateHighlights,
                expanded = expandedState,
            )
        }
    }
}

/**
 * Wraps a checkable dropdown item so its label is drawn in the passed colour, which follows
 * selection mode like the trigger icon.
 */
@Composable
private fun ModuleManagementCheckableMenuItem(
    checked: Boolean,
    label: String,
    contentColor: Color,
    onClick: () -> Unit
) {
    InterfaceDropdownCheckableMenuItem(
        text = { Text(label, color = contentColor) },
        checked = checked,
        onClick = onClick
    )
}

/**
 * Chooses the refresh control of the title bar from the four registry refresh states. HIDDEN draws
 * nothing, so the title row drops that slot instead of keeping a blank space for it.
 */
@Composable
private fun ModuleManagementRegistryRefreshControlButton(
    control: ModuleManagementRegistryRefreshControl,
    onApplyPending: () -> Unit,
    onShowError: () -> Unit,
) {
    when (control) {
        ModuleManagementRegistryRefreshControl.HIDDEN -> Unit

        ModuleManagementRegistryRefreshControl.PROGRESSING -> {
            // Disabled refresh icon with a small spinner overlaid in the top-end corner.
            Box(
                modifier = Modifier.size(UiDimensions.iconButtonSize),
                contentAlignment = Alignment.Center,
            ) {
                // Disabled with an empty click handler, so taps during a refresh do nothing while
                // the refresh icon stays visible under the spinner.
                ModuleManagementIconButton(
                    imageVector = FenvoVanIcons.cached,
                    contentDescription = stringResource(Res.string.module_management_registry_refresh_progress_cd),
                    enabled = false,
                    onClick = {},
                )

                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(UiDimensions.spaceMd),
                    color = interfaceStyleColors().primaryActionBackground,
                    strokeWidth = 1.5.dp,
                )
            }
        }

        // Tapping calls onApplyPending, which ModuleManagementTitleContent wires to
        // onRegistryRefresh.
        ModuleManagementRegistryRefreshControl.READY -> {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.cached,
                contentDescription = stringResource(Res.string.module_management_refresh_registry),
                onClick = onApplyPending,
            )
        }

        // A failed refresh swaps the icon for an error alert tinted with the destructive colour;
        // tapping calls onShowError, wired to onRegistryRefreshError, so the user can open the
        // failure text.
        ModuleManagementRegistryRefreshControl.FAILED -> {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.errorAlert,
                contentDescription = stringResource(Res.string.module_management_registry_refresh_error_cd),
                tint = interfaceStyleColors().destructiveActionBackground,
                onClick = onShowError,
            )
        }
    }
}

// region Dialogs

@Composable
internal fun ModuleRestartPrompt(
    state: ModuleManagementState,
    onEvent: (ModuleManagementUiEvent) -> Unit,
) {
    // Maps the dialog's restart and dismiss actions to the RestartApp and DismissRestartPrompt
    // events, and passes restartAvailable from the state unchanged.
    ModuleRestartDialog(
        restartAvailable = state.restartAvailable,
        onRestart = { onEvent(ModuleManagementUiEvent.RestartApp) },
        onDismiss = { onEvent(ModuleManagementUiEvent.DismissRestartPrompt) },
    )
}

@Composable
internal fun RegistryRefreshErrorDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    // Shows the error text under the refresh-registry title; both the OK button and a dismissal
    // outside the dialog call onDismiss.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RegistryRefreshErrorDismissButton(onDismiss)
        },
        title = { Text(stringResource(Res.string.module_management_refresh_registry)) },
        text = { Text(text = message) },
    )
}

// endregion

@Composable
internal fun ClearAllUpdateHighlightsDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    TrackUiOverlay()
    // The dialog keeps no visibility flag of its own: confirming only calls onConfirm and
    // dismissing only calls onDismiss, so the caller's state must stop composing it.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = onConfirm) {
                Text(stringResource(Res.string.module_management_clear_all_updates_confirm))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.delete_book_dialog_cancel))
            }
        },
        text = {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dialogContentPadding()),
                text = stringResource(Res.string.module_management_clear_all_updates_message),
                maxLines = Int.MAX_VALUE,
                textAlign = TextAlign.Center,
            )
        },
    )
}

@Composable
private fun ModuleManagementHeaderRestartControl(
    onRestart: () -> Unit,
) {
    // Drawn at smallIconSize plus spaceMd, one step larger than the refresh and close buttons,
    // which use the smallIconSize default of ModuleManagementIconButton.
    ModuleManagementIconButton(
        imageVector = FenvoVanIcons.restart,
        contentDescription = stringResource(Res.string.module_management_restart),
        onClick = onRestart,
        iconSize = UiDimensions.smallIconSize + UiDimensions.spaceMd,
    )
}

@Composable
internal fun ModuleManagementDirectionStep(
    onDirectionSelected: (ModuleManagementDirection) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing + UiDimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        // One clickable choice per entry of directionChooserOptions, in that order; a tap only
        // reports the direction and leaves the page change to the caller.
        ModuleManagementDirection.directionChooserOptions.forEach { direction ->
            ModuleManagementChoice(
                title = stringResource(direction.titleResource),
                description = stringResource(direction.explanationResource),
                onClick = { onDirectionSelected(direction) },
            )
        }
    }
}

// Draws one selectable module-management choice: a title and a description
// inside a clickable panel.
@Composable
private fun ModuleManagementChoice(
    title: String,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // A remembered interaction source keeps the press and hover state of the same choice across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // A disabled choice dims its title to the ancillary colour and its description to 60 % alpha,
    // and clickable's enabled flag switches its clicks off.
    val titleColor = if (enabled) colors.foreground else colors.ancillaryText
    val descriptionColor = colors.ancillaryText.copy(alpha = if (enabled) 1f else 0.6f)
    // Clipping comes before background and clickable, so both the fill and the ripple follow the
    // rounded corners; padding comes last, so the whole padded panel reacts to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.dialogCornerRadius))
            .background(colors.panelBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(dataTableRowPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = titleColor,
        )
        Text(
            text = description,
            style = MaterialTheme.typography.bodySmall,
            color = descriptionColor,
        )
    }
}

/**
 * Modules step of the module management screen: language and search filters
 * above the list of module groups filtered by the search query.
 */
@Composable
internal fun ModuleManagementModulesStep(
    direction: ModuleManagementDirection,
    loading: Boolean,
    itemsListPending: Boolean,
    itemStatusKnown: Boolean,
    registryLoadingMode: ModuleManagementRegistryLoadingMode?,
    loadingTextResource: StringResource,
    loadingProgressFraction: Float?,
    loadingProgressVisible: Boolean,
    errorMessage: String?,
    languages: List<String>,
    selectedLanguage: String?,
    languageSelectionPending: Boolean,
    groupedItems: Map<ModuleKind, List<ModuleManagementItem>>,
    selectedItemKey: String?,
    selectedBundleContents: BundleContentsDetail?,
    activeOperations: Map<String, ModuleManagementOperation>,
    focusModuleKind: ModuleKind?,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onLanguageSelected: (String?) -> Unit,
    itemQuery: String,
    onItemQueryChange: (String) -> Unit,
    onExpandedKindsChanged: (Set<ModuleKind>) -> Unit,
    onItemSelected: (ModuleManagementItem) -> Unit,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit = { },
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit = { },
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit = { },
    moduleShare: ModuleShareStatus? = null,
    onShareModule: ((ModuleManagementItem) -> Unit)? = null,
) {
    // Kinds present before search filtering. This set keys the collapsed-state reset, and the
    // group headers compute the reported expanded kinds from it, so kinds hidden by a query are
    // still counted.
    val initialGroupKinds = groupedItems.keys.toSet()
    // Collapsed groups are reset whenever the direction, language, group set or focused kind changes.
    val collapsedKindsState = remember(direction, selectedLanguage, initialGroupKinds, focusModuleKind) {
        // The starting collapsed set comes from initialCollapsedModuleKinds for the present kinds
        // and the focused kind.
        mutableStateOf(initialCollapsedModuleKinds(initialGroupKinds, focusModuleKind))
    }
    // Every label is resolved here in composition because the filter and status lambdas below run
    // inside remember blocks and in search callbacks, where stringResource cannot be called.
    val allModuleLanguagesText = stringResource(Res.string.module_management_all_languages)
    val noDescriptionText = stringResource(Res.string.module_management_no_description)
    val installedStatusText = stringResource(Res.string.module_management_installed_status)
    val additionalStatusText = stringResource(Res.string.module_management_additional_status)
    val updateAvailableStatusText = stringResource(Res.string.module_management_update_available_status)
    val availableStatusText = stringResource(Res.string.module_management_available_status)
    val unavailableStatusText = stringResource(Res.string.module_management_unavailable_status)
    val failedStatusText = stringResource(Res.string.module_management_failed_status)
    val updatingOnRestartStatusText = stringResource(Res.string.module_management_updating_on_restart_status)
    val deletingOnRestartStatusText = stringResource(Res.string.module_management_deleting_on_restart_status)
    val preparingStatusText = stringResource(Res.string.module_management_preparing_download_progress)
    val downloadingStatusText = stringResource(Res.string.module_management_downloading_progress)
    val unzippingStatusText = stringResource(Res.string.module_management_unzipping_progress)
    val installingStatusText = stringResource(Res.string.module_management_installing_progress)
    val stagingStatusText = stringResource(Res.string.module_management_staging_progress)
    val deletingStatusText = stringResource(Res.string.module_management_deleting_progress)
    val recommendedStatusText = stringResource(Res.string.module_management_recommended_status)
    val extraStatusSuffix = stringResource(Res.string.module_management_extra_status_suffix)
    // Builds one status function for all items, bound to the current operations and labels; it is
    // recreated only when one of those keys changes, so search sees the same status wording the
    // rows show.
    val statusTextForSearch = remember(
        activeOperations,
        installedStatusText,
        additionalStatusText,
        updateAvailableStatusText,
        availableStatusText,
        unavailableStatusText,
        failedStatusText,
        deletingOnRestartStatusText,
        updatingOnRestartStatusText,
        preparingStatusText,
        downloadingStatusText,
        unzippingStatusText,
        installingStatusText,
        stagingStatusText,
        deletingStatusText,
        recommendedStatusText,
        extraStatusSuffix,
    ) {
        { item: ModuleManagementItem ->
            moduleStatusText(
                item,
                activeOperations,
                installedStatusText,
                additionalStatusText,
                updateAvailableStatusText,
                availableStatusText,
                unavailableStatusText,
                failedStatusText,
                deletingOnRestartStatusText,
                updatingOnRestartStatusText,
                preparingStatusText,
                downloadingStatusText,
                unzippingStatusText,
                installingStatusText,
                stagingStatusText,
                deletingStatusText,
                recommendedStatusText,
                extraStatusSuffix,
            )
        }
    }
    // Filtering works per kind group: each item is matched against itemQuery using the texts
    // item.searchFields builds from the display language, the all-languages and no-description
    // labels, the item's status text and a description lookup by abbreviation and kind.
    val filteredGroupedItems = remember(
        groupedItems,
        direction,
        displayLanguageCode,
        itemQuery,
        activeOperations,
        allModuleLanguagesText,
        noDescriptionText,
        installedStatusText,
        additionalStatusText,
        updateAvailableStatusText,
        availableStatusText,
        unavailableStatusText,
        failedStatusText,
        deletingOnRestartStatusText,
        updatingOnRestartStatusText,
        preparingStatusText,
        downloadingStatusText,
        unzippingStatusText,
        installingStatusText,
        stagingStatusText,
        deletingStatusText,
    ) {
        // The chained to builds (abbreviation to kind) to description, so associate keys by the
        // pair: an item with abbreviation ABC, kind BIBLE and description D gives the entry (ABC,
        // BIBLE) to D. For a repeated pair the later item's description replaces the earlier one.
        val descriptionsByAbbreviationAndKind = groupedItems.values
            .flatten()
            .associate { it.abbreviation to it.kind to it.description }
        // Groups left without any matching module are dropped.
        groupedItems
            .mapValues { (_, items) ->
                items.filterBySearchQuery(itemQuery) { item ->
                    moduleSearchFields(
                        item,
                        displayLanguageCode,
                        languageDisplayNameProvider,
                        allModuleLanguagesText,
                        noDescriptionText,
                        statusTextForSearch,
                        descriptionsByAbbreviationAndKind,
                    )
                }
            }
            .filterValues { it.isNotEmpty() }
    }
    // The outer column puts the filter row on top and a fixed spacer under it, then a box that
    // takes the remaining height through weight(1f) for whichever body state applies.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(dialogListBodyPadding()),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceDense),
        ) {
            // The language combo and the search field share one row; top alignment keeps them
            // lined up along their upper edges when their heights differ.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.moduleSelectionFilterRowSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                ModuleManagementLanguageCombo(
                    languages = languages,
                    selectedLanguage = selectedLanguage,
                    languageSelectionPending = languageSelectionPending,
                    displayLanguageCode = displayLanguageCode,
                    languageDisplayNameProvider = languageDisplayNameProvider,
                    onLanguageSelected = onLanguageSelected,
                )
                ModuleManagementSearchFilter(
                    value = itemQuery,
                    onValueChange = onItemQueryChange,
                )
            }
        }
        Spacer(Modifier.height(UiDimensions.dialogSectionSpacing))
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Branch order sets the precedence: spinner, loading message, error, empty message,
            // list. An error shows only after loading has ended and no pending list remains, and
            // the list shows only when none of the others applies.
            when {
                (loading && registryLoadingMode == ModuleManagementRegistryLoadingMode.CACHED_MODULE_REGISTRY) || itemsListPending -> {
                    ModuleManagementIndeterminateSpinner()
                }

                loading -> ModuleManagementLoadingMessage(
                    message = stringResource(loadingTextResource),
                    progressFraction = loadingProgressFraction,
                    progressVisible = loadingProgressVisible,
                )

                // The raw error text is inserted into the registry-failed message resource.
                errorMessage != null -> ModuleManagementErrorMessage(
                    message = stringResource(Res.string.module_management_registry_failed, errorMessage),
                )

                // An empty result covers both no modules at all and a query that matches none, and
                // both show the same no-modules text.
                filteredGroupedItems.isEmpty() -> ModuleManagementMessage(
                    stringResource(Res.string.module_management_no_modules),
                )

                else -> {
                    // The list state is created inside this branch, so it is forgotten, together
                    // with the scroll position, whenever a spinner, message or error replaces the
                    // list.
                    val modulesListState = rememberLazyListState()
                    Box(modifier = Modifier.fillMaxWidth()) {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = modulesListState,
                            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                        ) {
                            // Adds a header and row items for each kind group; the collapse state
                            // passed here is the same state the headers toggle, so a tap on a
                            // header removes or adds that group's rows.
                            moduleManagementKindSections(
                                filteredGroupedItems,
                                collapsedKindsState,
                                onExpandedKindsChanged,
                                initialGroupKinds,
                                itemQuery,
                                direction,
                                activeOperations,
                                selectedItemKey,
                                itemStatusKnown,
                                selectedBundleContents,
                                displayLanguageCode,
                                languageDisplayNameProvider,
                                onItemSelected,
                                onStartOperation,
                                onCancelActiveOperation,
                                onCancelScheduledDeletion,
                                onCancelScheduledUpdate,
                                onClearUpdateHighlight,
                                moduleShare,
                                onShareModule,
                            )
                        }
                        // Drawn in the same box as the list and driven by the same list state, so
                        // it follows the list's scroll position.
                        LazyListScrollBar(modulesListState)
                    }
                }
            }
        }
    }
}

/**
 * Language combo box whose option labels are display names, loaded lazily the first time the menu
 * opens. Until they arrive, options show raw codes and the menu shows a loading header. The
 * selected language is shown from the loaded names or, while they are missing, computed on the
 * spot for that one code.
 */
@Composable
private fun ModuleManagementLanguageCombo(
    languages: List<String>,
    selectedLanguage: String?,
    languageSelectionPending: Boolean,
    displayLanguageCode: String?,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onLanguageSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val allLanguagesText = stringResource(Res.string.module_management_all_languages)
    val loadingLanguagesText = stringResource(Res.string.module_management_loading_languages)
    // Text typed into the combo's own filter field; it is debounced before it filters options and
    // reset when the menu closes.
    var languageFilterQuery by remember { mutableStateOf("") }
    val debouncedLanguageFilterQuery = rememberDebouncedFilterQuery(languageFilterQuery)
    val coroutineScope = rememberCoroutineScope()
    // Remembered with the languages, the display language and the provider as keys, so a change to
    // any of them starts again from null.
    var languageNames by remember(languages, displayLanguageCode, languageDisplayNameProvider) { mutableStateOf<Map<String, String>?>(null) }
    var languageNamesLoading by remember { mutableStateOf(false) }
    // Handle to the running name load, kept so that a change of inputs can cancel it.
    var loadNamesJob by remember { mutableStateOf<Job?>(null) }

    // Loads the display names of all languages once, when the list is first needed.
    fun ensureLanguageNamesLoaded() {
        // Returns early while names exist or a load is running; the loading flag is set before
        // launching, so a second call in the same frame, as when onOpen and onExpandedChanged both
        // fire, also returns.
        if (languageNames != null || languageNamesLoading) {
            return
        }
        languageNamesLoading = true
        // Runs on the composition's coroutine scope; when it ends it stores the map, clears the
        // loading flag and forgets its own job.
        loadNamesJob = coroutineScope.launch {
            languageNames = languages.associateWith { language ->
                localizedLanguageName(language, displayLanguageCode.orEmpty(), languageDisplayNameProvider)
            }
            languageNamesLoading = false
            loadNamesJob = null
        }
    }

    // When any of the three inputs changes, this cancels a running load and clears the names and
    // the flag, so names for an old list or language never show; they load again on the next open.
    // On first composition it runs with everything already at its starting values.
    LaunchedEffect(languages, displayLanguageCode, languageDisplayNameProvider) {
        loadNamesJob?.cancel()
        loadNamesJob = null
        languageNamesLoading = false
        languageNames = null
    }

    // Options are rebuilt when the names arrive or the debounced query changes; before names are
    // loaded the list is empty, so an open menu shows only its header.
    val filteredLanguages = remember(
        languages,
        languageNames,
        debouncedLanguageFilterQuery,
        allLanguagesText,
    ) {
        val mappedLanguageNames = languageNames ?: return@remember emptyList()
        // The all-languages option, with a null language, always comes first, followed by one
        // option per code in the given order.
        val allOptions = buildList {
            add(ModuleManagementLanguageFilterOption(language = null))
            languages.forEach { language -> add(ModuleManagementLanguageFilterOption(language = language)) }
        }
        // Each option is matched on a single text: its loaded display name, the code itself when
        // no name was found for it, or the all-languages label for the null option.
        allOptions.filterBySearchQuery(debouncedLanguageFilterQuery) { option ->
            listOf(option.language?.let { language -> mappedLanguageNames[language] ?: language } ?: allLanguagesText)
        }
    }
    // Null stands for all languages; the combo compares this option with the listed ones to mark
    // the current choice.
    val selectedOption = ModuleManagementLanguageFilterOption(language = selectedLanguage)
    // A pending language selection shows the loading text whatever is selected. Otherwise a chosen
    // code shows its loaded name, or a name computed right away when the map is not loaded yet,
    // and no selection shows the all-languages label.
    val currentDisplayText =
        when {
            languageSelectionPending -> loadingLanguagesText
            selectedLanguage != null -> {
                languageNames?.get(selectedLanguage)
                    ?: localizedLanguageName(
                        selectedLanguage,
                        displayLanguageCode.orEmpty(),
                        languageDisplayNameProvider,
                    )
            }
            else -> allLanguagesText
        }
    val colors = interfaceStyleColors()

    // The combo is disabled when there are no languages or a selection is pending. The clear
    // button exists only when a specific language is chosen and nothing is pending, and clearing
    // selects null, meaning all languages.
    InterfaceComboBox(
        label = AnnotatedString(stringResource(Res.string.module_selection_language_label)),
        enabled = languages.isNotEmpty() && !languageSelectionPending,
        onClear =
            if (selectedLanguage != null && !languageSelectionPending) {
                { onLanguageSelected(null) }
            } else {
                null
            },
        clearContentDescription = stringResource(Res.string.module_management_show_all_languages_cd),
        modifier = modifier.width(UiDimensions.moduleSelectionLanguageComboWidth),
        selectedText = currentDisplayText,
        options = filteredLanguages,
        optionLabel = { option ->
            option.language?.let { language -> languageNames?.get(language) ?: language } ?: allLanguagesText
        },
        onOptionSelected = { option ->
            onLanguageSelected(option.language)
        },
        selectedOption = selectedOption,
        optionContent = { option, selected ->
            Text(
                text = option.language?.let { language -> languageNames?.get(language) ?: language }
                    ?: allLanguagesText,
                color = if (selected) colors.foreground else colors.ancillaryText,
            )
        },
        onOpen = {
            ensureLanguageNamesLoaded()
        },
        onExpandedChanged = { expanded ->
            if (expanded) {
                // Both onOpen and expansion start the load; the guard in ensureLanguageNamesLoaded
                // makes whichever call comes second return early.
                ensureLanguageNamesLoaded()
            } else {
                // Closing the menu clears the typed filter, so the next opening lists every
                // language again.
                languageFilterQuery = ""
            }
        },
        menuHeader = { expanded ->
            if (languageNamesLoading || (expanded && languageNames == null)) {
                // The header shows the loading text while a load runs, or while the menu is open
                // before any names exist.
                Text(
                    text = loadingLanguagesText,
                    color = colors.ancillaryText,
                )
            }
        },
    )
}

// One module row: its abbreviation, language, status, size and description, and the
// details and actions shown when the row is selected.
@Composable
internal fun ModuleManagementRow(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    selected: Boolean,
    statusKnown: Boolean,
    operation: ModuleManagementOperation?,
    bundleContents: BundleContentsDetail? = null,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    query: String,
    onClick: () -> Unit,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShare: ModuleShareStatus?,
    onShareModule: ((ModuleManagementItem) -> Unit)?,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // A module with an update available draws its abbreviation and language in the selection
    // foreground colour, setting it apart from the other rows.
    val primaryColor = if (item.updateAvailable) {
        interfaceStyleColors().selectionForeground
    } else {
        interfaceStyleColors().foreground
    }
    val abbreviationSizeStyle = MaterialTheme.typography.bodySmall
    // Measured from one sample text per style and density, so the size column has the same width
    // in every row and the columns line up.
    val moduleSizeColumnWidth = moduleSizeColumnWidth(abbreviationSizeStyle)
    // Modules from extra registries get a marker appended to the abbreviation; the marker is part
    // of the text the search highlighting runs over.
    val abbreviationText = item.abbreviation + if (item.isExtra) {
        stringResource(Res.string.module_management_extra_module_marker)
    } else {
        ""
    }
    // Hidden modules are struck through here and again in the description below.
    val rawAbbreviationTextDecoration = if (item.hidden) TextDecoration.LineThrough else TextDecoration.None
    // Set from the one-line layout's overflow flag and reset for a new item key. It only updates
    // while the abbreviation sits in the row, so once a selected row moves the text to its own
    // line the flag keeps its last true value and the text stays there.
    var abbreviationTruncated by remember(item.key) { mutableStateOf(false) }
    // Long abbreviations take their own line when the row is selected, so the full text is shown instead of being cut off.
    val abbreviationOnOwnLine = selected && abbreviationTruncated

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .background(if (selected) interfaceStyleColors().selectionBackground else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(dataTableRowPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        if (abbreviationOnOwnLine) {
            // No maxLines here, so the full abbreviation wraps over as many lines as it needs.
            Text(
                text = abbreviationText.withHighlightedSearchMatches(query),
                modifier = Modifier.fillMaxWidth(),
                color = primaryColor,
                fontWeight = FontWeight.SemiBold,
                textDecoration = rawAbbreviationTextDecoration,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.dataTableColumnSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (abbreviationOnOwnLine) {
                // The abbreviation is shown above; its space is kept so the other columns stay in place.
                Spacer(Modifier.weight(1f))
            } else {
                // Cut to one line with an ellipsis; onTextLayout records whether the text
                // overflowed, which is what lets a selected row move it to its own line.
                Text(
                    text = abbreviationText.withHighlightedSearchMatches(query),
                    modifier = Modifier.weight(1f),
                    color = primaryColor,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    textDecoration = rawAbbreviationTextDecoration,
                    maxLines = 1,
                    onTextLayout = { abbreviationTruncated = it.hasVisualOverflow },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // A blank language, for instance one made only of spaces, shows the all-languages
            // label; any other code is turned into a display name before matches are highlighted.
            Text(
                text = (item.language.takeIf { it.isNotBlank() }
                    ?.let { localizedLanguageName(it, displayLanguageCode, languageDisplayNameProvider) }
                    ?: stringResource(Res.string.module_management_all_languages))
                    .withHighlightedSearchMatches(query),
                modifier = Modifier.width(UiDimensions.moduleLanguageColumnWidth),
                color = primaryColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Status icons and their text are shown only once the status is known.
            val statusIcons = if (statusKnown) item.statusIcons(operation) else emptyList()
            val statusText = if (statusKnown) item.statusText(operation) else null
            // With unknown status the icon row gets no icons and no description, so it draws only
            // its placeholder box and keeps the columns aligned.
            ModuleManagementStatusIcons(icons = statusIcons, contentDescription = statusText)
            Text(
                text = item.sizeText.withHighlightedSearchMatches(query),
                modifier = Modifier.width(moduleSizeColumnWidth),
                color = interfaceStyleColors().ancillaryText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = abbreviationSizeStyle,
            )
        }
        // A blank description falls back to the no-description label; either text is cut to two
        // lines.
        Text(
            text = item.description.ifBlank {
                stringResource(Res.string.module_management_no_description)
            }.withHighlightedSearchMatches(query),
            color = interfaceStyleColors().ancillaryText,
            textDecoration = if (item.hidden) TextDecoration.LineThrough else TextDecoration.None,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
        if (item.hidden) {
            val hiddenLicenseHtml = item.downloadableModule?.licenseHtml
            val hiddenLabelText = if (hiddenLicenseHtml.isNullOrBlank()) {
                stringResource(Res.string.label_removed_due_to_potential_copyright)
            } else {
                stringResource(Res.string.label_removed_due_to_copyright)
            }
            Text(
                text = hiddenLabelText,
                color = interfaceStyleColors().ancillaryText,
                fontStyle = FontStyle.Italic,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Modules that provide word forms get an extra italic note under the description.
        if (item.wordFormsProvider) {
            val wordFormsLabelText = stringResource(Res.string.module_management_word_forms_module)
            Text(
                text = wordFormsLabelText,
                color = interfaceStyleColors().ancillaryText,
                fontStyle = FontStyle.Italic,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Details appear only for the selected row. A bundle with loaded contents shows its
        // contents section, skipped when those contents are empty; any other item, or a bundle
        // whose contents are still null, shows the downloadable entry's info HTML when it is not
        // blank.
        if (selected) {
            if (item.kind == ModuleKind.BUNDLE && bundleContents != null) {
                if (!bundleContents.isEmpty()) {
                    BundleContentsSection(bundleContents)
                }
            } else {
                val infoHtml = item.downloadableModule?.infoHtml.orEmpty()
                if (infoHtml.isNotBlank()) {
                    // The HTML view is capped at ten times spaceXl in height and drawn on the
                    // selection background, the same colour as the selected row behind it.
                    InterfaceScaledModuleHtml(
                        html = infoHtml,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = UiDimensions.spaceXl * 10),
                        canvasBackground = interfaceStyleColors().selectionBackground,
                    )
                }
            }
        }
        // Actions need both selection and known status. The share flag is true while any share
        // status without an error exists, whatever item it belongs to, so the share button is
        // disabled on every row until that share ends or fails.
        if (selected && statusKnown) {
            ModuleManagementActions(
                direction,
                item,
                operation,
                onStartOperation,
                onCancelActiveOperation,
                onCancelScheduledDeletion,
                onCancelScheduledUpdate,
                onClearUpdateHighlight,
                moduleShare != null && moduleShare.errorMessage == null,
                onShareModule,
            )
        }
        // The progress panel is drawn under the row whenever the operation asks for it, whether or
        // not the row is selected.
        val progressOperation = operation?.takeIf { it.showsProgressPanel() }
        if (progressOperation != null) {
            ModuleManagementProgress(operation = progressOperation)
        }
        // Share feedback belongs only to the row whose key matches the share status: an error
        // shows the failure text, otherwise a preparing line with an indeterminate bar.
        val shareStatus = moduleShare?.takeIf { it.itemKey == item.key }
        if (shareStatus != null) {
            val sharePlatformError = shareStatus.errorMessage
            if (sharePlatformError != null) {
                ErrorMessage(
                    stringResource(Res.string.module_management_share_module_failed, sharePlatformError),
                )
            } else {
                ModuleManagementProgressLine(
                    text = stringResource(Res.string.module_management_share_module_preparing),
                )
            }
        }
    }
}

/**
 * Draws the update-info and share icon buttons on the left and, on the MODULES page only, one
 * group of action buttons on the right, chosen from the operation and the item's schedule and
 * presence flags. The other directions show nothing on the right.
 */
@Composable
internal fun ModuleManagementActions(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    operation: ModuleManagementOperation?,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShareInProgress: Boolean,
    onShareModule: ((ModuleManagementItem) -> Unit)?
) {
    val currentOperation = operation
    // A null operation counts as not in progress, which leaves the update, delete and download
    // buttons enabled.
    val operationInProgress = currentOperation?.isInProgress() ?: false
    val downloadable: DownloadableModule? = item.downloadableModule
    // Keyed by the item key, so the info dialog flag starts again from false when this composable
    // shows a different item.
    var showUpdateInfo by remember(item.key) { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The info button needs a downloadable registry entry, because the dialog reads its update
        // date and comments.
        if (downloadable != null) {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.receiptLong,
                contentDescription = stringResource(Res.string.module_management_module_update_info),
                onClick = { showUpdateInfo = true }
            )
        }
        // Share is offered only when a share callback was given and the module is present locally,
        // and it is disabled while a share is running.
        if (onShareModule != null && item.locallyPresent) {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.share,
                contentDescription = stringResource(
                    Res.string.module_management_share_module_title,
                    item.abbreviation
                ),
                enabled = !moduleShareInProgress,
                onClick = { onShareModule(item) }
            )
        }
        // The weighted spacer pushes the action buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
            when (direction) {
                ModuleManagementDirection.MODULES -> {
                    // Branch order decides what shows: a running download or update shows cancel;
                    // otherwise a scheduled deletion shows cancel deletion; otherwise a scheduled
                    // update shows cancel update except for additional modules; otherwise a
                    // present module shows update and delete; otherwise a non-additional module
                    // shows download.
                    if (currentOperation != null && currentOperation.isInProgress() &&
                        (currentOperation.kind == ModuleManagementOperationKind.DOWNLOAD ||
                            currentOperation.kind == ModuleManagementOperationKind.UPDATE)
                    ) {
                        SecondaryActionButton(onClick = onCancelActiveOperation) {
                            Text(stringResource(Res.string.module_management_cancel_download))
                        }
                    } else if (item.scheduledForDeletion) {
                        SecondaryActionButton(onClick = { onCancelScheduledDeletion(item) }) {
                            Text(stringResource(Res.string.module_management_cancel_deletion))
                        }
                    } else if (item.scheduledForUpdate) {
                        if (!item.isAdditional) {
                            SecondaryActionButton(onClick = { onCancelScheduledUpdate(item) }) {
                                Text(stringResource(Res.string.module_management_cancel_update))
                            }
                        }
                    } else if (item.locallyPresent) {
                        // Additional modules get no update button, so a present additional module
                        // with no operation shows only Delete; both buttons are disabled while any
                        // operation of this item is in progress.
                        if (!item.isAdditional) {
                            SecondaryActionButton(
                                onClick = { onStartOperation(item, ModuleManagementOperationKind.UPDATE) },
                                enabled = !operationInProgress
                            ) {
                                Text(stringResource(Res.string.module_management_update))
                            }
                        }
                        SecondaryActionButton(
                            onClick = { onStartOperation(item, ModuleManagementOperationKind.DELETE) },
                            enabled = !operationInProgress
                        ) {
                            Text(stringResource(Res.string.module_management_delete))
                        }
                    } else if (!item.isAdditional) {
                        SecondaryActionButton(
                            onClick = { onStartOperation(item, ModuleManagementOperationKind.DOWNLOAD) },
                            enabled = item.downloadable && !operationInProgress
                        ) {
                            Text(stringResource(Res.string.module_management_download))
                        }
                    }
                }
                // These directions have no per-item actions in this row.
                ModuleManagementDirection.COMPOSITE_BIBLE,
                ModuleManagementDirection.EXTRA_REGISTRIES -> Unit
            }
        }
    }

    // Shown while the flag is set and the downloadable entry still exists; dismissing only clears
    // the flag.
    if (showUpdateInfo && downloadable != null) {
        ModuleUpdateInfoDialog(
            abbreviation = item.abbreviation,
            updateDate = downloadable.updateDate,
            updateComments = downloadable.updateComments,
            // Clearing the highlight is only offered while an update is available
            onClearHighlight = { onClearUpdateHighlight(item) }.takeIf { item.updateAvailable },
            onDismiss = { showUpdateInfo = false }
        )
    }
}

/**
 * Joins the update date and comments into one message, skipping blank parts, and hands it to
 * moduleUpdateInfoDialogContent inside a StandardDialog together with the optional
 * highlight-clearing action.
 */
@Composable
internal fun ModuleUpdateInfoDialog(
    abbreviation: String,
    updateDate: String,
    updateComments: String?,
    onClearHighlight: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // With date D and comments C the message is "D\nC"; with a blank date it is just "C", with no
    // leading newline; with both blank it is empty.
    val message = buildString {
        if (updateDate.isNotBlank()) {
            append(updateDate)
        }
        if (!updateComments.isNullOrBlank()) {
            if (isNotEmpty()) {
                append('\n')
            }
            append(updateComments)
        }
    }

    StandardDialog(onDismissRequest = onDismiss) {
        moduleUpdateInfoDialogContent(
            message = message,
            abbreviation = abbreviation,
            onClearHighlight = onClearHighlight,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Shows one line for an operation. An error wins; next comes a finished stage waiting for restart;
 * next the reported stage with its fraction; and with no progress yet the operation kind's generic
 * label above an indeterminate bar.
 */
@Composable
internal fun ModuleManagementProgress(operation: ModuleManagementOperation) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        val errorMessage = operation.errorMessage
        when {
            errorMessage != null -> {
                ErrorMessage(
                    text = stringResource(
                        Res.string.module_management_download_failed,
                        errorMessage,
                    ),
                )
            }

            // At READY_FOR_RESTART no bar is shown: a delete reads as deleting on restart, while
            // download and update both read as updating on restart.
            operation.progress?.stage == ModuleDownloadStage.READY_FOR_RESTART -> {
                ModuleManagementStatusText(
                    text = stringResource(
                        when (operation.kind) {
                            ModuleManagementOperationKind.DELETE -> Res.string.module_management_deleting_on_restart_status
                            ModuleManagementOperationKind.DOWNLOAD,
                            ModuleManagementOperationKind.UPDATE,
                                -> Res.string.module_management_updating_on_restart_status
                        },
                    ),
                )
            }

            // The stage picks the label and the fraction drives the bar; a null fraction gives an
            // indeterminate bar.
            operation.progress != null -> {
                ModuleManagementProgressLine(
                    text = stringResource(operation.progress.stage.progressResource),
                    progressFraction = operation.progress.fraction,
                )
            }

            else -> {
                ModuleManagementProgressLine(
                    text = stringResource(operation.kind.progressResource),
                    progressFraction = null,
                )
            }
        }
    }
}

// Width of a single-line sample size label in the given style.
@Composable
private fun moduleSizeColumnWidth(style: TextStyle): Dp {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Remembered per style and density, so the sample is measured again only when the text style
    // or the screen density changes.
    return remember(style, density) {
        with(density) {
            textMeasurer.measure(
                text = MODULE_SIZE_SAMPLE_TEXT,
                style = style,
                maxLines = 1,
            ).size.width.toDp()
        }
    }
}

/**
 * Its one-line width sets the size column of every row; a size text wider than this sample is cut
 * with an ellipsis.
 */
private const val MODULE_SIZE_SAMPLE_TEXT = "0000M"

// Kind of an operation that finished without error and now waits for an app restart.
private fun ModuleManagementItem.statusIcons(operation: ModuleManagementOperation?): List<ImageVector> {
    val completedRestartOperation = operation
        ?.takeIf { it.errorMessage == null && it.progress?.stage == ModuleDownloadStage.READY_FOR_RESTART }
        ?.kind

    // The first matching case wins: a scheduled or finished delete shows delete plus restart; a
    // scheduled update or any other finished operation shows download-done plus restart; an error
    // shows an exclamation mark; a present additional module shows a plus; a present module shows
    // download-done; a downloadable one shows download; anything else shows nothing.
    return when {
        scheduledForDeletion || completedRestartOperation == ModuleManagementOperationKind.DELETE -> {
            listOf(FenvoVanIcons.delete, FenvoVanIcons.restart)
        }
        // For example, a DOWNLOAD that reached READY_FOR_RESTART without error lands here, because
        // its kind is not null and not DELETE, and shows download-done plus restart.
        scheduledForUpdate || completedRestartOperation != null -> {
            listOf(FenvoVanIcons.downloadDone, FenvoVanIcons.restart)
        }
        operation?.errorMessage != null -> {
            listOf(FenvoVanIcons.exclamation)
        }
        locallyPresent && isAdditional -> {
            listOf(FenvoVanIcons.add)
        }
        locallyPresent -> {
            listOf(FenvoVanIcons.downloadDone)
        }
        downloadable -> {
            listOf(FenvoVanIcons.download)
        }
        else -> {
            emptyList()
        }
    }
}

@Composable
private fun ModuleManagementStatusIcons(
    icons: List<ImageVector>,
    contentDescription: String?,
) {
    // Merging descendants makes the icons a single accessibility node described by
    // moduleManagementStatusIconsSemantics with the status text; each icon has a null description,
    // so none is announced on its own.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            moduleManagementStatusIconsSemantics(contentDescription, this)
        },
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keeps the row's size when there is no icon to show.
        if (icons.isEmpty()) {
            Box(modifier = Modifier.size(UiDimensions.moduleStatusIconSize))
        }
        icons.forEach { icon ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.moduleStatusIconSize),
                tint = interfaceStyleColors().ancillaryText,
            )
        }
    }
}

@Composable
private fun ModuleManagementStatusText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = interfaceStyleColors().ancillaryText,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Search field for the module query; by default it takes focus and opens the keyboard when it
 * appears, and its width stays between the entry-field minimum and the search-field maximum.
 */
@Composable
private fun ModuleManagementSearchFilter(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = stringResource(Res.string.search_filter_label),
    requestFocusAndKeyboardOnAppear: Boolean = true,
    selectAllOnAppear: Boolean = false,
) {
    SearchFilterTextField(
        value = value,
        onValueChange = onValueChange,
        clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
        modifier = modifier.widthIn(min = UiDimensions.entryFieldMinWidth, max = UiDimensions.searchFieldMaxWidth),
        label = label,
        requestFocusAndKeyboardOnAppear = requestFocusAndKeyboardOnAppear,
        selectAllOnAppear = selectAllOnAppear,
    )
}

@Composable
private fun ModuleManagementLinearProgress(
    progressFraction: Float?,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    if (progressFraction == null) {
        // Unknown progress: show an indeterminate bar
        LinearProgressIndicator(modifier = modifier)
    } else {
        // The progress lambda is remembered per fraction, so the indicator gets a new lambda only
        // when the value changes.
        val progress = remember(progressFraction) { { progressFraction } }
        LinearProgressIndicator(
            progress = progress,
            modifier = modifier,
        )
    }
}

@Composable
private fun ModuleManagementProgressLine(
    text: String,
    progressFraction: Float? = null,
) {
    // A small label above a bar; without a fraction the bar is indeterminate.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = interfaceStyleColors().ancillaryText,
        )
        ModuleManagementLinearProgress(progressFraction = progressFraction)
    }
}

/**
 * Wraps SquareIconButton, defaulting the tint to the foreground colour and the icon to
 * smallIconSize, so the header and row buttons share those defaults.
 */
@Composable
private fun ModuleManagementIconButton(
    imageVector: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    iconSize: Dp = UiDimensions.smallIconSize,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    SquareIconButton(
        onClick = onClick,
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        enabled = enabled,
        tint = tint ?: interfaceStyleColors().foreground,
        iconSize = iconSize,
    )
}

@Composable
private fun ModuleManagementMessage(message: String) {
    // Centered inside 2xl padding, the same padding the loading message, error and spinner use in
    // the list area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = interfaceStyleColors().ancillaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ModuleManagementErrorMessage(message: String) {
    // Same centered box as the plain message, with the text drawn through ErrorMessage.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        ErrorMessage(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Resolves all status and progress labels and delegates to the model-level status text builder.
@Composable
private fun ModuleManagementItem.statusText(
    operation: ModuleManagementOperation? = null,
): String {
    // The sixteen labels are plain Strings passed by position, so their order must match the
    // model-level statusText parameters, as in moduleStatusText; a swapped pair would still
    // compile and show the wrong label.
    return statusText(operation, stringResource(Res.string.module_management_installed_status), stringResource(Res.string.module_management_additional_status), stringResource(Res.string.module_management_update_available_status), stringResource(Res.string.module_management_available_status), stringResource(Res.string.module_management_unavailable_status), stringResource(Res.string.module_management_failed_status), stringResource(Res.string.module_management_deleting_on_restart_status), stringResource(Res.string.module_management_updating_on_restart_status), stringResource(Res.string.module_management_preparing_download_progress), stringResource(Res.string.module_management_downloading_progress), stringResource(Res.string.module_management_unzipping_progress), stringResource(Res.string.module_management_installing_progress), stringResource(Res.string.module_management_staging_progress), stringResource(Res.string.module_management_deleting_progress), stringResource(Res.string.module_management_recommended_status), stringResource(Res.string.module_management_extra_status_suffix))
}

@Composable
private fun ModuleManagementLoadingMessage(
    message: String,
    progressFraction: Float?,
    progressVisible: Boolean = true,
) {
    val style = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth().padding(UiDimensions.space2xl),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = style.ancillaryText, style = MaterialTheme.typography.bodyMedium)
        // progressVisible lets the caller show the message alone; when the bar is visible, a null
        // fraction makes it indeterminate.
        if (progressVisible) {
            ModuleManagementLinearProgress(progressFraction)
        }
    }
}

@Composable
private fun ModuleManagementIndeterminateSpinner() {
    val style = interfaceStyleColors()
    // Centered spinner at icon-button size in the primary action colour.
    Box(
        modifier = Modifier.fillMaxWidth().padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(UiDimensions.iconButtonSize),
            color = style.primaryActionBackground,
        )
    }
}

@Composable
internal fun BundleOperationConfirmationDialog(
    confirmation: BundleOperationConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Downloads are not confirmed through this dialog.
    if (confirmation.operation == ModuleManagementOperationKind.DOWNLOAD) return

    // DOWNLOAD returned above, so its branch here only makes the when cover every kind.
    val message = when (confirmation.operation) {
        ModuleManagementOperationKind.DOWNLOAD -> error("unreachable")
        ModuleManagementOperationKind.DELETE -> stringResource(
            Res.string.message_confirm_bundle_deleting,
            confirmation.item.abbreviation,
        )
        ModuleManagementOperationKind.UPDATE -> stringResource(
            Res.string.message_confirm_bundle_updating,
            confirmation.item.abbreviation,
        )
    }
    TrackUiOverlay()
    // Delete confirms with a destructive Delete button and update with a primary one, as chosen in
    // bundleOperationConfirmButton; dismissing calls onDismiss only.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { bundleOperationConfirmButton(confirmation, onConfirm) },
        dismissButton = { bundleOperationDismissButton(onDismiss) },
        text = { bundleOperationMessage(message) },
    )
}

/**
 * Warns that a bundle operation (delete, download or update) affects extra files
 * the user has modified.
 */
@Composable
internal fun BundleExtraFilesModifiedDialog(
    confirmation: BundleExtraFilesConfirmation,
    onAll: () -> Unit,
    onUnmodified: () -> Unit,
    onDismiss: () -> Unit,
) {
    // BundleExtraFiles formats the modified paths into one text, which goes into the message for
    // the chosen operation after the abbreviation.
    val modifiedList = BundleExtraFiles.formattedPathList(confirmation.modifiedExtraPaths)
    val message = when (confirmation.operation) {
        ModuleManagementOperationKind.DELETE -> stringResource(
            Res.string.message_confirm_modules_deleting_with_extra_files_modified,
            confirmation.item.abbreviation,
            modifiedList,
        )
        ModuleManagementOperationKind.DOWNLOAD -> stringResource(
            Res.string.message_confirm_modules_downloading_with_extra_files_modified,
            confirmation.item.abbreviation,
            modifiedList,
        )
        ModuleManagementOperationKind.UPDATE -> stringResource(
            Res.string.message_confirm_modules_updating_with_extra_files_modified,
            confirmation.item.abbreviation,
            modifiedList,
        )
    }
    TrackUiOverlay()
    // The confirm slot holds two buttons, one applying the operation to unmodified files only and
    // one to all of them; dismissing calls onDismiss only.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { bundleExtraFilesButtons(confirmation, onUnmodified, onAll) },
        dismissButton = { bundleExtraFilesDismissButton(onDismiss) },
        text = { bundleExtraFilesMessage(message) },
    )
}

/**
 * Lists the file categories (fonts, themes, others) of a bundle that are still in use
 * and lets the user delete ([onDelete]) or keep ([onKeep]) them. Shows nothing when
 * the list is blank.
 */
@Composable
internal fun BundleStillUsedFilesDialog(
    confirmation: BundleStillUsedConfirmation,
    onDelete: () -> Unit,
    onKeep: () -> Unit,
    onDismiss: () -> Unit,
) {
    val usedList = confirmation.categories.formattedList(
        fontsLabel = stringResource(Res.string.category_fonts),
        themesLabel = stringResource(Res.string.category_themes),
        othersLabel = stringResource(Res.string.category_others),
    )
    if (usedList.isBlank()) return
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { bundleStillUsedFilesButtons(onKeep, onDelete) },
        dismissButton = { bundleStillUsedFilesDismissButton(onDismiss) },
        text = { bundleStillUsedFilesMessage(usedList) },
    )
}

/**
 * Confirmation for deleting an additional module.
 */
@Composable
internal fun AdditionalModuleDeletionDialog(
    item: ModuleManagementItem,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { additionalModuleDeletionConfirmButton(onConfirm) },
        dismissButton = { additionalModuleDeletionDismissButton(onDismiss) },
        text = { additionalModuleDeletionMessage(item) },
    )
}

@Composable
internal fun DependencyInstallConfirmationDialog(
    confirmation: DependencyInstallConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One line per module to install or update, each label built by dependencyInstallLabel; an
    // empty list gives an empty text.
    val moduleList = confirmation.modulesToInstallOrUpdate.joinToString(separator = "\n") { module ->
        dependencyInstallLabel(module)
    }
    TrackUiOverlay()
    // Confirming calls onConfirm and cancelling or dismissing calls onDismiss; the dialog itself
    // installs nothing.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SecondaryActionButton(
                onClick = onConfirm,
                content = {
                    Text(stringResource(Res.string.module_management_dowload_confirm_dialog_confirm_button_label))
                },
            )
        },
        dismissButton = {
            dismissButton(onDismiss)
        },
        text = {
            moduleListMessage(moduleList)
        },
    )
}

/**
 * Shows the bundle's info HTML when it is not blank, then each category title followed by one line
 * per entry of that category.
 */
@Composable
private fun BundleContentsSection(
    detail: BundleContentsDetail,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        if (detail.infoHtml.isNotBlank()) {
            InterfaceScaledModuleHtml(
                html = detail.infoHtml,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = UiDimensions.spaceXl * 10),
                canvasBackground = interfaceStyleColors().selectionBackground,
            )
        }
        val presentSuffix = stringResource(Res.string.module_management_bundle_contents_present_mark)
        detail.categories.forEach { category ->
            Text(
                text = stringResource(category.type.titleResource),
                style = MaterialTheme.typography.labelLarge,
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
            )
            category.entries.forEach { entry ->
                Text(
                    text = buildString {
                        // For example, a present entry named N with description D reads "N  D"
                        // followed by two spaces and the present mark; a blank description and an
                        // absent entry leave just "N".
                        append(entry.displayName)
                        if (entry.description.isNotBlank()) {
                            append("  ")
                            append(entry.description)
                        }
                        if (entry.present) {
                            append("  ")
                            append(presentSuffix)
                        }
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = interfaceStyleColors().ancillaryText,
                )
            }
        }
    }
}

/**
 * Each content category maps to its own title resource; fonts, themes and others reuse the labels
 * of the still-used-files dialog.
 */
private val BundleContentsCategoryType.titleResource: StringResource
    get() = when (this) {
        BundleContentsCategoryType.BIBLE -> Res.string.category_bible_modules
        BundleContentsCategoryType.COMMENTARY -> Res.string.category_commentaries
        BundleContentsCategoryType.DICTIONARY -> Res.string.category_dictionaries
        BundleContentsCategoryType.SUBHEADINGS -> Res.string.category_subheadings
        BundleContentsCategoryType.CROSS_REFERENCES -> Res.string.category_cross_references
        BundleContentsCategoryType.READING_PLAN -> Res.string.category_reading_plans
        BundleContentsCategoryType.FONT -> Res.string.category_fonts
        BundleContentsCategoryType.THEME -> Res.string.category_themes
        BundleContentsCategoryType.OTHER -> Res.string.category_others
    }

/**
 * composed gives each use of the modifier its own remembered states. rememberUpdatedState lets the
 * detector, started once with key Unit, call the latest lambdas without restarting when the
 * callbacks change.
 */
private fun Modifier.updateModulesListPressGesture(
    onClick: () -> Unit,
    onHoldUnlock: () -> Unit,
): Modifier = composed {
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnHoldUnlock by rememberUpdatedState(onHoldUnlock)
    // A short press runs the click action, holding the press unlocks it
    pointerInput(Unit) {
        detectTapGestures(
            onTap = { currentOnClick() },
            onLongPress = { currentOnHoldUnlock() },
        )
    }
}

@Composable
internal fun HiddenModuleDownloadProhibitionDialog(
    prohibition: HiddenModuleDownloadProhibition,
    onDismiss: () -> Unit,
) {
    val moduleLabel = prohibition.abbreviation +
        prohibition.description
            .takeIf(String::isNotBlank)
            ?.let { "" + it }
            .orEmpty()
    val message = if (prohibition.copyrightProblemKnown) {
        stringResource(Res.string.message_removed_due_to_copyright, "", "")
    } else {
        stringResource(Res.string.message_removed_due_to_potential_copyright, "")
    }
    // Only a known copyright problem names the module with its description.
    val moduleName = if (prohibition.copyrightProblemKnown) moduleLabel else prohibition.abbreviation
    // Remembered per message, module name and license HTML; the message and module name pass
    // through escapeHtmlText, while the license HTML is inserted without escaping.
    val messageHtml = remember(message, moduleName, prohibition.licenseHtml) {
        escapeHtmlText(message)
            .replace("\n", "")
            .replace("", escapeHtmlText(moduleName))
            .replace("", prohibition.licenseHtml)
    }
    // Links in the message open through the platform URI handler, and openUriSafely drops any
    // failure.
    val uriHandler = LocalUriHandler.current
    // The dialog has only a close button; both it and a dismissal outside the dialog call
    // onDismiss.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            hiddenCloseButton(onDismiss)
        },
        text = { hiddenMessageHtml(messageHtml, uriHandler) },
    )
}

/**
 * Counts all items and the ones not hidden: 5 items with 2 hidden use the with-hidden format with
 * 5, 3 and 2, while 5 items with none hidden use the plain count format with 5.
 */
@Composable
private fun moduleManagementGroupTitle(groupName: String, items: List<ModuleManagementItem>): String {
    val total = items.size
    val visible = items.count { !it.hidden }
    val hidden = total - visible
    return if (hidden == 0) {
        stringResource(Res.string.module_management_group_count, groupName, total)
    } else {
        stringResource(Res.string.module_management_group_count_with_hidden, groupName, total, visible, hidden)
    }
}

/**
 * Builds a map from display label back to normalized code. Codes are trimmed and lowercased, and
 * when two codes give the same label the first one keeps it, because putIfAbsent skips later ones.
 * For example " EN" and "en" both become "en" and yield a single entry, and linkedMapOf keeps the
 * input order.
 */
private suspend fun loadLanguageNames(
    languages: List<String>,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
): Map<String, String> {
    val result = linkedMapOf<String, String>()
    languages.forEach { language ->
        val normalizedLanguage = language.trim().lowercase()
        val label =
                localizedLanguageName(normalizedLanguage, displayLanguageCode, languageDisplayNameProvider)
        result.putIfAbsent(label, normalizedLanguage)
    }
    return result
}

/*
 * Starts loading the language display names once: nothing happens when the names are already
 * there or a load is still running. The loading flag is cleared whether the load succeeds or fails.
 */
private fun ensureLanguageNamesLoaded(
    languages: List<String>,
    scope: CoroutineScope,
    languageNames: MutableState<Map<String, String>?>,
    loadNamesJob: MutableState<Job?>,
    languageNamesLoading: MutableState<Boolean>,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
) {
    if (languageNames.value != null) return
    if (loadNamesJob.value?.isActive == true) return
    // An empty language list is settled at once with an empty map and nothing is launched.
    if (languages.isEmpty()) {
        languageNames.value = emptyMap()
        return
    }
    languageNamesLoading.value = true
    loadNamesJob.value = scope.launch {
        try {
            // Names are computed on Dispatchers.Default, away from the main thread, and
            // withContext returns to the launching context before the result is stored.
            languageNames.value = withContext(Dispatchers.Default) {
                loadLanguageNames(languages, displayLanguageCode, languageDisplayNameProvider)
            }
        } finally {
            languageNamesLoading.value = false
        }
    }
}

/**
 * Plain accessors that read and write the given MutableState holders.
 */
private fun isAbbreviationTruncated(abbreviationTruncated: MutableState<Boolean>): Boolean =
    abbreviationTruncated.value

private fun setAbbreviationTruncated(abbreviationTruncated: MutableState<Boolean>, value: Boolean) {
    abbreviationTruncated.value = value
}

private fun isShowUpdateInfo(showUpdateInfo: MutableState<Boolean>): Boolean =
    showUpdateInfo.value

private fun setShowUpdateInfo(showUpdateInfo: MutableState<Boolean>, value: Boolean) {
    showUpdateInfo.value = value
}

/**
 * Return the lambda that the updated-state holders of the press gesture currently hold.
 */
internal fun updateModulesListPressGesture_readCurrentOnClick(
    currentOnClick: State<() -> Unit>,
): () -> Unit = currentOnClick.value

internal fun updateModulesListPressGesture_readCurrentOnHoldUnlock(
    currentOnHoldUnlock: State<() -> Unit>,
): () -> Unit = currentOnHoldUnlock.value

// Default for the profile preferences callback: changes are ignored.
private val ignoreProfilePrefsChanged: (ProfilePrefs) -> Unit = {}

/**
 * Each helper below wraps one user action into its ModuleManagementUiEvent and sends it to
 * onEvent; they keep no state, so what an event does is up to the receiver of onEvent.
 */
private fun onAvailabilityFilterSelected(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    filter: ModuleManagementAvailabilityFilter,
) {
    onEvent(ModuleManagementUiEvent.AvailabilityFilterSelected(filter))
}

private fun onDirectionSelected(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    direction: ModuleManagementDirection,
) {
    onEvent(ModuleManagementUiEvent.DirectionSelected(direction))
}

private fun onLanguageSelected(onEvent: (ModuleManagementUiEvent) -> Unit, language: String?) {
    onEvent(ModuleManagementUiEvent.LanguageSelected(language))
}

private fun onItemQueryChanged(onEvent: (ModuleManagementUiEvent) -> Unit, query: String) {
    onEvent(ModuleManagementUiEvent.ItemQueryChanged(query))
}

private fun onExpandedKindsChanged(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    kinds: Set<ModuleKind>,
) {
    onEvent(ModuleManagementUiEvent.ExpandedKindsChanged(kinds))
}

/**
 * A selection sends only the item's key, while operations, cancellations, highlight clearing and
 * sharing send the whole item.
 */
private fun onItemSelected(onEvent: (ModuleManagementUiEvent) -> Unit, item: ModuleManagementItem) {
    onEvent(ModuleManagementUiEvent.ItemSelected(item.key))
}

private fun onStartOperation(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
    kind: ModuleManagementOperationKind,
) {
    onEvent(ModuleManagementUiEvent.StartOperation(item, kind))
}

private fun onCancelScheduledDeletion(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
) {
    onEvent(ModuleManagementUiEvent.CancelScheduledDeletion(item))
}

private fun onCancelScheduledUpdate(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
) {
    onEvent(ModuleManagementUiEvent.CancelScheduledUpdate(item))
}

private fun onClearUpdateHighlight(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    item: ModuleManagementItem,
) {
    onEvent(ModuleManagementUiEvent.ClearUpdateHighlight(item))
}

private fun onShareModule(onEvent: (ModuleManagementUiEvent) -> Unit, item: ModuleManagementItem) {
    onEvent(ModuleManagementUiEvent.ShareModule(item))
}

/**
 * Registry events name the registry by its file name.
 */
private fun onEnterExtraRegistrySelection(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    registry: ExtraModuleRegistry,
) {
    onEvent(ModuleManagementUiEvent.EnterExtraRegistrySelection(registry.fileName))
}

private fun onToggleExtraRegistrySelection(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    registry: ExtraModuleRegistry,
) {
    onEvent(ModuleManagementUiEvent.ToggleExtraRegistrySelection(registry.fileName))
}

private fun onShowExtraRegistryDetails(
    onEvent: (ModuleManagementUiEvent) -> Unit,
    registry: ExtraModuleRegistry,
) {
    onEvent(ModuleManagementUiEvent.ShowExtraRegistryDetails(registry.fileName))
}

// Title bar of the module management screen, with its back, refresh, menu, selection and close controls.
@Composable
private fun ModuleManagementTitleContent(
    title: String,
    registryRefreshControl: ModuleManagementRegistryRefreshControl,
    onRegistryRefresh: () -> Unit,
    onRegistryRefreshError: () -> Unit,
    showModulesMenus: Boolean,
    clearAllUpdateHighlightsEnabled: Boolean,
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit,
    onDismiss: () -> Unit,
    backgroundColor: State<Color>,
    contentColor: State<Color>,
    leadingBack: (() -> Unit)? = null,
    showExtraRegistryChrome: Boolean = false,
    extraRegistriesRefreshing: Boolean = false,
    extraSelectionMode: Boolean = false,
    extraRegistrySelectionCount: Int = 0,
    onAddExtraRegistry: () -> Unit = {},
    onDeleteSelectedExtraRegistries: () -> Unit = {},
    restartAvailable: Boolean = false,
    onRestartApp: () -> Unit = {},
) {
    // The row paints the animated background under every control; it uses back-header padding when
    // a back button leads the row and title-header padding otherwise.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor.value)
            .padding(
                if (leadingBack != null) {
                    dialogBackHeaderPadding()
                } else {
                    dialogTitleHeaderPadding()
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In selection mode the same button leaves the selection and is described as
        // exit-selection instead of back.
        if (leadingBack != null) {
            TaskDialogBackIconButton(
                onClick = leadingBack,
                modifier = Modifier.padding(end = UiDimensions.spaceMd),
                contentDescription =
                    stringResource(
                        if (extraSelectionMode) {
                            Res.string.dialog_exit_selection_cd
                        } else {
                            Res.string.module_management_back
                        },
                    ),
                tint = contentColor.value,
            )
        }
        // The title takes the remaining width and is cut to one line with an ellipsis, so the
        // trailing controls keep their size.
        Text(
            text = title,
            modifier = Modifier.weight(1f).dialogHeaderTitlePadding(hasLeadingControl = leadingBack != null),
            color = contentColor.value,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = taskDialogTitleTextStyle(),
        )
        // Trailing controls come in this order: refresh control, the overflow menu on the modules
        // page, then on the extra-registries page a refresh spinner or the selection count and
        // delete, then add, restart and close.
        ModuleManagementRegistryRefreshControlButton(
            control = registryRefreshControl,
            onApplyPending = onRegistryRefresh,
            onShowError = onRegistryRefreshError,
        )
        if (showModulesMenus) {
            ModuleManagementOverflowMenu(
                clearAllUpdateHighlightsEnabled = clearAllUpdateHighlightsEnabled,
                availabilityFilter = availabilityFilter,
                addedUpdatedOnly = addedUpdatedOnly,
                availableOnly = availableOnly,
                fromExtraRegistriesOnly = fromExtraRegistriesOnly,
                onUpdateModulesList = onUpdateModulesList,
                onUnlockHiddenDownloadAccess = onUnlockHiddenDownloadAccess,
                onClearAllUpdateHighlights = onClearAllUpdateHighlights,
                onAvailabilityFilterSelected = onAvailabilityFilterSelected,
                onToggleAddedUpdatedOnly = onToggleAddedUpdatedOnly,
                onToggleAvailableOnly = onToggleAvailableOnly,
                onToggleFromExtraRegistriesOnly = onToggleFromExtraRegistriesOnly,
            )
        }
        // The refreshing spinner is hidden in selection mode, where the selection count and delete
        // take its place.
        if (showExtraRegistryChrome && extraRegistriesRefreshing && !extraSelectionMode) {
            Box(
                modifier = Modifier.size(UiDimensions.iconButtonSize),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(UiDimensions.spaceLg),
                    color = contentColor.value,
                    strokeWidth = 2.dp,
                )
            }
        }
        // Selection mode shows the number of selected registries, and the delete button appears
        // only when at least one is selected; the add button shows only outside selection mode.
        if (extraSelectionMode) {
            Text(
                text = extraRegistrySelectionCount.toString(),
                modifier = Modifier.padding(end = UiDimensions.dialogHeaderTitleHorizontalInset),
                color = contentColor.value,
                style = MaterialTheme.typography.bodySmall,
            )
            if (extraRegistrySelectionCount > 0) {
                TaskDialogDeleteIconButton(
                    onClick = onDeleteSelectedExtraRegistries,
                    tint = contentColor.value,
                )
            }
        } else if (showExtraRegistryChrome) {
            SquareIconButton(
                onClick = onAddExtraRegistry,
                imageVector = FenvoVanIcons.add,
                contentDescription = stringResource(Res.string.dialog_action_new),
                tint = contentColor.value,
            )
        }
        // Restart and close are both hidden in selection mode, which leaves the leading button,
        // now exit-selection, as the way out.
        if (restartAvailable && !extraSelectionMode) {
            ModuleManagementHeaderRestartControl(onRestart = onRestartApp)
        }
        if (!extraSelectionMode) {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.module_management_close_cd),
                onClick = onDismiss,
            )
        }
    }
}

// Recomposes the title with the same arguments it was last called with.
@Composable
private fun moduleManagementTitleContent(
    direction: ModuleManagementDirection,
    hiddenDownloadIndicator: String,
    onBack: () -> Unit,
    registryRefreshControl: ModuleManagementRegistryRefreshControl,
    onRegistryRefresh: () -> Unit,
    onRegistryRefreshError: () -> Unit,
    restartAvailable: Boolean,
    onRestartApp: () -> Unit,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    clearAllUpdateHighlightsEnabled: Boolean,
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit,
    onAddExtraRegistry: () -> Unit,
    extraRegistrySelectionMode: Boolean,
    extraRegistrySelectionCount: Int,
    extraRegistriesRefreshing: Boolean,
    onExitExtraRegistrySelection: () -> Unit,
    onDeleteSelectedExtraRegistries: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The non-null parameters here narrow what ModuleManagementTitle accepts: direction, indicator
    // and back action must all be present.
    ModuleManagementTitle(
        direction = direction,
        hiddenDownloadIndicator = hiddenDownloadIndicator,
        onBack = onBack,
        registryRefreshControl = registryRefreshControl,
        onRegistryRefresh = onRegistryRefresh,
        onRegistryRefreshError = onRegistryRefreshError,
        restartAvailable = restartAvailable,
        onRestartApp = onRestartApp,
        onUpdateModulesList = onUpdateModulesList,
        onUnlockHiddenDownloadAccess = onUnlockHiddenDownloadAccess,
        onClearAllUpdateHighlights = onClearAllUpdateHighlights,
        clearAllUpdateHighlightsEnabled = clearAllUpdateHighlightsEnabled,
        availabilityFilter = availabilityFilter,
        addedUpdatedOnly = addedUpdatedOnly,
        availableOnly = availableOnly,
        fromExtraRegistriesOnly = fromExtraRegistriesOnly,
        onAvailabilityFilterSelected = onAvailabilityFilterSelected,
        onToggleAddedUpdatedOnly = onToggleAddedUpdatedOnly,
        onToggleAvailableOnly = onToggleAvailableOnly,
        onToggleFromExtraRegistriesOnly = onToggleFromExtraRegistriesOnly,
        onAddExtraRegistry = onAddExtraRegistry,
        extraRegistrySelectionMode = extraRegistrySelectionMode,
        extraRegistrySelectionCount = extraRegistrySelectionCount,
        extraRegistriesRefreshing = extraRegistriesRefreshing,
        onExitExtraRegistrySelection = onExitExtraRegistrySelection,
        onDeleteSelectedExtraRegistries = onDeleteSelectedExtraRegistries,
        onDismiss = onDismiss,
    )
}

/**
 * These helpers close the menu before running the action, while the inline handlers in
 * ModuleManagementOverflowMenuContent run the action first and close the menu after it.
 */
private fun overflowMenuNotDownloadedOnlyClick(
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.NOT_DOWNLOADED_ONLY)
}

private fun overflowMenuLocallyAvailableOnlyClick(
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.LOCALLY_AVAILABLE_ONLY)
}

private fun overflowMenuAddedUpdatedOnlyClick(
    onToggleAddedUpdatedOnly: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onToggleAddedUpdatedOnly()
}

private fun overflowMenuAvailableOnlyClick(
    onToggleAvailableOnly: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onToggleAvailableOnly()
}

private fun overflowMenuFromExtraRegistriesOnlyClick(
    onToggleFromExtraRegistriesOnly: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onToggleFromExtraRegistriesOnly()
}

private fun overflowMenuUpdateModulesListClick(
    onUpdateModulesList: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onUpdateModulesList()
}

private fun overflowMenuUnlockHiddenDownloadAccessClick(
    onUnlockHiddenDownloadAccess: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onUnlockHiddenDownloadAccess()
}

@Composable
private fun overflowMenuUpdateModulesListText(contentColor: Color) {
    Text(
        text = stringResource(Res.string.module_management_menu_update_modules_list),
        color = contentColor,
    )
}

@Composable
private fun overflowMenuRemoveAllHighlightingText(contentColor: Color) {
    Text(
        text = stringResource(Res.string.module_management_menu_remove_all_highlighting),
        color = contentColor,
    )
}

private fun overflowMenuClearAllUpdateHighlightsClick(
    onClearAllUpdateHighlights: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    expanded.value = false
    onClearAllUpdateHighlights()
}

/**
 * Lists two availability filters, each checked when it is the current filter, then three toggle
 * filters, a divider, the update-list entry with its hold gesture and the clear-highlights entry.
 * Every entry closes the menu after its callback runs.
 */
@Composable
private fun ColumnScope.ModuleManagementOverflowMenuContent(
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    clearAllUpdateHighlightsEnabled: Boolean,
    contentColor: Color,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Choosing the filter that is already checked sends it again; what a repeat choice means is
    // decided by the callback.
    ModuleManagementCheckableMenuItem(
        checked = availabilityFilter == ModuleManagementAvailabilityFilter.NOT_DOWNLOADED_ONLY,
        label = stringResource(Res.string.module_management_filter_not_downloaded_only),
        contentColor = contentColor,
        onClick = {
            onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.NOT_DOWNLOADED_ONLY)
            expanded.value = false
        },
    )
    ModuleManagementCheckableMenuItem(
        checked = availabilityFilter == ModuleManagementAvailabilityFilter.LOCALLY_AVAILABLE_ONLY,
        label = stringResource(Res.string.module_management_filter_locally_available_only),
        contentColor = contentColor,
        onClick = {
            onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.LOCALLY_AVAILABLE_ONLY)
            expanded.value = false
        },
    )
    ModuleManagementCheckableMenuItem(
        checked = addedUpdatedOnly,
        label = stringResource(Res.string.module_management_filter_added_updated_only),
        contentColor = contentColor,
        onClick = {
            onToggleAddedUpdatedOnly()
            expanded.value = false
        },
    )
    ModuleManagementCheckableMenuItem(
        checked = availableOnly,
        label = stringResource(Res.string.module_management_filter_available_only),
        contentColor = contentColor,
        onClick = {
            onToggleAvailableOnly()
            expanded.value = false
        },
    )
    ModuleManagementCheckableMenuItem(
        checked = fromExtraRegistriesOnly,
        label = stringResource(Res.string.module_management_filter_from_extra_registries_only),
        contentColor = contentColor,
        onClick = {
            onToggleFromExtraRegistriesOnly()
            expanded.value = false
        },
    )
    HorizontalDivider(
        color = interfaceStyleColors().separator,
    )
    // handleClick = false and the empty onClick hand all input to the gesture modifier. Tap and
    // long press share one detector, so a long press unlocks hidden download access without also
    // updating the list, and both paths close the menu.
    InterfaceDropdownMenuItem(
        // Taps and holds are handled by the press gesture modifier below.
        onClick = { },
        text = {
            Text(
                text = stringResource(Res.string.module_management_action_update_modules_list),
                color = contentColor,
            )
        },
        modifier = Modifier.updateModulesListPressGesture(
            onClick = {
                onUpdateModulesList()
                expanded.value = false
            },
            onHoldUnlock = {
                onUnlockHiddenDownloadAccess()
                expanded.value = false
            },
        ),
        handleClick = false,
    )
    // Enabled only when the caller says so; it calls onClearAllUpdateHighlights and then closes
    // the menu.
    InterfaceDropdownMenuItem(
        text = {
            Text(
                text = stringResource(Res.string.module_management_action_hide),
                color = contentColor,
            )
        },
        onClick = {
            onClearAllUpdateHighlights()
            expanded.value = false
        },
        enabled = clearAllUpdateHighlightsEnabled,
    )
}

/**
 * OK button of the registry refresh error dialog; it only dismisses.
 */
@Composable
private fun RegistryRefreshErrorDismissButton(
    onDismiss: () -> Unit,
) {
    PrimaryActionButton(onClick = onDismiss) {
        Text(stringResource(Res.string.button_ok))
    }
}

/**
 * Body text of a registry error in the foreground colour.
 */
@Composable
private fun RegistryRefreshErrorMessage(
    message: String,
) {
    Text(
        text = message,
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Yes and no buttons for confirming the removal of all update highlights.
 */
@Composable
private fun ClearAllUpdateHighlightsConfirmButton(
    onConfirm: () -> Unit,
) {
    PrimaryActionButton(
        onClick = onConfirm,
    ) {
        Text(stringResource(Res.string.button_yes))
    }
}

@Composable
private fun ClearAllUpdateHighlightsDismissButton(
    onDismiss: () -> Unit,
) {
    SecondaryActionButton(
        onClick = onDismiss,
    ) {
        Text(stringResource(Res.string.button_no))
    }
}

/**
 * Header of one kind group: its title carries the item counts, takes the selection colour when any
 * item has an update, and tapping it toggles the kind's collapsed flag.
 */
@Composable
private fun ModuleKindGroupHeader(
    items: List<ModuleManagementItem>,
    kind: ModuleKind,
    collapsedKinds: MutableState<Set<ModuleKind>>,
    onExpandedKindsChanged: (Set<ModuleKind>) -> Unit,
    initialGroupKinds: Set<ModuleKind>,
    lazyItemScope: LazyItemScope,
) {
    val hasUpdates = items.any { it.updateAvailable }
    val groupName = stringResource(kind.titleResource)
    // The counts come from the items passed in, which are the filtered ones, so the total and
    // hidden numbers reflect the current search.
    val titleWithCount = moduleManagementGroupTitle(groupName, items)
    val isExpanded = kind !in collapsedKinds.value
    // Toggles this kind's collapsed state and reports the kinds that stay expanded.
    val onToggle = remember(collapsedKinds, kind, onExpandedKindsChanged, initialGroupKinds) {
        {
            val nextToBeCollapsedKinds = if (kind in collapsedKinds.value) {
                collapsedKinds.value - kind
            } else {
                collapsedKinds.value + kind
            }
            // Writing the shared state also makes moduleManagementKindSections drop or restore
            // this kind's rows, because it reads the same state.
            collapsedKinds.value = nextToBeCollapsedKinds
            // The reported set is computed against the unfiltered kinds: with kinds A, B and C and
            // only B collapsed it reports A and C, and tapping A then reports only C.
            onExpandedKindsChanged(initialGroupKinds - nextToBeCollapsedKinds)
        }
    }
    CollapsibleGroupHeaderRow(
        title = titleWithCount,
        expanded = isExpanded,
        onToggle = onToggle,
        modifier = Modifier
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .padding(horizontal = windowMarginDp())
            .padding(UiDimensions.spaceXs),
        titleStyle = MaterialTheme.typography.labelLarge,
        titleFontWeight = FontWeight.Bold,
        titleColor = if (hasUpdates) interfaceStyleColors().selectionForeground else null,
    )
}

private fun ignoreModuleItem(@Suppress("UNUSED_PARAMETER") item: ModuleManagementItem) = Unit

/**
 * Row key for the lazy list; all groups share one list, so keys must be unique across every group
 * and must not clash with the "kind-" header keys.
 */
private fun moduleItemKey(item: ModuleManagementItem): Any = item.key

/**
 * Looks up the item's running operation by key and forwards it with the sixteen labels to the
 * model's statusText, giving the status text searched for each item.
 */
private fun moduleStatusText(
    item: ModuleManagementItem,
    activeOperations: Map<out Any, ModuleManagementOperation>,
    installedStatusText: String,
    additionalStatusText: String,
    updateStatusText: String,
    availableStatusText: String,
    unavailableStatusText: String,
    failedStatusText: String,
    deletingOnRestartStatusText: String,
    updatingOnRestartStatusText: String,
    preparingUpdateStatusText: String,
    downloadingUpdateStatusText: String,
    unzippingUpdateStatusText: String,
    installingUpdateStatusText: String,
    stagingForRestartStatusText: String,
    deletingStatusText: String,
    recommendedStatusText: String,
    extraStatusSuffix: String,
): String = item.statusText(
    activeOperations[item.key],
    installedStatusText,
    additionalStatusText,
    updateStatusText,
    availableStatusText,
    unavailableStatusText,
    failedStatusText,
    deletingOnRestartStatusText,
    updatingOnRestartStatusText,
    preparingUpdateStatusText,
    downloadingUpdateStatusText,
    unzippingUpdateStatusText,
    installingUpdateStatusText,
    stagingForRestartStatusText,
    deletingStatusText,
    recommendedStatusText,
    extraStatusSuffix,
)

/**
 * Collects the item's searchable texts; descriptions come from the prebuilt map by abbreviation
 * and kind, and a missing pair gives an empty string.
 */
private fun moduleSearchFields(
    item: ModuleManagementItem,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    allModuleLanguagesText: String,
    noDescriptionText: String,
    statusTextForSearch: (ModuleManagementItem) -> String,
    descriptionsByAbbreviationAndKind: Map<Pair<String, ModuleKind>, String>,
): Iterable<String> = item.searchFields(
    displayLanguageCode,
    languageDisplayNameProvider,
    allModuleLanguagesText,
    noDescriptionText,
    statusTextForSearch(item),
) { abbreviation, kind -> descriptionsByAbbreviationAndKind[abbreviation to kind] ?: "" }

// Adds a header item for each module kind, followed by the kind's items unless it is collapsed.
private fun LazyListScope.moduleManagementKindSections(
    filteredGroupedItems: Map<ModuleKind, List<ModuleManagementItem>>,
    collapsedKindsState: MutableState<Set<ModuleKind>>,
    onExpandedKindsChanged: (Set<ModuleKind>) -> Unit,
    initialGroupKinds: Set<ModuleKind>,
    itemQuery: String,
    direction: ModuleManagementDirection,
    activeOperations: Map<String, ModuleManagementOperation>,
    selectedItemKey: String?,
    itemStatusKnown: Boolean,
    selectedBundleContents: BundleContentsDetail?,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onItemSelected: (ModuleManagementItem) -> Unit,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShare: ModuleShareStatus?,
    onShareModule: ((ModuleManagementItem) -> Unit)?,
) {
    // Groups are emitted in the map's iteration order, each preceded by a header keyed "kind-"
    // plus the kind name.
    filteredGroupedItems.forEach { (kind, items) ->
        item(key = "kind-${kind.name}") {
            ModuleKindGroupHeader(
                items = items,
                kind = kind,
                collapsedKinds = collapsedKindsState,
                onExpandedKindsChanged = onExpandedKindsChanged,
                initialGroupKinds = initialGroupKinds,
                lazyItemScope = this,
            )
        }
        // collapsedKindsState is read while the list content is built, so toggling a header
        // rebuilds the list with or without this kind's rows.
        if (kind !in collapsedKindsState.value) {
            items(
                count = items.size,
                key = { index -> moduleItemKey(items[index]) },
            ) { index ->
                val item = items[index]
                // Every row is built fresh from this group's list by index, which keeps the row
                // count, key lambda and content in step.
                val selected = item.key == selectedItemKey
                ModuleManagementRow(
                    direction = direction,
                    item = item,
                    selected = selected,
                    statusKnown = itemStatusKnown,
                    operation = activeOperations[item.key],
                    // Bundle contents are shown only for the selected bundle.
                    bundleContents = if (selected && item.kind == ModuleKind.BUNDLE) selectedBundleContents else null,
                    displayLanguageCode = displayLanguageCode,
                    languageDisplayNameProvider = languageDisplayNameProvider,
                    query = itemQuery,
                    onClick = { onItemSelected(item) },
                    onStartOperation = onStartOperation,
                    onCancelActiveOperation = onCancelActiveOperation,
                    onCancelScheduledDeletion = onCancelScheduledDeletion,
                    onCancelScheduledUpdate = onCancelScheduledUpdate,
                    onClearUpdateHighlight = onClearUpdateHighlight,
                    moduleShare = moduleShare,
                    onShareModule = onShareModule,
                )
            }
        }
    }
}

// Terms a language filter option is matched against: its code and display name.
private fun languageFilterSearchTerms(
    option: ModuleManagementLanguageFilterOption,
    allLanguagesText: String,
    languageNames: Map<String, String>,
): List<String> {
    // The all-languages option, with a null language, matches only on its label; a code "de" with
    // no loaded name yields the terms "de" and "de".
    return option.language?.let { language ->
        listOf(language, languageNames[language] ?: language)
    } ?: listOf(allLanguagesText)
}

/**
 * Small spinner followed by the loading text on one ellipsized line, in the interface search text
 * style.
 */
@Composable
private fun moduleManagementLoadingLanguageRow(
    colors: InterfaceStyleColors,
    loadingLanguagesText: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(UiDimensions.smallIconSize),
            color = colors.foreground,
            strokeWidth = UiDimensions.compactOutlinedFieldBorderThickness,
        )
        Text(
            text = loadingLanguagesText,
            color = colors.foreground,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rememberInterfaceSearchTextStyle(),
        )
    }
}

/**
 * Same fallback chain as the combo's labels: the loaded name, then the code, then the
 * all-languages label for the null option.
 */
@Composable
private fun moduleManagementLanguageLabel(
    option: ModuleManagementLanguageFilterOption,
    allLanguagesText: String,
    languageNames: Map<String, String>?,
): String = option.language?.let { code -> languageNames?.get(code) ?: code } ?: allLanguagesText

private fun onLanguageFilterOptionSelected(
    option: ModuleManagementLanguageFilterOption,
    onLanguageSelected: (String?) -> Unit,
) {
    onLanguageSelected(option.language)
}

/**
 * Highlights the parts of the label that match the typed language query.
 */
@Composable
private fun moduleManagementLanguageOptionText(
    option: ModuleManagementLanguageFilterOption,
    allLanguagesText: String,
    languageNames: Map<String, String>?,
    languageFilterQuery: String,
    colors: InterfaceStyleColors,
) {
    val label = moduleManagementLanguageLabel(option, allLanguagesText, languageNames)
    Text(
        text = label.withHighlightedSearchMatches(languageFilterQuery),
        color = colors.foreground,
        fontWeight = FontWeight.Normal,
        style = rememberInterfaceSearchTextStyle(),
    )
}

// Confirm button of the bundle operation confirmation dialog.
@Composable
private fun bundleOperationConfirmButton(
    confirmation: BundleOperationConfirmation,
    onConfirm: () -> Unit,
) {
    // Delete gets a destructive button; any other kind gets a primary one, which in the dialog
    // means update, since downloads return before the dialog is drawn.
    if (confirmation.operation == ModuleManagementOperationKind.DELETE) {
        DestructiveActionButton(
            onClick = onConfirm,
        ) {
            Text(stringResource(Res.string.action_delete))
        }
    } else {
        PrimaryActionButton(
            onClick = onConfirm,
        ) {
            Text(stringResource(Res.string.action_fix_references))
        }
    }
}

@Composable
private fun bundleOperationDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(
        onClick = onDismiss,
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun bundleOperationMessage(message: String) {
    Text(
        text = message,
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Buttons of the extra-files-modified dialog: apply to unmodified files only or to all.
@Composable
private fun bundleExtraFilesButtons(
    confirmation: BundleExtraFilesConfirmation,
    onUnmodified: () -> Unit,
    onAll: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For a delete the all-files choice is destructive; for download and update it is primary,
        // and the unmodified-only choice is always secondary.
        if (confirmation.operation == ModuleManagementOperationKind.DELETE) {
            SecondaryActionButton(
                onClick = onUnmodified,
            ) {
                Text(stringResource(Res.string.action_delete_only_unmodified))
            }
            DestructiveActionButton(
                onClick = onAll,
            ) {
                Text(stringResource(Res.string.action_delete_all))
            }
        } else {
            SecondaryActionButton(
                onClick = onUnmodified,
            ) {
                Text(stringResource(Res.string.action_fix_only_unmodified))
            }
            PrimaryActionButton(
                onClick = onAll,
            ) {
                Text(stringResource(Res.string.action_fix_all))
            }
        }
    }
}

@Composable
private fun bundleExtraFilesDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(
        onClick = onDismiss,
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun bundleExtraFilesMessage(message: String) {
    Text(
        text = message,
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Buttons and message of the dialog asking whether to delete or keep bundle files that are
// still used: "Keep" and "Delete" side by side, plus a separate dismiss button.
@Composable
private fun bundleStillUsedFilesButtons(onKeep: () -> Unit, onDelete: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SecondaryActionButton(onClick = onKeep) { Text(stringResource(Res.string.action_keep)) }
        DestructiveActionButton(onClick = onDelete) { Text(stringResource(Res.string.action_delete)) }
    }
}

@Composable
private fun bundleStillUsedFilesDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(onClick = onDismiss) { Text(stringResource(Res.string.action_dismiss)) }
}

@Composable
private fun bundleStillUsedFilesMessage(usedList: String) {
    Text(
        text = stringResource(Res.string.message_confirm_deletion_of_still_used_files, usedList),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Buttons and message of the confirmation shown before deleting an additional module.
@Composable
private fun additionalModuleDeletionConfirmButton(onConfirm: () -> Unit) {
    DestructiveActionButton(onClick = onConfirm) { Text(stringResource(Res.string.action_remove)) }
}

@Composable
private fun additionalModuleDeletionDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(onClick = onDismiss) { Text(stringResource(Res.string.action_dismiss)) }
}

@Composable
private fun additionalModuleDeletionMessage(item: ModuleManagementItem) {
    Text(
        text = stringResource(
            Res.string.message_confirm_additional_module_deletion,
            item.abbreviation,
        ),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Label of a dependency candidate: its abbreviation, followed by the description when there is one.
private fun dependencyInstallLabel(module: DownloadableModule): CharSequence =
    buildString {
        append(module.abbreviation)
        // Abbreviation A with description D gives "A — D"; a blank description gives just "A".
        if (module.description.isNotBlank()) append(" — ").append(module.description)
    }

// Text of the confirm button: "Update" for an update operation, "Download" otherwise.
@Composable
private fun dependencyInstallConfirmButton(
    confirmation: DependencyInstallConfirmation,
    scope: RowScope,
) {
    // apply on the passed RowScope only runs the block with that receiver; the Text uses nothing
    // from the scope.
    scope.apply {
        Text(
            stringResource(
                if (confirmation.operation == ModuleManagementOperationKind.UPDATE) {
                    Res.string.module_management_update
                } else {
                    Res.string.module_management_download
                },
            ),
        )
    }
}

// Failures to open a link are ignored.
private fun openUriSafely(uriHandler: UriHandler, uri: String) {
    // runCatching discards the result, so any exception thrown while opening the link is dropped
    // without any message.
    runCatching { uriHandler.openUri(uri) }
}

/**
 * Cancel button that only calls onDismiss.
 */
@Composable
private fun dismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(
        onClick = onDismiss,
        content = {
            Text(text = stringResource(Res.string.action_cancel))
        },
    )
}

/**
 * Primary confirm button whose label, update or download, comes from the confirmation's operation.
 */
@Composable
private fun confirmButton(
    onConfirm: () -> Unit,
    confirmation: DependencyInstallConfirmation,
) {
    PrimaryActionButton(
        onClick = onConfirm,
        content = {
            dependencyInstallConfirmButton(confirmation, this)
        },
    )
}

/**
 * The single close button of the hidden-module dialog.
 */
@Composable
private fun hiddenCloseButton(
    onDismiss: () -> Unit,
) {
    PrimaryActionButton(
        onClick = onDismiss,
        content = {
            Text(
                text = stringResource(Res.string.button_hidden_close),
            )
        },
    )
}

@Composable
private fun hiddenMessageHtml(
    messageHtml: String,
    uriHandler: UriHandler,
) {
    // The link handler is remembered per URI handler, so the HTML view keeps the same callback
    // across recompositions.
    InterfaceScaledModuleHtml(
        html = messageHtml,
        modifier = Modifier.fillMaxWidth(),
        fontSize = MaterialTheme.typography.bodyLarge.fontSize,
        onHyperlinkClick = remember(uriHandler) {
            { uri: String -> openUriSafely(uriHandler, uri) }
        },
    )
}

/**
 * The newline-joined module list is placed into the module-dependencies confirmation message.
 */
@Composable
private fun moduleListMessage(modules: String) {
    Text(
        text = stringResource(Res.string.message_confirm_module_dependencies, modules),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}
