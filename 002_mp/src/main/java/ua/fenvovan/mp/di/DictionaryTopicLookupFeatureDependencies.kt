/*
 * Holds the dictionary topic lookup feature's inputs as one value, shaped like the search
 * feature's bundle but with a topic lookup view model factory.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.dictionary.topiclookup.DictionaryTopicLookupViewModel

/**
 * Omitting clipboard or textShare falls back to no-op stubs; data class copy can swap single
 * collaborators, and viewModel yields an instance only when invoked.
 */
data class DictionaryTopicLookupFeatureDependencies(
    val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val dictionaryRepository: DictionaryRepository,
    val systemLocaleProvider: SystemLocaleProvider,
    val viewModel: () -> DictionaryTopicLookupViewModel,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
)
