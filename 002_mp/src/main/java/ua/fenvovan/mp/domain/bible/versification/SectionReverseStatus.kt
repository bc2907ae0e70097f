package ua.fenvovan.mp.domain.bible.versification

/**
 * How a reverse section row came to exist.
 */
enum class SectionReverseStatus {
    GENERATED_INVERSE,
    EXPLICIT,
    UNAVAILABLE,
}
