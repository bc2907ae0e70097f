/*
 * Pairs a push-assigned id with the callback that dismissTop runs.
 */
package ua.fenvovan.mp.common.ui.overlay

/**
 * Handles remove entries by id alone, and push never reuses an id.
 */
internal data class OverlayDismissEntry(
    val id: Long,
    val onDismiss: () -> Unit,
)
