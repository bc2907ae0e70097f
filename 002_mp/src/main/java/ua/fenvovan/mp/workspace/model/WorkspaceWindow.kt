package ua.fenvovan.mp.workspace.model

data class WorkspaceWindow(
    val id: String,
    val content: WorkspaceWindowContent,
    val bounds: WorkspaceWindowBounds,
    val zIndex: Float,
    val shown: Boolean = true,
) {
    /**
     * Null unless the content is a Dictionary window.
     */
    fun dictionaryWindowContent(): DictionaryWindowContent? =
        content as? WorkspaceWindowContent.Dictionary
}
