/*
 * Builds the app's shared services from AppDependencies and connects them. The composite module
 * layer wraps the bible module repository and feeds the catalog repository. The versification
 * coordinator finds a module's versification id through both of them. The private helpers convert
 * references between a module's own numbering and current numbering, start warm-up and refresh
 * work on a background scope, save startup appearance and cloud choices to key-value storage, and
 * send notification and widget actions to view models.
 */
package ua.fenvovan.mp.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.WidgetDeepLink
import ua.fenvovan.mp.data.sync.ModuleReadApplyQuiesce
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.notification.ActableNotificationCenter
import ua.fenvovan.mp.feature.annotation.formatAnnotationTimestamp
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.StartupWindowBackgroundCache

class AppGraph(
    private val dependencies: AppDependencies,
) {
    /**
     * SupervisorJob means one failed launch does not cancel this scope or the other jobs running
     * in it. The warm-up and refresh helpers depend on that because they start their work and
     * never wait for it.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + defaultBackgroundDispatcher())

    /**
     * resolveReadAbbreviation maps a module id and a book number to the abbreviation that reads
     * come from. Every versification helper below calls it first, so lookups work per book and not
     * per module.
     */
    private val compositeBibleModules = CompositeBibleModules(dependencies.bibleModuleRepository)

    private val moduleCatalogRepository = ModuleCatalogRepository(
        catalogGateway = dependencies.catalogGateway,
        installedModuleStore = dependencies.installedModuleStore,
        storageAreaManager = dependencies.storageAreaManager,
        compositeBibleModules = compositeBibleModules,
    )
    /**
     * The versification id lookup sends the module and book through the composite layer before it
     * asks the catalog. So a composite module can report a different versification for each book.
     */
    private val versificationCoordinator = VersificationCoordinator(
        mappingRepository = dependencies.scriptureMappingRepository,
        resolveModuleVersificationId = { moduleId: String, bookNumber: Int ->
            moduleCatalogRepository.peekBibleModuleVersificationId(
                compositeBibleModules.resolveReadAbbreviation(moduleId, bookNumber),
            )
        },
    )

    /**
     * Converts a reference into the native numbering of the module that supplies that book. It
     * then puts the caller's abbreviation back in place of the source's.
     */
    private fun resolveBibleReferenceForModule(
        moduleAbbreviation: String,
        reference: BibleReference,
    ): BibleReferenceNative {
        val sourceAbbreviation =
            compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, reference.bookNumber)
        val brn = versificationCoordinator.toNativeForModule(
            reference = reference,
            moduleAbbreviation = sourceAbbreviation,
            forMovement = reference.verseNumber != null,
        )
        // An empty abbreviation becomes null, so "" yields a reference with no sourceAbbreviation.
        return brn.copy(
            sourceAbbreviation = moduleAbbreviation.ifEmpty { null },
        )
    }

    private fun toCurrentChapterVerse(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): BibleChapterVerse {
        val sourceAbbreviation = compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, bookNumber)
        val current = versificationCoordinator.toCurrentForModule(
            BibleReferenceNative(bookNumber, chapterNumber, verseNumber, sourceAbbreviation = sourceAbbreviation),
        )
        // The chapter always comes from the coordinator. The verse falls back to the input verse
        // when the coordinator returns none, so verse 5 stays 5 if no mapped verse comes back.
        return BibleChapterVerse(current.chapterNumber, current.verseNumber ?: verseNumber)
    }

    private fun warmUpModuleVersification(moduleAbbreviation: String, bookNumber: Int) {
        backgroundScope.launch {
            versificationCoordinator.warmUp(
                compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, bookNumber),
            )
        }
    }

    private fun refreshModuleVersification(abbreviation: String) {
        // Fire-and-forget: the caller returns before the catalog's versification id has been
        // refreshed.
        backgroundScope.launch {
            moduleCatalogRepository.refreshBibleModuleVersificationId(abbreviation)
        }
    }

    /**
     * While this is null, armModuleReadQuiesce does nothing because of the safe call.
     */
    private var moduleReadApplyQuiesce: ModuleReadApplyQuiesce? = null
    private fun armModuleReadQuiesce(path: String) {
        moduleReadApplyQuiesce?.arm(path)
    }

    private fun performNotificationAction(
        center: ActableNotificationCenter,
        notificationId: String,
        actionId: String,
    ) {
        // The generic primary action opens the screen that belongs to the notification.
        val resolvedActionId = if (actionId == "open_primary") {
            // "open_primary" on "memorize.reminder" becomes "open_memorize". Any other
            // notification becomes "open_cloud_sync".
            when (notificationId) {
                "memorize.reminder" -> "open_memorize"
                else -> "open_cloud_sync"
            }
        } else {
            actionId
        }
        center.performAction(notificationId, resolvedActionId)
    }

    private fun exitAppAfterCacheChange(clearCache: Boolean) {
        exitApp(clearCache)
    }

    private fun formatBibleWindowTimestamp(iso: String?): String =
        formatAnnotationTimestamp(dependencies.dateTimeFormatter, iso)

    /**
     * Keyed by window id. A window id that is not in the map makes closeBibleWindowBalloons do
     * nothing.
     */
    private val bibleWindowViewModelInstances = mutableMapOf<String, BibleWindowViewModel>()

    private fun closeBibleWindowBalloons(windowId: String) {
        bibleWindowViewModelInstances[windowId]?.closeBalloonsForNavigation()
    }

    private fun persistStartupWindowBackground(argb: Int) {
        // The colour is saved as the decimal form of a signed Int, so 0xFF000000 is written as
        // "-16777216".
        dependencies.keyValueStorage.putString(
            "startup.window_background_argb",
            argb.toString(),
        )
    }

    private fun persistStartupAppearanceStyle(styleName: String) {
        dependencies.keyValueStorage.putString(
            "startup.appearance_style_name",
            styleName,
        )
    }

    private fun persistStartupUiLanguage(language: String?) {
        StartupWindowBackgroundCache.writeUiLanguage(dependencies.keyValueStorage, language)
    }

    private fun handleWidgetDeepLink(viewModel: WorkspaceViewModel, payload: WidgetDeepLink.Payload) {
        viewModel.profiles.onWidgetDeepLink(payload)
    }

    private fun persistCloudProviderSelection(providerId: String?) {
        // A null or blank id is not written, so the previously stored provider stays. The view
        // model is still told about the raw value, null included.
        if (!providerId.isNullOrBlank()) {
            dependencies.keyValueStorage.putString(
                "cloud.sync.selected_provider",
                providerId,
            )
        }
        workspaceViewModel.cloudSync.onCloudSyncProviderPreferenceChanged(providerId)
    }

}
