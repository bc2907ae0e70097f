/*
 * Bundles the callbacks a commentary window uses to reach its host, so the window raises events
 * such as navigation, module choice, sharing or closing, and the host decides what each one does.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

/**
 * Every callback defaults to a no-op and the favorite check defaults to false, so a host can pass
 * only the actions it handles. Being a data class, copy can replace single callbacks, while
 * equality compares lambda instances.
 */
data class CommentaryWindowHostActions(
    val onGoToReference: (BibleReference) -> Unit = {},
    val onOpenCommentaryArticle: (String, BibleReference) -> Unit = { _, _ -> },
    val onOpenDictionaryTopic: (String, ModuleHtmlWordActivation?) -> Unit = { _, _ -> },
    val onModuleClick: () -> Unit = {},
    val onModuleLongClick: () -> Unit = {},
    val onModuleSelected: (String) -> Unit = {},
    val onDownloadMoreModules: () -> Unit = {},
    val onShowModeChangeRequested: (String, CommentaryShowMode) -> Unit = { _, _ -> },
    val onSynchronizeChangeRequested: (String, Boolean) -> Unit = { _, _ -> },
    val onCloseRequested: (String) -> Unit = {},
    val onShareText: (String, String) -> Unit = { _, _ -> },
    val onOpenCommentariesForVerse: () -> Unit = {},
    val onOpenCommentariesSearch: (String) -> Unit = {},
    val onMaximizeRequested: (String) -> Unit = {},
    val onControlButtonsConfigure: () -> Unit = {},
    val isFavoriteCommentary: (String, FavoriteCommentaryKey) -> Boolean = { _, _ -> false },
    val onToggleFavorite: () -> Unit = {},
    val onControlButtonLongClick: (String) -> Unit = {},
    val noneCommentaryPlaceholders: List<String> = emptyList()
)
