/*
 * Bundles everything the screen that compares verses across Bible modules needs, and builds that
 * screen's verse loader from part of it. Repositories, a dispatcher provider and the nested
 * dependency groups for choosing comparison modules and for sharing must be supplied. Platform
 * ports fall back to no-op or default objects when omitted. The ViewModel comes from a factory
 * function rather than a ready instance.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.sharing.GatherSelectedVersesUseCase
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesLoader
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesViewModel

/**
 * Only the repositories, dispatcher provider, gather use case, versification coordinator,
 * abbreviation resolver and keep-alive reach the loader. The remaining values are only held here
 * for other consumers. Nullable collaborators default to null and are passed on unchanged.
 */
data class VersesInDifferentModulesFeatureDependencies(
    val moduleCatalogRepository: ModuleCatalogRepository,
    val bibleModuleTextRepository: BibleModuleTextRepository,
    val moduleDataSource: BibleModuleRepository,
    val dispatcherProvider: DispatcherProvider,
    val bibleModulesForComparison: BibleModulesForComparisonFeatureDependencies,
    val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies,
    /** Optional; null when no provider is supplied. */
    val languageDisplayNameProvider: LanguageDisplayNameProvider? = null,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
    val gatherSelectedVersesUseCase: GatherSelectedVersesUseCase = GatherSelectedVersesUseCase(),
    val versesSharing: VersesSharingFeatureDependencies,
    /** Builds the screen's ViewModel. */
    val viewModel: () -> VersesInDifferentModulesViewModel,
    val versificationCoordinator: VersificationCoordinator? = null,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    // Passed to the loader for verse loading. Defaults to the no-op stub.
    val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
) {
    /**
     * Created once per instance while the object is built, after all constructor values are set.
     * As a body property it is left out of the generated equals, hashCode, toString and componentN
     * functions. copy() runs the initializer again, so each copy gets its own new loader.
     */
    val loader = VersesInDifferentModulesLoader(
        moduleCatalogRepository = moduleCatalogRepository,
        bibleModuleTextRepository = bibleModuleTextRepository,
        moduleDataSource = moduleDataSource,
        dispatcherProvider = dispatcherProvider,
        gatherSelectedVersesUseCase = gatherSelectedVersesUseCase,
        versificationCoordinator = versificationCoordinator,
        bookAbbreviationResolver = bookAbbreviationResolver,
        keepAlive = keepAlive,
    )
}
