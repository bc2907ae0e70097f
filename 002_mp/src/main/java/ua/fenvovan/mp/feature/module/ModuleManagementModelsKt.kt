/*
 * Turns registry and installed-module data into the rows, filters, grouping, resource lookups and
 * status labels that the module management screen uses. buildModuleManagementModulesItems merges
 * registry rows with installed-only rows and flags each row for restart-time deletion or update by
 * matching its installedModuleKey against key sets; the ScheduledModuleDeletion and
 * ScheduledModuleUpdate extensions build such keys with moduleRestartKey. The filter predicates
 * and groupedModuleManagementItems shape the merged list, and statusText picks one label per row,
 * handing off to operationStatusText while an operation has no error and has not reached
 * INSTALLED. The page helpers decide whether the registry refresh control shows, and clear a stale
 * refresh offer when the user leaves the modules page. applyPendingModuleInstall runs the pending
 * operations, then decides whether a download counts as installed.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.flow.toList
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetailBuilder
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.download.ScheduledModuleDeletion
import ua.fenvovan.mp.domain.module.download.ScheduledModuleUpdate
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_bible_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_bundle_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_commentary_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_composite_bible
import ua.fenvovan.mp.shared.generated.resources.module_management_composite_bible_explanation
import ua.fenvovan.mp.shared.generated.resources.module_management_cross_reference_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_deleting_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_devotion_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_management_dictionary_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_downloading_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registries
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_registries_explanation
import ua.fenvovan.mp.shared.generated.resources.module_management_installing_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_modules_explanation
import ua.fenvovan.mp.shared.generated.resources.module_management_preparing_download_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_reading_plan_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_staging_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_subheadings_modules_group
import ua.fenvovan.mp.shared.generated.resources.module_management_unzipping_progress
import ua.fenvovan.mp.shared.generated.resources.module_management_updating_on_restart_status

/**
 * Registry rows come first, in downloadItems order, then installed rows that have no registry row.
 * Rows in both lists are dropped when isOmittedAsInstalledBibleSidecar returns true for the set of
 * installed Bible abbreviations. Every kept row is copied with its scheduled flags set from key
 * membership, so flags already on an input row are replaced.
 */
internal fun buildModuleManagementModulesItems(
    downloadItems: List<ModuleManagementItem>,
    installedItems: List<ModuleManagementItem>,
    scheduledDeletionKeys: Set<String> = emptySet(),
    scheduledUpdateKeys: Set<String> = emptySet()
): List<ModuleManagementItem> {
    // Abbreviations are trimmed and lowercased, so " ABC " and "abc" count as the same Bible, and
    // blank abbreviations are dropped. The set is built once and passed to every sidecar check in
    // both lists.
    val localBibleAbbreviations = installedItems
        .asSequence()
        .filter { item -> item.kind == ModuleKind.BIBLE }
        .map { item -> item.abbreviation.trim().lowercase() }
        .filter { abbreviation -> abbreviation.isNotEmpty() }
        .toSet()
    // Despite its name, this map is built from the registry rows and only serves as a
    // key-membership lookup. associateBy keeps the last row for a duplicate key, but that has no
    // effect on membership.
    val installedItemsByKey = downloadItems.associateBy { item -> item.installedModuleKey }
    val registryItems = downloadItems
        .filterNot { item -> item.isOmittedAsInstalledBibleSidecar(localBibleAbbreviations) }
        .map { item ->
            item.copy(
                scheduledForDeletion = item.installedModuleKey in scheduledDeletionKeys,
                scheduledForUpdate = item.installedModuleKey in scheduledUpdateKeys
            )
        }
    // An installed module that also has a registry row is kept out here, so it shows only once,
    // through its registry row.
    val orphanInstalledItems = installedItems
        .filter { item -> item.installedModuleKey !in installedItemsByKey }
        .filterNot { item -> item.isOmittedAsInstalledBibleSidecar(localBibleAbbreviations) }
        .map { item ->
            item.copy(
                scheduledForDeletion = item.installedModuleKey in scheduledDeletionKeys,
                scheduledForUpdate = item.installedModuleKey in scheduledUpdateKeys
            )
        }

    return registryItems + orphanInstalledItems
}

