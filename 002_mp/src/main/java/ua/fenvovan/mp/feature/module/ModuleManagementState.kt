/*
 * Holds one immutable snapshot of module management data: installed and downloadable modules,
 * registry loading and refresh status, list filters and selection, operations in progress, restart
 * prompts, confirmation dialogs and extra registry editing. The class carries no behaviour of its
 * own beyond what a data class generates, so every change is a new instance built from the
 * previous one. Source lists such as installedModules sit next to the display-ready items,
 * groupedItems and languages. Nothing here links them, so they can disagree until a caller sets
 * both. Nullable fields default to null, and booleans default to false.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail
import ua.fenvovan.mp.domain.module.download.ScheduledModuleDeletion
import ua.fenvovan.mp.domain.module.download.ScheduledModuleUpdate
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleHiddenDownloadAccess
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry

/**
 * Every property is a val with a default, so ModuleManagementState() yields a blank starting
 * state, and updates go through copy with named arguments, which keeps every field not named.
 * Equality is structural over all properties, including lists and maps, so two snapshots with
 * equal contents compare equal. Because items, groupedItems and languages are stored rather than
 * computed, copying in a new downloadableModules or availabilityFilter leaves them as they were.
 * activeOperations holds at most one operation per string key. extraRegistryPendingDeleteFileNames
 * is a nullable set, so null and an empty set are distinct values.
 */
data class ModuleManagementState(
    val installedModules: List<InstalledModule> = emptyList(),
    val downloadableModules: List<DownloadableModule> = emptyList(),
    val downloadableLanguageCodes: List<String> = emptyList(),
    val downloadableModulesLoading: Boolean = false,
    val languageModulesGeneration: Int = 0,
    val languageModulesLoadedRequestKey: String? = null,
    val scheduledDeletions: List<ScheduledModuleDeletion> = emptyList(),
    val scheduledUpdates: List<ScheduledModuleUpdate> = emptyList(),
    val updateDeleteModulesLoaded: Boolean = false,
    val updateDeleteRegistryLoaded: Boolean = false,
    val displayedModuleRegistryVersion: Long? = null,
    val pendingModuleRegistry: ModuleRegistry? = null,
    val moduleRegistryStaleRefreshAvailable: Boolean = false,
    val forceNextModuleRegistryRefresh: Boolean = false,
    val moduleRegistrySessionId: Int = 0,
    val cachedModuleRegistryLoading: Boolean = false,
    val moduleRegistryReady: Boolean = false,
    val moduleRegistryRefreshing: Boolean = false,
    val moduleRegistryRefreshFraction: Float? = null,
    val moduleRegistryError: String? = null,
    val moduleRegistryExplicitRefreshInProgress: Boolean = false,
    val moduleRegistryExplicitRefreshError: String? = null,
    val moduleRegistryExplicitRefreshErrorDialogVisible: Boolean = false,
    val direction: ModuleManagementDirection? = null,
    val focusModuleKind: ModuleKind? = null,
    val selectedLanguage: String? = null,
    val downloadLanguageSelectionPending: Boolean = false,
    val availabilityFilter: ModuleManagementAvailabilityFilter = ModuleManagementAvailabilityFilter.ALL,
    val addedUpdatedOnly: Boolean = false,
    val availableOnly: Boolean = false,
    val fromExtraRegistriesOnly: Boolean = false,
    val itemQuery: String = "",
    val listRebuildPending: Boolean = false,
    val selectedItemKey: String? = null,
    val activeOperations: Map<String, ModuleManagementOperation> = emptyMap(),
    val languagesNeedingWordForms: Set<String> = emptySet(),
    val restartPending: Boolean = false,
    val pendingRestartOperations: Boolean = false,
    val restartAvailable: Boolean = false,
    val restartPromptVisible: Boolean = false,
    val restartPromptClosesWindow: Boolean = false,
    val restartPromptOffered: Boolean = false,
    val registryRefreshControl: ModuleManagementRegistryRefreshControl = ModuleManagementRegistryRefreshControl.HIDDEN,
    val items: List<ModuleManagementItem> = emptyList(),
    val groupedItems: Map<ModuleKind, List<ModuleManagementItem>> = emptyMap(),
    val languages: List<String> = emptyList(),
    val languageModulesPending: Boolean = false,
    val updateDeleteModulesPending: Boolean = false,
    val registryLoadingMode: ModuleManagementRegistryLoadingMode? = null,
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val bundleOperationConfirmation: BundleOperationConfirmation? = null,
    val bundleExtraFilesConfirmation: BundleExtraFilesConfirmation? = null,
    val bundleStillUsedConfirmation: BundleStillUsedConfirmation? = null,
    val dependencyInstallConfirmation: DependencyInstallConfirmation? = null,
    val selectedBundleContents: BundleContentsDetail? = null,
    val additionalModuleDeletionConfirmation: ModuleManagementItem? = null,
    val hiddenDownloadAccess: ModuleHiddenDownloadAccess = ModuleHiddenDownloadAccess.LOCKED,
    val hiddenModuleDownloadProhibition: HiddenModuleDownloadProhibition? = null,
    val clearAllUpdateHighlightsConfirmationVisible: Boolean = false,
    val extraRegistries: List<ExtraModuleRegistry> = emptyList(),
    val extraRegistriesLoading: Boolean = false,
    val extraRegistriesRefreshing: Boolean = false,
    val extraRegistriesError: String? = null,
    val extraRegistryAddDialogVisible: Boolean = false,
    val extraRegistryAddUrl: String = "",
    val extraRegistryAddChecking: Boolean = false,
    val extraRegistryAddPreview: ExtraModuleRegistry? = null,
    val extraRegistryAddError: String? = null,
    val extraRegistryDetails: ExtraModuleRegistry? = null,
    val extraRegistryPendingDeleteFileNames: Set<String>? = null,
    val extraRegistrySelectionMode: Boolean = false,
    val extraRegistrySelectedFileNames: Set<String> = emptySet(),
    val moduleShareAvailable: Boolean = false,
    val moduleShare: ModuleShareStatus? = null,
)
