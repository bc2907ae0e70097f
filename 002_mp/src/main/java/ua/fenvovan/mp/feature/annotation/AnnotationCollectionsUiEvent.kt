/*
 * Defines the closed set of user actions a collections screen can emit, some carrying a collection
 * id or name, the rest no data.
 */
package ua.fenvovan.mp.feature.annotation

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
sealed interface AnnotationCollectionsUiEvent {
    /**
     * A caller that omits mode opens in MANAGE.
     */
    data class Open(
        val activeCollectionId: String,
        val mode: AnnotationCollectionsMode = AnnotationCollectionsMode.MANAGE,
    ) : AnnotationCollectionsUiEvent

    data class SelectForApply(val collectionId: String) : AnnotationCollectionsUiEvent
    data class ToggleInSelection(val collectionId: String) : AnnotationCollectionsUiEvent
    data class EnterSelection(val collectionId: String) : AnnotationCollectionsUiEvent
    data class DoubleTapItem(val collectionId: String) : AnnotationCollectionsUiEvent
    /**
     * Payload-free events are data objects, so each is a single instance with a readable toString.
     */
    data object ConfirmSelection : AnnotationCollectionsUiEvent
    data object StartCreate : AnnotationCollectionsUiEvent
    data object StartRename : AnnotationCollectionsUiEvent
    data class NameConfirmed(val name: String) : AnnotationCollectionsUiEvent
    data object CancelName : AnnotationCollectionsUiEvent
    data object RequestDelete : AnnotationCollectionsUiEvent
    data object ConfirmDelete : AnnotationCollectionsUiEvent
    data object CancelDelete : AnnotationCollectionsUiEvent
    data object ShareSelected : AnnotationCollectionsUiEvent
    data object ExitSelectionMode : AnnotationCollectionsUiEvent
    data object RequestDismiss : AnnotationCollectionsUiEvent
}
