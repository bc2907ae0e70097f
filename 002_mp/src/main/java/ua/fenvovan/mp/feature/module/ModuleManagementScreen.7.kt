package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail
import ua.fenvovan.mp.shared.generated.resources.Res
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

/**
 * Modules step of the module management screen: language and search filters
 * above the list of module groups filtered by the search query.
 */
@Composable
private fun ModuleManagementModulesStep(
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
    onLanguageSelected: (String) -> Unit,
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
    // These keys come from the unfiltered groups, so typing a search query never changes them and
    // never resets which groups are collapsed.
    val initialGroupKinds = groupedItems.keys.toSet()
    // Collapsed groups are reset whenever the direction, language, group set or focused kind changes.
    val collapsedKindsState = remember(direction, selectedLanguage, initialGroupKinds, focusModuleKind) {
        // The starting collapsed set depends only on the group kinds and the focused kind. Later
        // user toggles live in this state until one of the remember keys changes.
        mutableStateOf(initialCollapsedModuleKinds(initialGroupKinds, focusModuleKind))
    }
    // The strings are resolved here, outside the remember blocks, because stringResource is
    // composable and cannot be called inside a remember calculation. Passing them in as keys
    // rebuilds the cached results when the locale changes.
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
    // The lambda is cached so it is replaced only when the active operations or a status string
    // change. The status text of a running operation then stays searchable as progress moves on.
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
            moduleManagementStatusTextForSearch(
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
                item
            )
        }
    }
    // This recomputes only when one of the listed keys changes. The filtering work does not run
    // again on every recomposition.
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
        // The key is the pair (abbreviation, kind) mapped to the description. It is built from
        // every item across all groups before filtering, so each lookup sees the whole list. If
        // two items share the same abbreviation and kind, the later item's description wins.
        val descriptionsByAbbreviationAndKind = groupedItems.values
            .flatten()
            .associate { it.abbreviation to it.kind to it.description }
        // Groups left without any matching module are dropped.
        groupedItems
            .mapValues { (_, items) ->
                items.filterBySearchQuery(itemQuery) { item ->
                    moduleManagementItemSearchText(
                        displayLanguageCode,
                        languageDisplayNameProvider,
                        allModuleLanguagesText,
                        noDescriptionText,
                        statusTextForSearch,
                        descriptionsByAbbreviationAndKind,
                        item
                    )
                }
            }
            .filterValues { it.isNotEmpty() }
    }
    // The outer padding frames the whole step. The filter row below adds its own horizontal
    // padding on top of it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(dialogListBodyPadding()),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceDense),
        ) {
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
                    query = itemQuery,
                    onQueryChange = onItemQueryChange,
                    enabled = true,
                )
            }
        }
        Spacer(Modifier.height(UiDimensions.dialogSectionSpacing))
        // weight(1f) gives the list area whatever height is left below the filters and the spacer.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The order of the branches sets the priority. Waiting states come first, then the
            // loading message, then the registry error, then the empty state. Only when none of
            // these apply is the list shown.
            when {
                (loading && registryLoadingMode == ModuleManagementRegistryLoadingMode.CACHED_MODULE_REGISTRY) || itemsListPending -> {
                    // Loading from the cached registry, or waiting for the item list, shows only a
                    // spinner and never a progress message.
                    ModuleManagementIndeterminateSpinner()
                }

                // This branch catches every other loading mode and shows text with optional
                // progress. It is placed above the error branch, so a stale errorMessage stays
                // hidden while loading.
                loading -> ModuleManagementLoadingMessage(
                    message = stringResource(loadingTextResource),
                    progressFraction = loadingProgressFraction,
                    progressVisible = loadingProgressVisible,
                )

                // The raw error message is inserted into the localized "registry failed" text.
                errorMessage != null -> ModuleManagementErrorMessage(
                    message = stringResource(Res.string.module_management_registry_failed, errorMessage),
                )

                // The check runs after filtering. A query that matches nothing therefore shows the
                // same message as having no modules at all.
                filteredGroupedItems.isEmpty() -> ModuleManagementMessage(
                    stringResource(Res.string.module_management_no_modules),
                )

                else -> {
                    // This state is remembered inside the else branch. When another branch, such
                    // as loading, replaces the list, the state leaves composition and the scroll
                    // position starts at the top again.
                    val modulesListState = rememberLazyListState()
                    Box(modifier = Modifier.fillMaxWidth()) {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = modulesListState,
                            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                        ) {
                            // The unfiltered initialGroupKinds are passed alongside the filtered
                            // groups. This lets expand and collapse reports cover groups that the
                            // query has hidden. The last argument is this LazyListScope, which the
                            // helper fills with items.
                            moduleManagementModulesList(
                                filteredGroupedItems,
                                collapsedKindsState,
                                onExpandedKindsChanged,
                                initialGroupKinds,
                                direction,
                                selectedItemKey,
                                itemStatusKnown,
                                activeOperations,
                                selectedBundleContents,
                                displayLanguageCode,
                                languageDisplayNameProvider,
                                itemQuery,
                                onItemSelected,
                                onStartOperation,
                                onCancelActiveOperation,
                                onCancelScheduledDeletion,
                                onCancelScheduledUpdate,
                                onClearUpdateHighlight,
                                moduleShare,
                                onShareModule,
                                this
                            )
                        }
                        // The scrollbar is placed after the list in the same Box, so it draws on
                        // top of the list. It reads the same list state to follow the scroll
                        // position.
                        LazyListScrollBar(modulesListState)
                    }
                }
            }
        }
    }
}
