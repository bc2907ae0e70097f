/*
 * Gathers everything the verse cross-references feature needs into one holder: repositories,
 * versification, dispatchers, platform ports and nested dependency sets for language-based module
 * selection and verse sharing. The holder builds one shared loader from the repositories when it
 * is created. The two view models come from factory lambdas, so screens obtain them on demand
 * rather than storing them here.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseViewModel
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel

/**
 * Clipboard and text sharing default to no-op stubs, and the locale provider defaults to the
 * system one, so callers can omit these ports. The structure repository and abbreviation resolver
 * default to null.
 */
data class CrossReferencesForVerseFeatureDependencies(
    val crossReferencesRepository: CrossReferencesRepository,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val moduleDataSource: BibleModuleRepository,
    val bibleModuleStructureRepository: BibleModuleStructureRepository? = null,
    val versificationCoordinator: VersificationCoordinator,
    val dispatcherProvider: DispatcherProvider,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
    val versesSharing: VersesSharingFeatureDependencies,
    val viewModel: () -> CrossReferencesForVerseViewModel,
    val userDefinedViewModel: () -> UserDefinedCrossReferencesViewModel,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * Declared in the body, so the loader is not part of equals, hashCode, toString or the
     * component functions. Each construction, including copy(), builds a fresh loader from that
     * instance's values, with the two nullable collaborators passed through unchanged.
     */
    val loader = CrossReferencesForVerseLoader(
        crossReferencesRepository = crossReferencesRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        moduleDataSource = moduleDataSource,
        versificationCoordinator = versificationCoordinator,
        dispatcherProvider = dispatcherProvider,
        bibleModuleStructureRepository = bibleModuleStructureRepository,
        bookAbbreviationResolver = bookAbbreviationResolver,
    )
}
