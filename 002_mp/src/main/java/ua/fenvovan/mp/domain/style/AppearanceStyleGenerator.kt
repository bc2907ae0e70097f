package ua.fenvovan.mp.domain.style

/**
 * Timestamps arrive as arguments, so callers can keep an earlier creation time.
 */
interface AppearanceStyleGenerator {
    /**
     * Derives a complete AppearanceStyle from [params]. [existingCreatedAt] and [now] are passed
     * in by the caller.
     */
    fun generate(
        params: AppearanceStyleGenerationParams,
        existingCreatedAt: String,
        now: String,
    ): AppearanceStyle
}