internal val ModuleManagementDirection.titleResource: StringResource
    get() = when (this) {
        ModuleManagementDirection.MODULES -> Res.string.module_management_dialog_title
        ModuleManagementDirection.COMPOSITE_BIBLE -> Res.string.module_management_composite_bible
        ModuleManagementDirection.EXTRA_REGISTRIES -> Res.string.module_management_extra_registries
    }

internal val ModuleManagementDirection.explanationResource: StringResource
    get() = when (this) {
        ModuleManagementDirection.MODULES -> Res.string.module_management_modules_explanation
        ModuleManagementDirection.COMPOSITE_BIBLE -> Res.string.module_management_composite_bible_explanation
        ModuleManagementDirection.EXTRA_REGISTRIES -> Res.string.module_management_extra_registries_explanation
    }

/**
 * DOWNLOAD and UPDATE share the downloading text, so the label alone does not tell an update from
 * a first download.
 */
internal val ModuleManagementOperationKind.progressResource: StringResource
    get() = when (this) {
        ModuleManagementOperationKind.DOWNLOAD -> Res.string.module_management_downloading_progress
        ModuleManagementOperationKind.UPDATE -> Res.string.module_management_downloading_progress
        ModuleManagementOperationKind.DELETE -> Res.string.module_management_deleting_progress
    }

/**
 * INSTALLED maps to the installing text rather than a separate finished label, and
 * READY_FOR_RESTART maps to the updating-on-restart status.
 */
internal val ModuleDownloadStage.progressResource: StringResource
    get() = when (this) {
        ModuleDownloadStage.RESOLVING -> Res.string.module_management_preparing_download_progress
        ModuleDownloadStage.DOWNLOADING -> Res.string.module_management_downloading_progress
        ModuleDownloadStage.UNZIPPING -> Res.string.module_management_unzipping_progress
        ModuleDownloadStage.INSTALLING -> Res.string.module_management_installing_progress
        ModuleDownloadStage.STAGING -> Res.string.module_management_staging_progress
        ModuleDownloadStage.READY_FOR_RESTART -> Res.string.module_management_updating_on_restart_status
        ModuleDownloadStage.DELETING -> Res.string.module_management_deleting_progress
        ModuleDownloadStage.INSTALLED -> Res.string.module_management_installing_progress
    }

internal val ModuleKind.titleResource: StringResource
    get() = when (this) {
        ModuleKind.BIBLE -> Res.string.module_management_bible_modules_group
        ModuleKind.DICTIONARY -> Res.string.module_management_dictionary_modules_group
        ModuleKind.SUBHEADINGS -> Res.string.module_management_subheadings_modules_group
        ModuleKind.CROSS_REFERENCES -> Res.string.module_management_cross_reference_modules_group
        ModuleKind.COMMENTARY -> Res.string.module_management_commentary_modules_group
        ModuleKind.READING_PLAN -> Res.string.module_management_reading_plan_modules_group
        ModuleKind.BUNDLE -> Res.string.module_management_bundle_modules_group
        ModuleKind.DEVOTION -> Res.string.module_management_devotion_modules_group
    }

/**
 * Uses the same key format as moduleRestartKey, which lets a scheduled deletion be matched against
 * the deletion key sets that buildModuleManagementModulesItems compares rows with.
 */
internal val ScheduledModuleDeletion.installedModuleKey: String
    get() = moduleRestartKey(
        kind = kind,
        abbreviation = abbreviation
    )

/**
 * Uses the same key format for scheduled updates, so these keys can be matched against the update
 * key sets.
 */
internal val ScheduledModuleUpdate.installedModuleKey: String
    get() = moduleRestartKey(
        kind = kind,
        abbreviation = abbreviation
    )

