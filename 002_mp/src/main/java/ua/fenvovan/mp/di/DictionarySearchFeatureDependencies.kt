/*
 * Gathers the dictionary search feature's inputs into one value: two nested feature dependency
 * bundles, repositories, a locale source and a view model factory.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchViewModel

/**
 * Clipboard and text sharing default to no-op stubs when omitted; the view model comes from a
 * lambda, so it is produced only when called.
 */
data class DictionarySearchFeatureDependencies(
    val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val dictionaryRepository: DictionaryRepository,
    val systemLocaleProvider: SystemLocaleProvider,
    val viewModel: () -> DictionarySearchViewModel,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
)
