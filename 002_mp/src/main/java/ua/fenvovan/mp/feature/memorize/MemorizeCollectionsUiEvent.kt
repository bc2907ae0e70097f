package ua.fenvovan.mp.feature.memorize

/**
 * Events emitted by the memorize-collections UI (sidebar +
 * modal overlay).
 */
sealed interface MemorizeCollectionsUiEvent {
    /** Regular (browse-mode) tap on a collection. */
    data class Open(val activeCollectionId: String) : MemorizeCollectionsUiEvent
    /** A completed, accepted swipe-to-select flick on [collectionId]. */
    data class SelectForApply(val collectionId: String) : MemorizeCollectionsUiEvent
    /** Explicit tap on the per-collection select button (not a flick). */
    data class ToggleInSelection(val collectionId: String) : MemorizeCollectionsUiEvent
    data class EnterSelection(val collectionId: String) : MemorizeCollectionsUiEvent
    data class DoubleTapItem(val collectionId: String) : MemorizeCollectionsUiEvent
    /**
     * Carries no ids, so it acts on the selection already held rather than on one named
     * collection.
     */
    data object ConfirmSelection : MemorizeCollectionsUiEvent
    data object StartCreate : MemorizeCollectionsUiEvent
    data object StartRename : MemorizeCollectionsUiEvent
    /**
     * The name carries no collection id, so it applies to whichever create or rename flow is
     * pending.
     */
    data class NameConfirmed(val name: String) : MemorizeCollectionsUiEvent
    data object CancelName : MemorizeCollectionsUiEvent
    data object RequestDelete : MemorizeCollectionsUiEvent
    /**
     * Deletion takes two steps: RequestDelete starts it, then ConfirmDelete or CancelDelete
     * settles it.
     */
    data object ConfirmDelete : MemorizeCollectionsUiEvent
    data object CancelDelete : MemorizeCollectionsUiEvent
    data object ShareSelected : MemorizeCollectionsUiEvent
    data object ExitSelectionMode : MemorizeCollectionsUiEvent

    /** Collapse-all request. */
    data object RequestDismiss : MemorizeCollectionsUiEvent
}
