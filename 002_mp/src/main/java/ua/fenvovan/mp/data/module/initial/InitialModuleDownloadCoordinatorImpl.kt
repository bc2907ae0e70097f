/*
 * Runs the first-launch module setup: it loads the module registry, normalizes the system language
 * and picks the default modules for that language. It then installs the defaults that are missing
 * or unreadable, plus any word-forms companion a dictionary needs, and checks that the primary
 * Bible module can be read. A single progress snapshot is rebuilt at each step and pushed to the
 * caller's callback, so stages are reported in order. The whole run is wrapped in the keep-alive
 * port under a fixed work id. Failures other than cancellation end in a result that carries an
 * error message instead of being thrown.
 */
package ua.fenvovan.mp.data.module.initial

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.toList
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.data.module.download.ModuleDownloadException
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCompanionResolver
import ua.fenvovan.mp.domain.module.DefaultModuleSelector
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadModuleProgress
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadProgress
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadResult
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadStage
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

@StabilityInferred(parameters = 1)
class InitialModuleDownloadCoordinatorImpl(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val bibleModuleRepository: BibleModuleRepository,
    private val moduleRegistryRepository: ModuleRegistryRepository,
    private val moduleInstaller: ModuleInstaller,
    private val modulePendingOperationApplier: ModulePendingOperationApplier,
    private val systemLocaleProvider: SystemLocaleProvider,
    private val wordFormsCompanionResolver: WordFormsCompanionResolver,
    private val logger: Logger? = null,
    private val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
    private val keepAliveNotificationMessage: suspend () -> String = { "" },
) : InitialModuleDownloadCoordinator {

    // True when the Bible repository already lists at least one module abbreviation.
    override suspend fun hasLocalBibleModules(): Boolean =
        bibleModuleRepository.listModuleAbbreviations().isNotEmpty()

    // The notification message is computed once, before the keep-alive block starts, and the
    // block's result is returned unchanged.
    override suspend fun downloadInitialModules(
        onProgress: (InitialModuleDownloadProgress) -> Unit,
    ): InitialModuleDownloadResult =
        keepAlive.withKeepAlive(
            workId = KEEP_ALIVE_WORK_ID,
            notificationMessage = keepAliveNotificationMessage(),
        ) { downloadModules(onProgress) }

    private suspend fun downloadModules(
        onProgress: (InitialModuleDownloadProgress) -> Unit,
    ): InitialModuleDownloadResult {
        // Holds the latest emitted snapshot, and each step derives the next one from it with copy.
        // Fields set earlier, such as the system language, therefore carry forward into later
        // emissions and into the failure result.
        var progress = InitialModuleDownloadProgress.initial()
        val completedDownloads = mutableListOf<InitialModuleDownloadModuleProgress>()

        // Updates the snapshot before notifying, so the snapshot always matches what the caller
        // last received.
        fun emit(next: InitialModuleDownloadProgress) {
            progress = next
            onProgress(next)
        }

        // Reports the module as current and not completed, then installs it. After that it appends
        // a completed copy and clears the current entry. If the install throws, the module is
        // never marked completed and the exception reaches the outer catch.
        suspend fun downloadWithProgress(module: DownloadableModule) {
            logger?.log("Initial module download: downloading ${module.abbreviation} (${module.kind})")
            val currentDownload = module.toDownloadProgress(completed = false)
            emit(progress.copy(moduleDownloads = completedDownloads, currentModuleDownload = currentDownload))
            downloadModule(module)
            logger?.log("Initial module download: completed ${module.abbreviation}")
            completedDownloads += currentDownload.copy(completed = true)
            emit(progress.copy(moduleDownloads = completedDownloads, currentModuleDownload = null))
        }

        // The initial snapshot goes out before any work, so the caller has a state even if loading
        // the registry fails.
        emit(progress)

        return try {
            logger?.log("Initial module download started")
            // A null registry is treated as a download failure and ends in the catch block below.
            val registry = moduleRegistryRepository.loadModuleRegistry()
                ?: throw ModuleDownloadException("The module registry could not be loaded.")
            emit(progress.withStageCompleted(InitialModuleDownloadStage.DOWNLOADING_REGISTRY))

            val systemLanguageCode = LanguageCodes.normalize(systemLocaleProvider.systemLanguageCode())
            logger?.log("Initial module download: system language=$systemLanguageCode")
            emit(
                progress.copy(systemLanguage = systemLanguageCode)
                    .withStageCompleted(InitialModuleDownloadStage.DETERMINING_SYSTEM_LANGUAGE),
            )

            val defaultModules = DefaultModuleSelector.findDefaultModulesForLanguage(
                moduleRegistry = registry,
                systemLanguageCode = systemLanguageCode,
            )
            logger?.log("Initial module download: default modules=${defaultModules.joinToString { it.abbreviation }}")
            emit(progress.withStageCompleted(InitialModuleDownloadStage.FINDING_DEFAULT_MODULES))
            // For example, with three defaults where one is present and readable, two remain. A
            // default that is hidden for fresh download or has no candidate URLs is skipped here
            // but can still be chosen as the primary Bible.
            val modulesToDownload = defaultModules.filter { moduleNeedsDownload(it) }
            logger?.log("Initial module download: modules to download=${modulesToDownload.size}")
            for (module in modulesToDownload) {
                downloadWithProgress(module)
                // A dictionary's word-forms provider is installed right after it, and the
                // needs-download filter is not applied to the provider.
                wordFormsProviderFor(module)?.let { downloadWithProgress(it) }
            }
            emit(progress.withStageCompleted(InitialModuleDownloadStage.DOWNLOADING_MODULES))

            // Takes the first Bible among the defaults and otherwise the selector's first default
            // Bible for the language. When neither exists the value stays null, and the
            // readability check below is skipped.
            val primaryBibleModuleAbbreviation =
                defaultModules.firstOrNull { it.kind == ModuleKind.BIBLE }?.abbreviation
                    ?: DefaultModuleSelector.firstDefaultBibleModule(registry, systemLanguageCode)?.abbreviation
            // An exception or a null from loadInfo becomes a ModuleDownloadException, so the run
            // fails if the chosen Bible cannot be read locally.
            primaryBibleModuleAbbreviation?.let { abbreviation ->
                val info = runCatching { bibleModuleRepository.loadInfo(abbreviation) }.getOrNull()
                    ?: throw ModuleDownloadException(
                        "Installed Bible module $abbreviation is not readable from local storage.",
                    )
            }
            emit(
                progress.copy(
                    selectedBibleModuleAbbreviation = primaryBibleModuleAbbreviation,
                ).withStageCompleted(InitialModuleDownloadStage.OPENING_BIBLE_MODULE),
            )
            logger?.log(
                "Initial module download completed: " +
                    "primaryBibleModule=$primaryBibleModuleAbbreviation",
            )
            InitialModuleDownloadResult(
                primaryBibleModuleAbbreviation = primaryBibleModuleAbbreviation,
                systemLanguage = systemLanguageCode,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the general catch, so coroutine cancellation
            // propagates instead of becoming an error result.
            throw error
        } catch (error: Throwable) {
            // Uses a fixed message when the error has none. The system language in the result is
            // whatever the snapshot held when the failure happened.
            val message = error.message ?: "Initial module download failed."
            logger?.log("Initial module download failed: $message")
            emit(progress.copy(errorMessage = message))
            InitialModuleDownloadResult(
                primaryBibleModuleAbbreviation = null,
                systemLanguage = progress.systemLanguage,
                errorMessage = message,
            )
        }
    }

    // A module qualifies only when it is visible for fresh download and has at least one candidate
    // URL. It must also be either absent locally or a Bible whose info cannot be loaded.
    private suspend fun moduleNeedsDownload(module: DownloadableModule): Boolean =
        module.visibleForFreshDownload &&
            module.candidateUrls.isNotEmpty() &&
            (
                !module.locallyPresent ||
                    (
                        // A Bible module that is present but cannot be read is downloaded again.
                        module.kind == ModuleKind.BIBLE &&
                            runCatching {
                                bibleModuleRepository.loadInfo(module.abbreviation)
                            }.getOrNull() == null
                    )
            )

    /** The word-forms provider this dictionary needs alongside it, or null for non-dictionaries / none. */
    private suspend fun wordFormsProviderFor(module: DownloadableModule): DownloadableModule? {
        if (module.kind != ModuleKind.DICTIONARY) return null
        // A resolver failure counts as having no provider, so the dictionary install still goes
        // ahead on its own.
        return runCatching { wordFormsCompanionResolver.providerFor(module.abbreviation) }.getOrNull()
    }

    private suspend fun downloadModule(module: DownloadableModule) {
        // Collects the installer flow to its end. At a READY_FOR_RESTART stage, pending operations
        // are applied, and toList drains their flow fully before collection continues.
        moduleInstaller.install(module).collect { progress ->
            if (progress.stage == ModuleDownloadStage.READY_FOR_RESTART) {
                modulePendingOperationApplier.applyPendingOperations().toList()
            }
        }
    }

    private fun DownloadableModule.toDownloadProgress(
        completed: Boolean,
    ): InitialModuleDownloadModuleProgress =
        InitialModuleDownloadModuleProgress(
            kind = kind,
            abbreviation = abbreviation,
            description = description,
            completed = completed,
        )

    private companion object {
        const val KEEP_ALIVE_WORK_ID = "initial_module_download"
    }

}
