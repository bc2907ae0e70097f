package ua.fenvovan.mp.domain.style

// Palette styles for color scheme generation.
enum class GenerationPaletteStyle {
    /**
     * Only names are declared here; no style carries parameters of its own.
     */
    TONAL_SPOT,
    VIBRANT,
    EXPRESSIVE,
    NEUTRAL,
    MONOCHROME,
    CONTENT,
    FIDELITY,
    RAINBOW,
    FRUIT_SALAD,
}
