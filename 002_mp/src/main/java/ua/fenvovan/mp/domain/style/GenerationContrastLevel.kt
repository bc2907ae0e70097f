package ua.fenvovan.mp.domain.style

// Contrast levels for color scheme generation.
enum class GenerationContrastLevel(val contrastLevel: Double) {
    /**
     * contrastLevel rises from 0.0 to 1.0 across the three levels.
     */
    DEFAULT(0.0),
    MEDIUM(0.5),
    HIGH(1.0),
}