/**
 * A null direction means nothing has been chosen yet, so the direction chooser page is shown.
 */
internal fun ModuleManagementDirection?.toModuleManagementPage(): ModuleManagementPage {
    return when (this) {
        null -> ModuleManagementPage.DIRECTION_CHOOSER
        ModuleManagementDirection.MODULES -> ModuleManagementPage.MODULES
        ModuleManagementDirection.COMPOSITE_BIBLE -> ModuleManagementPage.COMPOSITE_BIBLE
        ModuleManagementDirection.EXTRA_REGISTRIES -> ModuleManagementPage.EXTRA_REGISTRIES
    }
}

/**
 * Registry refresh UI lives only on [ModuleManagementPage.MODULES]; on every other page it is hidden.
 */
internal fun ModuleManagementPage.registryRefreshControl(
    explicitRefreshInProgress: Boolean,
    explicitRefreshError: String?,
    pendingModuleRegistry: ModuleRegistry?
): ModuleManagementRegistryRefreshControl {
    if (this != ModuleManagementPage.MODULES) {
        return ModuleManagementRegistryRefreshControl.HIDDEN
    }
    // The checks have a set priority: a running refresh beats an error, and an error beats a
    // pending registry. For example, error "x" together with a non-null pending registry gives
    // FAILED. A blank error string counts as no error.
    return when {
        explicitRefreshInProgress -> ModuleManagementRegistryRefreshControl.PROGRESSING
        !explicitRefreshError.isNullOrBlank() -> ModuleManagementRegistryRefreshControl.FAILED
        pendingModuleRegistry != null -> ModuleManagementRegistryRefreshControl.READY
        else -> ModuleManagementRegistryRefreshControl.HIDDEN
    }
}

/**
 * Only MODULES counts as part of the modules flow. The when has no else branch, so adding a page
 * forces a choice here.
 */
internal fun ModuleManagementPage.isWithinModulesFlow(): Boolean =
    when (this) {
        ModuleManagementPage.MODULES -> true
        ModuleManagementPage.DIRECTION_CHOOSER,
        ModuleManagementPage.COMPOSITE_BIBLE,
        ModuleManagementPage.EXTRA_REGISTRIES -> false
    }

/**
 * Clears the pending registry refresh offer when the user leaves the modules list for a page
 * where [registryRefreshControl] is hidden.
 */
internal fun syncRegistryRefreshOfferForPageTransition(
    fromPage: ModuleManagementPage,
    toPage: ModuleManagementPage,
    clearStaleRefreshOffer: () -> Unit
) {
    // Fires only on a move from MODULES to another page. MODULES to MODULES, or chooser to
    // COMPOSITE_BIBLE, leaves the offer in place.
    if (fromPage.isWithinModulesFlow() && !toPage.isWithinModulesFlow()) {
        clearStaleRefreshOffer()
    }
}

/**
 * A null selection accepts every item. Items with a blank language pass any selection, and codes
 * compare case-insensitively, so "EN" matches "en".
 */
internal fun ModuleManagementItem.matchesLanguageFilter(selectedLanguage: String?): Boolean {
    if (selectedLanguage == null) {
        return true
    }
    if (language.isBlank()) {
        return true
    }
    return language.equals(selectedLanguage, ignoreCase = true)
}

internal fun ModuleManagementItem.matchesAvailabilityFilter(
    filter: ModuleManagementAvailabilityFilter
): Boolean {
    // NOT_DOWNLOADED_ONLY and LOCALLY_AVAILABLE_ONLY split the items by locallyPresent alone.
    return when (filter) {
        ModuleManagementAvailabilityFilter.ALL -> true
        ModuleManagementAvailabilityFilter.NOT_DOWNLOADED_ONLY -> !locallyPresent
        ModuleManagementAvailabilityFilter.LOCALLY_AVAILABLE_ONLY -> locallyPresent
    }
}

