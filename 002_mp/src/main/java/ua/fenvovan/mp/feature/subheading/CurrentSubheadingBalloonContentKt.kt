/*
 * Turns raw subheading lines into display parts: each line is parsed into segments, and each
 * segment becomes a text or link part.
 */
@file:JvmName("CurrentSubheadingBalloonContentKt")

package ua.fenvovan.mp.feature.subheading

import ua.fenvovan.mp.domain.subheading.SubheadingTextSegment
import ua.fenvovan.mp.domain.subheading.parseSubheadingSegments
import ua.fenvovan.mp.domain.subheading.replaceBookNumberWithBookAbbreviation

/**
 * Yields one inner list per line, in line order; link labels come from the raw target run through
 * the abbreviation map, while the reference passes through unchanged.
 */
fun CurrentSubheadingBalloonContent.toDisplayParts(): List<List<CurrentSubheadingDisplayPart>> =
    lines.map { line ->
        parseSubheadingSegments(line).map { segment ->
            when (segment) {
                is SubheadingTextSegment.Plain -> CurrentSubheadingDisplayPart.Text(segment.text)
                is SubheadingTextSegment.Hyperlink ->
                    CurrentSubheadingDisplayPart.Link(
                        replaceBookNumberWithBookAbbreviation(
                            segment.rawTarget,
                            bookAbbreviationByNumber,
                        ),
                        segment.reference,
                    )
            }
        }
    }
