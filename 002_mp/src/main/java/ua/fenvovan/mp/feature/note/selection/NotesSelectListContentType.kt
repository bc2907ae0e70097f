package ua.fenvovan.mp.feature.note.selection

private class NotesSelectListContentType(
    private val items: List<NotesSelectListItem>,
) : (Int) -> Any? {
    // The item is looked up, but no content type is assigned to it.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, though the value is unused.
        items[index]
        return null
    }
}
