package ua.fenvovan.mp.feature.bookabbreviation

// Callbacks for the active switch of a set list row and for the editor's fields.

private fun setActiveChangedHandler(
    item: BookAbbreviationSetListItem,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (Boolean) -> Unit = { checked ->
    onEvent(BookAbbreviationsUiEvent.SetActive(item.name, checked))
}

/**
 * Each edit is forwarded as typed, with no trimming or validation here.
 */
private fun editorNameChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (String) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorNameChanged(it))
}

private fun editorDescriptionChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (String) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorDescriptionChanged(it))
}

private fun editorLanguageChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (String) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorLanguageChanged(it))
}

/**
 * Unlike the row switch, this event carries only the new value and no set name.
 */
private fun editorActiveChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (Boolean) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorActiveChanged(it))
}