/**
 * In each of these flag filters a false flag passes every item. A true flag requires the matching
 * property: updateAvailable here, not hidden for availableOnly, and isExtra for the
 * extra-registries filter.
 */
internal fun ModuleManagementItem.matchesAddedUpdatedOnlyFilter(addedUpdatedOnly: Boolean): Boolean =
    !addedUpdatedOnly || updateAvailable

internal fun ModuleManagementItem.matchesAvailableOnlyFilter(availableOnly: Boolean): Boolean =
    !availableOnly || !hidden

internal fun ModuleManagementItem.matchesFromExtraRegistriesOnlyFilter(fromExtraRegistriesOnly: Boolean): Boolean =
    !fromExtraRegistriesOnly || isExtra

/**
 * With more than one module type group, every group starts collapsed except [focusModuleKind]
 * when it is one of [availableKinds]. A single group is never collapsed.
 */
internal fun initialCollapsedModuleKinds(
    availableKinds: Set<ModuleKind>,
    focusModuleKind: ModuleKind? = null
): Set<ModuleKind> =
    when {
        // A single kind, or none, gives no collapsed groups. For {BIBLE, DICTIONARY, COMMENTARY}
        // with focus DICTIONARY the result is {BIBLE, COMMENTARY}. A focus kind that is not among
        // the kinds collapses all three.
        availableKinds.size <= 1 -> emptySet()
        focusModuleKind != null && focusModuleKind in availableKinds -> availableKinds - focusModuleKind
        else -> availableKinds
    }

internal fun groupedModuleManagementItems(
    items: List<ModuleManagementItem>
): Map<ModuleKind, List<ModuleManagementItem>> {
    // Items are grouped by kind and sorted case-insensitively by abbreviation inside each group.
    // The groups are then ordered by moduleManagementGroupOrder, and toMap keeps that order in the
    // returned map's iteration.
    return items
        .groupBy { item -> item.kind }
        .mapValues { (_, kindItems) ->
            kindItems.sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { item -> item.abbreviation }
            )
        }
        .toList()
        .sortedWith(compareBy { (kind, _) -> kind.moduleManagementGroupOrder })
        .toMap()
}

/**
 * BUNDLE has 0, so bundles lead the list, and DEVOTION has 7, so devotions come last.
 */
internal val ModuleKind.moduleManagementGroupOrder: Int
    get() = when (this) {
        ModuleKind.CROSS_REFERENCES -> 1
        ModuleKind.READING_PLAN -> 2
        ModuleKind.SUBHEADINGS -> 3
        ModuleKind.BIBLE -> 4
        ModuleKind.DICTIONARY -> 5
        ModuleKind.COMMENTARY -> 6
        ModuleKind.BUNDLE -> 0
        ModuleKind.DEVOTION -> 7
    }

/** An operation is "working" until it errors or reaches INSTALLED. */
internal fun ModuleManagementOperation.isInProgress(): Boolean {
    if (errorMessage != null) return false
    // A null progress counts as working, which covers an operation that has started but not yet
    // reported a stage.
    return when (progress?.stage) {
        ModuleDownloadStage.INSTALLED -> false
        else -> true
    }
}

/** The progress panel shows while work is running and also after it failed. */
internal fun ModuleManagementOperation.showsProgressPanel(): Boolean =
    (errorMessage != null) || isInProgress()

/**
 * Collects the strings a search query is matched against. Both raw language codes and their
 * display names are included, so either form finds the item. A blank language is searched as
 * allModuleLanguagesText, and a blank article language adds an empty entry.
 */
