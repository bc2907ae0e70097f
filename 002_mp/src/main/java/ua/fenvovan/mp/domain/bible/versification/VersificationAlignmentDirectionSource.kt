package ua.fenvovan.mp.domain.bible.versification

/**
 * When legs combine, UNAVAILABLE and then APPROXIMATE dominate. IDENTITY survives only when both
 * legs are IDENTITY.
 */
enum class VersificationAlignmentDirectionSource {
    /** Imported directional rows help answer the requested direction. */
    EXPLICIT,

    /** The exact inverse row exists, so the missing direction was generated from it. */
    GENERATED_INVERSE,

    /** Both profiles resolve to the same canonical pivot address. */
    IDENTITY,

    /** At least one imported directional row is approximate. */
    APPROXIMATE,

    /** No directional resolution exists. */
    UNAVAILABLE,
}
