/*
 * Wires the commentary-for-verse screen: the constructor takes repositories, a versification
 * coordinator, a dispatcher provider, nested feature bundles, platform ports (with no-op or stub
 * defaults) and a view model factory. Building an instance derives two more objects from those
 * values: an HTML document composer whose fragment loader reads from the commentary repository,
 * and then a commentary loader that uses the composer. Kotlin initializes properties in
 * declaration order, so the composer must stay above the loader. Data-class equality and copy
 * cover only constructor values, and each copy builds a fresh composer and loader.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlContentFragmentAsyncLoader
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseLoader
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseViewModel

/**
 * Bundle of the dependencies the commentary-for-verse screen needs, together with
 * the factory for its [CommentaryForVerseViewModel].
 */
data class CommentaryForVerseFeatureDependencies(
    val commentaryRepository: CommentaryRepository,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val moduleDataSource: BibleModuleRepository,
    val versificationCoordinator: VersificationCoordinator,
    val dispatcherProvider: DispatcherProvider,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val commentaryModulesForVerse: CommentaryModulesForVerseFeatureDependencies,
    val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
    val dataRootPath: String = "",
    val viewModel: () -> CommentaryForVerseViewModel,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
) {
    // Content fragments referenced by the HTML are loaded from the commentary repository.
    val htmlComposer =
        ModuleHtmlDocumentComposer(
            object : ModuleHtmlContentFragmentAsyncLoader {
                // Forwards the abbreviation and requested fragment ids straight to the commentary
                // repository and returns its id-to-text map unchanged, with no caching or
                // filtering of its own.
                override suspend fun loadFragments(
                    abbreviation: String,
                    fragmentIds: Set<String>,
                ): Map<String, String> = commentaryRepository.loadContentFragments(abbreviation, fragmentIds)
            },
            dataRootPath,
        )

    /**
     * Receives the composer built above, so it shares the same fragment source and data root path;
     * the abbreviation resolver may be null here.
     */
    val loader =
        CommentaryForVerseLoader(
            commentaryRepository,
            moduleCatalogRepository,
            moduleDataSource,
            versificationCoordinator,
            htmlComposer,
            dispatcherProvider,
            bookAbbreviationResolver,
            keepAlive,
        )
}