@Suppress("LongParameterList")
internal fun ModuleManagementItem.searchFields(
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    allModuleLanguagesText: String,
    noDescriptionText: String,
    statusText: String,
    moduleDescriptionForBundle: (bundleAbbreviation: String, kind: ModuleKind) -> String = { _, _ -> "" }
): List<String> {
    val localizedLanguage = language
        .takeIf { candidate -> candidate.isNotBlank() }
        ?.let { candidate ->
            localizedLanguageName(
                languageCode = candidate,
                displayLanguageCode = displayLanguageCode,
                provider = languageDisplayNameProvider
            )
        }
        ?: allModuleLanguagesText
    val localizedArticleLanguage = articleLanguage
        .takeIf { candidate -> candidate.isNotBlank() }
        ?.let { candidate ->
            localizedLanguageName(
                languageCode = candidate,
                displayLanguageCode = displayLanguageCode,
                provider = languageDisplayNameProvider
            )
        }
        .orEmpty()
    // A blank description is searched as noDescriptionText, which keeps the search fields
    // consistent with the placeholder text.
    val localizedDescription = description.ifBlank { noDescriptionText }
    return listOf(
        abbreviation,
        language,
        localizedLanguage,
        articleLanguage,
        localizedArticleLanguage,
        localizedDescription,
        updateDate,
        sizeText,
        statusText
    ) + fullDescriptionSearchFields(moduleDescriptionForBundle)
}

/**
 * Full description texts for search: the module info as readable plain text, or for bundles
 * the searchable texts built by [BundleContentsDetailBuilder].
 */
internal fun ModuleManagementItem.fullDescriptionSearchFields(
    moduleDescriptionForBundle: (bundleAbbreviation: String, kind: ModuleKind) -> String = { _, _ -> "" }
): List<String> {
    // Items with no downloadableModule add no full-description fields.
    val remote = downloadableModule ?: return emptyList()
    if (kind == ModuleKind.BUNDLE) {
        // The presence map is empty, so the bundle texts come from the listing paths and info HTML
        // alone, regardless of which parts are installed.
        val bundle = BundleContentsDetailBuilder.build(
            abbreviation = abbreviation,
            infoHtml = remote.infoHtml,
            listingPaths = remote.expectedPaths,
            presenceByListingPath = emptyMap(),
            moduleDescription = moduleDescriptionForBundle
        )
        return bundle.searchableTexts()
    }
    // When the HTML converts to blank text, no entry is added, rather than an empty string.
    val plain = remote.infoHtml.htmlToReadablePlainText()
    return if (plain.isBlank()) emptyList() else listOf(plain)
}

@Suppress("LongParameterList", "CyclomaticComplexMethod")
internal fun ModuleManagementItem.statusText(
    operation: ModuleManagementOperation? = null,
    installedText: String,
    additionalText: String,
    updateAvailableText: String,
    availableText: String,
    unavailableText: String,
    failedText: String,
    deletingOnRestartText: String,
    updatingOnRestartText: String,
    preparingText: String,
    downloadingText: String,
    unzippingText: String,
    installingText: String,
    stagingText: String,
    deletingText: String,
    recommendedText: String = availableText,
    extraStatusSuffix: String = ""
): String {
    // The label follows a fixed precedence: scheduled deletion, then scheduled update, then the
    // active operation, then the local or remote state. operationStatusText returns null at
    // INSTALLED, and that null falls through to the state branch. For example, an item with
    // locallyPresent and updateAvailable both true and no operation gets updateAvailableText.
    val base = when {
        scheduledForDeletion -> deletingOnRestartText
        scheduledForUpdate -> updatingOnRestartText
        else -> operation?.let { activeOperation ->
            operationStatusText(
                operation = activeOperation,
                failedText = failedText,
                preparingText = preparingText,
                downloadingText = downloadingText,
                unzippingText = unzippingText,
                installingText = installingText,
                stagingText = stagingText,
                deletingText = deletingText,
                updatingOnRestartText = updatingOnRestartText,
                deletingOnRestartText = deletingOnRestartText
            )
        } ?: when {
            locallyPresent && updateAvailable -> updateAvailableText
            locallyPresent && isAdditional -> additionalText
            locallyPresent -> installedText
            // When word forms are recommended, the label is recommendedText, which defaults to
            // availableText unless the caller passes another text.
            downloadable && wordFormsRecommended -> recommendedText
            downloadable -> availableText
            else -> unavailableText
        }
    }
    // The suffix is added only to extra items when it is non-empty, and it is appended to any base
    // label, including the restart labels.
    return if (isExtra && extraStatusSuffix.isNotEmpty()) base + extraStatusSuffix else base
}

