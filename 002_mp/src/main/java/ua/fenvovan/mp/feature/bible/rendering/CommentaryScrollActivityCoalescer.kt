package ua.fenvovan.mp.feature.bible.rendering

/** Coalesces finger and smooth-scroll activity into single publishes. */
internal class CommentaryScrollActivityCoalescer {
    private var smoothScrollActive = false
    private var fingerScrollActive = false
    /**
     * Starts at -1 so the first generation, even 0, can publish.
     */
    private var publishedThroughGeneration = -1

    /**
     * Returns true when the caller should publish scroll activity for this generation.
     */
    fun onUserScroll(
        scrollInProgress: Boolean,
        generation: Int,
    ): Boolean {
        // Finger scrolling publishes nothing here; onFingerScrollSettled publishes when it ends.
        if (scrollInProgress) {
            fingerScrollActive = true
            return false
        }
        if (smoothScrollActive || fingerScrollActive) return false
        // Each generation publishes at most once; repeated or older ones are dropped.
        if (generation <= publishedThroughGeneration) return false
        publishedThroughGeneration = generation
        return true
    }

    /**
     * Ends a finger scroll; returns true if this generation has not been published yet.
     */
    fun onFingerScrollSettled(generation: Int): Boolean {
        // During a smooth scroll the finger flag stays set; onSmoothScrollFinished clears both.
        if (!fingerScrollActive || smoothScrollActive) return false
        fingerScrollActive = false
        if (generation <= publishedThroughGeneration) return false
        publishedThroughGeneration = generation
        return true
    }

    fun onSmoothScrollStarted() {
        smoothScrollActive = true
    }

    fun onSmoothScrollAbandoned() {
        smoothScrollActive = false
    }

    fun onSmoothScrollFinished(generation: Int): Boolean {
        if (!smoothScrollActive) return false
        smoothScrollActive = false
        fingerScrollActive = false
        // maxOf keeps the published mark from moving backwards on an older generation.
        publishedThroughGeneration = maxOf(publishedThroughGeneration, generation)
        return true
    }
}
