/*
 * Groups what the subheadings feature needs into one value: repositories, the versification
 * coordinator, dispatchers, a locale provider and the language-based module selection
 * dependencies. It also holds a view model factory and a loader that is assembled by default from
 * those same repositories.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.subheading.SubheadingsRepository
import ua.fenvovan.mp.feature.subheading.SubheadingsLoader
import ua.fenvovan.mp.feature.subheading.SubheadingsViewModel

/**
 * The loader default reads parameters declared above it, and Kotlin defaults may only refer to
 * earlier parameters, so it has to stay last. If a caller passes its own loader, that loader is
 * used and these repository fields no longer feed it. The nullable structure repository is handed
 * to the default loader unchanged.
 */
data class SubheadingsFeatureDependencies(
    val subheadingsRepository: SubheadingsRepository,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val moduleDataSource: BibleModuleRepository,
    val bibleModuleStructureRepository: BibleModuleStructureRepository? = null,
    val versificationCoordinator: VersificationCoordinator,
    val dispatcherProvider: DispatcherProvider,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val viewModel: () -> SubheadingsViewModel,
    val loader: SubheadingsLoader = SubheadingsLoader(
        subheadingsRepository = subheadingsRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        moduleDataSource = moduleDataSource,
        versificationCoordinator = versificationCoordinator,
        dispatcherProvider = dispatcherProvider,
        bibleModuleStructureRepository = bibleModuleStructureRepository,
    ),
)
