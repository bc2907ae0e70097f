/*
 * Combines the module selection and module management dependency groups with a catalog repository
 * and a factory for the Bible module selection view model.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionViewModel

/**
 * Holds the nested dependency objects as they are rather than flattening them, so equals and
 * hashCode go through those nested objects.
 */
data class BibleModuleSelectionDependencies(
    val moduleSelection: ModuleSelectionFeatureDependencies,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val moduleManagement: ModuleManagementDependencies,
    val viewModel: () -> BibleModuleSelectionViewModel,
)
