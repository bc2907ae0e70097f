package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest

/**
 * Inputs for the balloon layer: at most one commentary request but any number of dictionary
 * requests, possibly none. Dependencies, quick-selection input and scale preview may be null; only
 * the scale percentage and actions must always be given.
 */
data class ModuleHtmlArticleBalloonLayerProps(
    val commentaryRequest: CommentaryArticleBalloonRequest?,
    val dictionaryRequests: List<DictionaryArticleBalloonRequest>,
    val dependencies: ModuleHtmlArticleBalloonHostDependencies?,
    val actions: BibleWindowHostActions,
    val dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
    val studyContentScalePercentage: Int,
    val studyContentScalePreviewPercentage: Int? = null,
    val pinchChangesContentScale: Boolean = true,
    val edgeToEdgeHost: Boolean = false,
    /** Whether control buttons are rendered under the balloon content. */
    val showControlButtonsUnderBalloon: Boolean = false,
    /** Whether the commentary layer sits on top of the dictionary balloons. */
    val commentaryOverDictionary: Boolean = false,
    /** Highlight range in the commentary plain text for TTS; null when there is none. */
    val commentaryTtsHighlightPlainTextRange: IntRange? = null,
)
