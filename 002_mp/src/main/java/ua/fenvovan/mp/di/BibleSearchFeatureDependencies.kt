/*
 * Groups the collaborators that the Bible search feature needs into one immutable value, so a
 * wiring layer can build it once and pass it in. It nests the dependency bundles of three other
 * features: language-based module selection, module sets for comparison and verse sharing. It
 * supplies the view model through a factory function rather than a ready instance.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.data.bible.search.BibleSearchDependencies
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProviderFactory
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.bible.search.BibleSearchViewModel

/**
 * Only clipboard and text sharing have defaults, falling back to NoOpClipboard and NoOpTextShare.
 * Being a data class, equals and copy cover all thirteen properties, and the viewModel lambda
 * compares by reference.
 */
data class BibleSearchFeatureDependencies(
    val dispatcherProvider: DispatcherProvider,
    val search: BibleSearchDependencies,
    val moduleDataSource: BibleModuleRepository,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val systemLocaleProvider: SystemLocaleProvider,
    val strongNumberReplacementProviderFactory: StrongNumberReplacementProviderFactory,
    val strongReplacementLexiconSelector: StrongReplacementLexiconSelector,
    val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies,
    val versesSharing: VersesSharingFeatureDependencies,
    val viewModel: () -> BibleSearchViewModel,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
)
