package ua.fenvovan.mp.domain.bible.module

/**
 * Null gives false. "true" and "yes" match ignoring case; "1" must match exactly.
 */
internal fun String?.toBooleanValue(): Boolean =
    equals("true", true) || this == "1" || equals("yes", true)
