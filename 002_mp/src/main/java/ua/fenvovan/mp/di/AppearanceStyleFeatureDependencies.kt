/*
 * Groups the style and font repositories, a dispatcher provider, a String supplier named now and a
 * view-model factory for the appearance-style feature.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.FontCatalogRepository
import ua.fenvovan.mp.feature.style.AppearanceStyleViewModel

/**
 * The data-class equals compares the two function fields by their own equals, so plain lambdas
 * make equality depend on function-object identity.
 */
data class AppearanceStyleFeatureDependencies(
    val appearanceStyleRepository: AppearanceStyleRepository,
    val fontCatalogRepository: FontCatalogRepository,
    val dispatcherProvider: DispatcherProvider,
    val now: () -> String,
    val viewModel: () -> AppearanceStyleViewModel,
)
