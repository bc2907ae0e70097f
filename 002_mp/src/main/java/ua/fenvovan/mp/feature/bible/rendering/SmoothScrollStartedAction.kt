/*
 * Exposes the coalescer's onSmoothScrollStarted as a bound function reference.
 */
package ua.fenvovan.mp.feature.bible.rendering

private fun CommentaryScrollActivityCoalescer.smoothScrollStartedAction(): () -> Unit =
    this::onSmoothScrollStarted
