package ua.fenvovan.mp.feature.modulehtml

/**
 * A word activated inside module HTML content, with its bounding rect.
 *
 * When [scrollAnchor] is set, [currentTop] shifts [top] by the anchor's current vertical offset.
 */
data class ModuleHtmlWordActivation(
    val word: String,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val scrollAnchor: ModuleHtmlScrollTracker.Anchor? = null,
) {
    /**
     * Subtracts the anchor's current vertical offset so the rect follows content scrolled since
     * activation. Without an anchor, top is returned as is.
     */
    fun currentTop(): Float = top - (scrollAnchor?.offsetYPx() ?: 0f)
}
