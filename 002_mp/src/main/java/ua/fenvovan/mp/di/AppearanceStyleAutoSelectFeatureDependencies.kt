/*
 * Bundles what the automatic appearance-style selection feature receives: an optional language
 * name provider, a dispatcher provider and a view-model factory.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.feature.style.AppearanceStyleAutoSelectViewModel

/**
 * languageDisplayNameProvider is nullable, so consumers must handle its absence.
 */
data class AppearanceStyleAutoSelectFeatureDependencies(
    val languageDisplayNameProvider: LanguageDisplayNameProvider?,
    val dispatcherProvider: DispatcherProvider,
    val viewModel: () -> AppearanceStyleAutoSelectViewModel,
)
