/*
 * Gathers the repositories, HTML composer, dictionary loader, platform ports, dispatcher provider
 * and view model factory for the Strong number usage feature into one value that can be passed
 * around as a single argument.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageViewModel
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowLoader

/**
 * Only textShare, htmlBaseUrl and logger have defaults, falling back to NoOpTextShare and null, so
 * every other field must be supplied. Because viewModel is a function, building this bundle
 * creates no view model until that function is called.
 */
data class StrongNumberUsageFeatureDependencies(
    val repository: StrongNumberUsageRepository,
    val moduleDataSource: BibleModuleRepository,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val dictionaryWindowLoader: DictionaryWindowLoader,
    val htmlComposer: ModuleHtmlDocumentComposer,
    val dictionaryRepository: DictionaryRepository,
    val clipboard: Clipboard,
    val textShare: TextShare = NoOpTextShare,
    val versesSharing: VersesSharingFeatureDependencies,
    val htmlBaseUrl: String? = null,
    val dispatcherProvider: DispatcherProvider,
    val logger: Logger? = null,
    // Supplies the view model for the Strong number usage screen.
    val viewModel: () -> StrongNumberUsageViewModel,
)
