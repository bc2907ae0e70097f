package ua.fenvovan.mp.common.ui.overlay

/**
 * Gets notified when an overlay is shown or hidden.
 */
interface UiOverlayTracker {
    fun onOverlayShown()

    fun onOverlayHidden()
}
