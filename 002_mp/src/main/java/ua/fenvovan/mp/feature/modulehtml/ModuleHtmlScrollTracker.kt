package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.mutableFloatStateOf

// Tracks the vertical scroll position of module HTML content.
class ModuleHtmlScrollTracker {
    // Remembers the scroll position at capture time to report how far it has moved since.
    class Anchor internal constructor(
        private val tracker: ModuleHtmlScrollTracker,
        private val scrollYPxAtCapture: Float
    ) {
        /**
         * Captured at 120 and now at 300 gives 180; scrolling back above the capture point gives a
         * negative value.
         */
        fun offsetYPx(): Float = tracker.scrollYPx - scrollYPxAtCapture
    }

    /**
     * Backed by Compose state, so reads during composition recompose when the position changes.
     */
    private val scrollYPxState = mutableFloatStateOf(0f)
    var scrollYPx: Float
        get() = scrollYPxState.floatValue
        set(value) {
            scrollYPxState.floatValue = value
        }

    fun anchorAtCurrentScroll(): Anchor = Anchor(this, scrollYPx)

    // Called with each new scroll offset of the content, in pixels.
    fun onScroll(scrollPx: Int) {
        scrollYPx = scrollPx.toFloat()
    }

    fun setScrollYPx(value: Int) {
        scrollYPx = value.toFloat()
    }
}
