/*
 * Groups the inputs of the module-set comparison feature, with a lambda that supplies its view
 * model when invoked.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonViewModel

/**
 * The locale provider may be omitted and then defaults to DefaultSystemLocaleProvider.
 */
data class BibleModuleSetForComparisonFeatureDependencies(
    val moduleCatalogRepository: ModuleCatalogRepository,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val viewModel: () -> BibleModuleSetForComparisonViewModel,
)
