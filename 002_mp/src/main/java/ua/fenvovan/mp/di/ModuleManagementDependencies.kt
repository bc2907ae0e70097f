package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.module.UnavailableBibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCompanionResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFileUsageProvider
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFilesQuery
import ua.fenvovan.mp.domain.module.bundle.EmptyBundleExtraFilesQuery
import ua.fenvovan.mp.domain.module.bundle.UnusedBundleExtraFileUsageProvider
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModulesUpdateAcknowledgeDatesStore
import ua.fenvovan.mp.domain.module.registry.NoOpModulesUpdateAcknowledgeDatesStore
import ua.fenvovan.mp.domain.module.registry.extra.EmptyExtraModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryRepository
import ua.fenvovan.mp.domain.module.share.ModuleShareArchiveCreator
import ua.fenvovan.mp.feature.module.ModuleManagementViewModel

/**
 * Bundle of dependencies the module-management flow needs to build its
 * `ModuleManagementViewModel`.
 *
 * [AppRestarter] is required and never null.
 *
 * [SystemLocaleProvider] defaults to [DefaultSystemLocaleProvider].
 */
data class ModuleManagementDependencies(
    val moduleCatalogRepository: ModuleCatalogRepository,
    val moduleRegistryRepository: ModuleRegistryRepository,
    val moduleInstaller: ModuleInstaller,
    val moduleUninstaller: ModuleUninstaller,
    val modulePendingOperationApplier: ModulePendingOperationApplier,
    val wordFormsCompanionResolver: WordFormsCompanionResolver,
    val appRestarter: AppRestarter,
    val languageDisplayNameProvider: LanguageDisplayNameProvider?,
    val viewModel: () -> ModuleManagementViewModel,
    val dispatcherProvider: DispatcherProvider,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val bundleExtraFilesQuery: BundleExtraFilesQuery = EmptyBundleExtraFilesQuery,
    val bundleExtraFileUsageProvider: BundleExtraFileUsageProvider =
        UnusedBundleExtraFileUsageProvider,
    val onModulesWindowClosed: () -> Unit = {},
    /**
     * Notified with `true` when module operations start running and `false`
     * when they stop.
     */
    val onModuleOperationsRunningChanged: (Boolean) -> Unit = {},
    /**
     * Bible repository used by the module-management flow. Defaults to
     * [UnavailableBibleModuleRepository].
     */
    val bibleModuleRepository: BibleModuleRepository = UnavailableBibleModuleRepository,
    /**
     * Optional book-abbreviation lookup. Defaults to `null`.
     */
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    /**
     * Optional cache of installed-module metadata. Defaults to `null`.
     */
    val installedModulesMetadataCache: InstalledModulesMetadataCache? = null,
    /**
     * Store of the dates on which module updates were acknowledged. Defaults to
     * [NoOpModulesUpdateAcknowledgeDatesStore].
     */
    val modulesUpdateAcknowledgeDatesStore: ModulesUpdateAcknowledgeDatesStore =
        NoOpModulesUpdateAcknowledgeDatesStore,
    /**
     * Registry of extra (non-bundled) modules. Defaults to
     * [EmptyExtraModuleRegistryRepository].
     */
    val extraModuleRegistryRepository: ExtraModuleRegistryRepository =
        EmptyExtraModuleRegistryRepository,
    /**
     * Clipboard used by the modules window. Defaults to [NoOpClipboard].
     */
    val clipboard: Clipboard = NoOpClipboard,
    /**
     * Keep-alive held for background work such as module downloads.
     * Defaults to [StubBackgroundWorkKeepAlive].
     */
    val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
    /**
     * Creates the archive for the "share module" action. Defaults to `null`.
     */
    val moduleShareArchiveCreator: ModuleShareArchiveCreator? = null,
    /**
     * Text sharing used by the modules window; defaults to [NoOpTextShare].
     */
    val textShare: TextShare = NoOpTextShare,
)