@Suppress("LongParameterList")
internal fun operationStatusText(
    operation: ModuleManagementOperation,
    failedText: String,
    preparingText: String,
    downloadingText: String,
    unzippingText: String,
    installingText: String,
    stagingText: String,
    deletingText: String,
    updatingOnRestartText: String,
    deletingOnRestartText: String
): String? {
    // An error takes priority over any stage, so a failed operation always reads as failed.
    if (operation.errorMessage != null) {
        return failedText
    }

    return when (operation.progress?.stage) {
        ModuleDownloadStage.RESOLVING ->
            preparingText
        ModuleDownloadStage.DOWNLOADING ->
            downloadingText
        ModuleDownloadStage.UNZIPPING ->
            unzippingText
        ModuleDownloadStage.INSTALLING ->
            installingText
        ModuleDownloadStage.STAGING ->
            stagingText
        // At READY_FOR_RESTART the wording depends on the operation kind: downloads and updates
        // read as updating on restart, and deletions as deleting on restart.
        ModuleDownloadStage.READY_FOR_RESTART ->
            when (operation.kind) {
                ModuleManagementOperationKind.DOWNLOAD,
                ModuleManagementOperationKind.UPDATE -> updatingOnRestartText
                ModuleManagementOperationKind.DELETE -> deletingOnRestartText
            }
        ModuleDownloadStage.DELETING ->
            deletingText
        // Null tells statusText to fall back to the item's own state label.
        ModuleDownloadStage.INSTALLED ->
            null
        // No progress yet: downloads and updates show the preparing text, and deletions show the
        // deleting text.
        null -> when (operation.kind) {
            ModuleManagementOperationKind.DOWNLOAD,
            ModuleManagementOperationKind.UPDATE -> preparingText
            ModuleManagementOperationKind.DELETE -> deletingText
        }
    }
}

/**
 * Only the abbreviation is lowercased, and it is not trimmed: kind BIBLE with "ABC" gives
 * "BIBLE:abc".
 */
internal fun moduleRestartKey(kind: ModuleKind, abbreviation: String): String =
    listOf(kind.name, abbreviation.lowercase()).joinToString(":")

internal suspend fun ModuleManagementDependencies.applyPendingModuleInstall(
    module: DownloadableModule,
    progress: ModuleDownloadProgress
): ModuleDownloadProgress {
    // toList collects the whole flow, so this suspends until every pending operation has been
    // applied. The results are discarded, and the scheduled-update check below must come after
    // this step.
    modulePendingOperationApplier.applyPendingOperations().toList()
    // The module still counts as scheduled when an update with the same kind and a
    // case-insensitively equal abbreviation remains. In that case the progress comes back
    // unchanged. Otherwise the stage becomes INSTALLED, which isInProgress treats as finished.
    val stillScheduledForUpdate = modulePendingOperationApplier
        .listScheduledModuleUpdates()
        .any { scheduledUpdate ->
            scheduledUpdate.kind == module.kind &&
                scheduledUpdate.abbreviation.equals(module.abbreviation, ignoreCase = true)
        }
    return if (stillScheduledForUpdate) {
        progress
    } else {
        progress.copy(stage = ModuleDownloadStage.INSTALLED)
    }
}

/**
 * A null cache result, such as no cached registry, returns the fallback registry instead.
 */
internal suspend fun loadModuleRegistryFromCache(
    dependencies: ModuleManagementDependencies,
    fallback: ModuleRegistry
): ModuleRegistry = dependencies.moduleRegistryRepository.loadCachedModuleRegistry() ?: fallback
