package ua.fenvovan.mp.feature.note

/**
 * Запит на додавання виділеного тексту до нотатки.
 *
 * @param htmlText HTML-варіант [plainText]; порожній — вставляється звичайний текст.
 * @param targetWindowId ідентифікатор вікна, у нотатку якого додається текст.
 * @param insertAtCaret true — вставити в позицію курсора; false — в кінець нотатки.
 * @param addAfterEmptyLine true — додати текст після порожнього рядка.
 */
data class AddSelectionToNoteRequest(
    val plainText: String,
    val htmlText: String = "",
    val targetWindowId: String,
    val insertAtCaret: Boolean = true,
    val addAfterEmptyLine: Boolean = false,
)
