/*
 * Answers touch-handling questions for the native HTML view. A selection cancel is dispatched only
 * if none was dispatched yet in the gesture and two or more pointers are down.
 */
package ua.fenvovan.mp.feature.modulehtml

internal object ModuleHtmlNativeTouchPolicy {
    fun shouldDisallowParentIntercept(pointerCount: Int): Boolean {
        return true
    }

    // Suppress native text selection whenever two or more fingers are down.
    fun shouldSuppressNativeTextSelection(pointerCount: Int): Boolean {
        return pointerCount >= 2
    }

    fun shouldDispatchSelectionCancel(
        alreadyCancelledThisGesture: Boolean,
        pointerCount: Int
    ): Boolean {
        return !alreadyCancelledThisGesture &&
            shouldSuppressNativeTextSelection(pointerCount)
    }
}
