package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * What the host does for the commentary and dictionary article balloons shown over a Bible window.
 * Every callback defaults to a no-op and the favorite checks to false, so a host passes only the
 * actions it handles.
 */
data class BibleWindowHostActions(
    val onStudyContentScalePreviewChanged: (Int?) -> Unit = {},
    val onStudyContentScaleCommitted: (Int) -> Unit = {},
    val moduleHtmlWordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    /** A word activated in module HTML, with the abbreviation of the balloon's module. */
    val onModuleHtmlWordActivated: (ModuleHtmlWordActivation, String) -> Unit = { _, _ -> },
    // Commentary article balloon.
    val onDismissCommentaryArticleBalloon: () -> Unit = {},
    val onCommentaryArticleBalloonBibleHyperlinkActivated: (BibleReference) -> Unit = {},
    val onCommentaryArticleBalloonOpenDictionaryTopic: (String) -> Unit = {},
    val onCommentaryArticleBalloonSearchInModules: (CommentaryArticleBalloonRequest, String) -> Unit = { _, _ -> },
    val onCommentaryArticleBalloonSwitchToWindow: (CommentaryArticleBalloonRequest) -> Unit = {},
    val isCommentaryArticleBalloonFavorite: (CommentaryArticleBalloonRequest) -> Boolean = { false },
    val onToggleCommentaryArticleBalloonFavorite: (CommentaryArticleBalloonRequest) -> Unit = {},
    val onOpenCommentaryFavorites: () -> Unit = {},
    // Dictionary article balloon stack.
    val onClearDictionaryArticleBalloon: () -> Unit = {},
    val onClearDictionaryArticleBalloonStack: () -> Unit = {},
    val onDictionaryArticleBalloonBibleHyperlinkActivated: (BibleReference) -> Unit = {},
    val onDictionaryArticleBalloonOpenCommentaryArticle: (String, BibleReference) -> Unit = { _, _ -> },
    val onDictionaryArticleBalloonOpenDictionaryTopic: (String, ModuleHtmlWordActivation?) -> Unit = { _, _ -> },
    val onDictionaryArticleBalloonRestore: (DictionaryArticleBalloonRequest) -> Unit = {},
    val onDictionaryArticleBalloonOpenStrongNumberUsage: (String) -> Unit = {},
    val onDictionaryArticleBalloonDictionaryTopicLookup: (DictionaryArticleBalloonRequest) -> Unit = {},
    val onDictionaryArticleBalloonSearchInModules: (DictionaryArticleBalloonRequest, String) -> Unit = { _, _ -> },
    val onDictionaryArticleBalloonSwitchToWindow: (DictionaryArticleBalloonRequest) -> Unit = {},
    val onDictionaryArticleBalloonModuleSelected: (DictionaryWindowKind, String) -> Unit = { _, _ -> },
    val onDictionaryArticleBalloonSetPreferredDictionary: (DictionaryWindowKind, String) -> Unit = { _, _ -> },
    val onDictionaryArticleBalloonSwitchFace: (DictionaryArticleBalloonRequest) -> Unit = {},
    val onDictionaryArticleBalloonDownloadMore: () -> Unit = {},
    val isDictionaryArticleBalloonFavorite: (DictionaryArticleBalloonRequest) -> Boolean = { false },
    val onToggleDictionaryArticleBalloonFavorite: (DictionaryArticleBalloonRequest) -> Unit = {},
    val onOpenDictionaryFavorites: () -> Unit = {},
)
