/*
 * Bundles what the Dictionary window needs and builds its shared helpers from those values when
 * constructed. The HTML composer wraps a fragment loader that reads from both the commentary and
 * dictionary repositories, defaulting to the dictionary kind, and resolves content against
 * dataRootPath. The window loader receives that same composer plus an article composer over the
 * dictionary repository. htmlComposer must stay declared above loader, because body properties
 * initialize in order and loader reads it. These derived properties are not part of equals or
 * copy, but copy() runs the constructor again, so they are rebuilt from the new values.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryArticleComposer
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.modulehtml.kindAwareModuleHtmlContentFragmentLoader
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlFontResolver
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowLoader
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowViewModel

/**
 * Dependencies for the Dictionary window. `viewModelForWindow` is a per-window
 * factory keyed by the window id.
 */
data class DictionaryWindowFeatureDependencies(
    val dictionaryRepository: DictionaryRepository,
    val commentaryRepository: CommentaryRepository,
    val dispatcherProvider: DispatcherProvider,
    /** Optional; passed on to the window loader. */
    val bibleModuleRepository: BibleModuleRepository? = null,
    val dataRootPath: String = "",
    val viewModelForWindow: (windowId: String) -> DictionaryWindowViewModel,
) {
    /**
     * An empty dataRootPath is passed through unchanged here, while htmlBaseUrl below treats a
     * blank path as absent.
     */
    val htmlComposer: ModuleHtmlDocumentComposer =
        ModuleHtmlDocumentComposer(
            kindAwareModuleHtmlContentFragmentLoader(
                commentaryRepository = commentaryRepository,
                dictionaryRepository = dictionaryRepository,
                defaultKind = ModuleKind.DICTIONARY,
            ),
            dataRootPath = dataRootPath,
        )

    /**
     * Shares the htmlComposer instance above and gets its own DictionaryArticleComposer, and
     * bibleModuleRepository may be null here.
     */
    val loader: DictionaryWindowLoader =
        DictionaryWindowLoader(
            dictionaryRepository = dictionaryRepository,
            htmlComposer = htmlComposer,
            articleComposer = DictionaryArticleComposer(dictionaryRepository),
            dispatcherProvider = dispatcherProvider,
            bibleModuleRepository = bibleModuleRepository,
        )

    /** File URL of the fonts directory, or null when no data root path is set. */
    val htmlBaseUrl: String? =
        dataRootPath.takeIf { it.isNotBlank() }?.let { ModuleHtmlFontResolver(it).fontsDirectoryFileUrl() }
}
