package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.commentary.search.CommentarySearchViewModel

/**
 * Dependencies for the commentary search feature.
 *
 * Provides a factory for the [CommentarySearchViewModel], the nested comparison-set and
 * language-picker dependencies, and the [clipboard]/[textShare] ports, which do nothing by default.
 */
public data class CommentarySearchFeatureDependencies(
    val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val systemLocaleProvider: SystemLocaleProvider,
    val viewModel: () -> CommentarySearchViewModel,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
)
