/*
 * Holds the collaborators of the commentary window and builds the shared HTML composer, the window
 * loader and the font base URL from them when the object is created. Kotlin runs body initializers
 * in declaration order, so htmlComposer must stay above loader, which receives it.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlFontResolver
import ua.fenvovan.mp.domain.modulehtml.kindAwareModuleHtmlContentFragmentLoader
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowLoader
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowViewModel

data class CommentaryWindowFeatureDependencies(
    val commentaryRepository: CommentaryRepository,
    val dictionaryRepository: DictionaryRepository,
    val moduleDataSource: BibleModuleRepository,
    val versificationCoordinator: VersificationCoordinator,
    val dispatcherProvider: DispatcherProvider,
    val dataRootPath: String = "",
    val viewModelForWindow: (windowId: String) -> CommentaryWindowViewModel,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * Fragments are loaded as the commentary kind, from both the commentary and the dictionary
     * repositories, and resolved against dataRootPath.
     */
    val htmlComposer: ModuleHtmlDocumentComposer =
        ModuleHtmlDocumentComposer(
            kindAwareModuleHtmlContentFragmentLoader(
                commentaryRepository,
                dictionaryRepository,
                ModuleKind.COMMENTARY,
            ),
            dataRootPath,
        )
    /**
     * The resolver is passed by name, and when it is null the loader's own default for that
     * parameter does not apply.
     */
    val loader: CommentaryWindowLoader =
        CommentaryWindowLoader(
            commentaryRepository,
            moduleDataSource,
            versificationCoordinator,
            htmlComposer,
            dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
    /**
     * A blank root path, including one that is only whitespace, gives null, so no font base URL is
     * offered.
     */
    val htmlBaseUrl: String? =
        if (dataRootPath.isNotBlank()) {
            ModuleHtmlFontResolver(dataRootPath).fontsDirectoryFileUrl()
        } else {
            null
        }
}
