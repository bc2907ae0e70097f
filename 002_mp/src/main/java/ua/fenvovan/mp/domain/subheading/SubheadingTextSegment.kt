package ua.fenvovan.mp.domain.subheading

import ua.fenvovan.mp.domain.bible.BibleReference

/** A piece of subheading text after parsing cross-reference markup. */
sealed class SubheadingTextSegment {
    /**
     * Text outside tags, or a whole tag whose target did not resolve.
     */
    data class Plain(val text: String) : SubheadingTextSegment()

    /**
     * rawTarget is the trimmed tag content, without the `<x>` markup.
     */
    data class Hyperlink(
        val rawTarget: String,
        val reference: BibleReference,
    ) : SubheadingTextSegment()
}
