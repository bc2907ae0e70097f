package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * One-shot команда popup-а "Заметки к стиху" для host.
 */
sealed interface AnnotationsForVerseUiCommand {
    /** Host переходит к месту Писания по [reference]. */
    data class GoToReference(val reference: BibleReference) : AnnotationsForVerseUiCommand

    /** Host открывает редактор заметки по [request]. */
    data class OpenAnnotationEditor(val request: AnnotationBibleCreateRequest) : AnnotationsForVerseUiCommand

    /** Host отправляет [text] с темой [subject] во внешнее приложение. */
    data class ShareText(val text: String, val subject: String) : AnnotationsForVerseUiCommand

    /** Host открывает заметки категории [categoryId]. */
    data class OpenAnnotationsForCategory(val categoryId: String) : AnnotationsForVerseUiCommand

    /** Заметки к стиху изменились из popup-а. */
    data object AnnotationsContentChanged : AnnotationsForVerseUiCommand

    /** Host закрывает popup. */
    data object Dismiss : AnnotationsForVerseUiCommand
}
