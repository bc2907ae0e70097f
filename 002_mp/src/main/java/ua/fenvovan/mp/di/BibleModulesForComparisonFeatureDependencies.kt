/*
 * Holds the same kinds of inputs for the modules comparison feature, here paired with a lambda
 * producing BibleModulesForComparisonViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.bible.comparison.BibleModulesForComparisonViewModel

/**
 * Omitting systemLocaleProvider uses DefaultSystemLocaleProvider; data class equality compares the
 * lambda by reference.
 */
data class BibleModulesForComparisonFeatureDependencies(
    val moduleCatalogRepository: ModuleCatalogRepository,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val viewModel: () -> BibleModulesForComparisonViewModel,
)
