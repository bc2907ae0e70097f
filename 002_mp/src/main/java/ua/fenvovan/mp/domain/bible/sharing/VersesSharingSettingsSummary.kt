/*
 * Turns a settings object into short readable labels in a fixed order and joins them into one
 * line. The reference label always comes first, then the labels for the enabled flags.
 */
package ua.fenvovan.mp.domain.bible.sharing

object VersesSharingSettingsSummary {
    fun parts(settings: VersesSharingSettings): List<String> = buildList {
        add(
            when (settings.copyVersesReferenceType) {
                0 -> "no reference"
                1 -> "short ref at beginning"
                2 -> "full ref at beginning"
                3 -> "short ref at end"
                4 -> "full ref at end"
                5 -> "reference only"
                else -> "reference"
            },
        )
        if (settings.enclosingCitedTextIntoQuotes) {
            add("quotes")
        }
        // Verse numbering is the only flag that adds a label either way, so it always appears in
        // the summary.
        if (settings.copyingWithVerseNumbers) {
            add("verse numbers")
        } else {
            add("no verse numbers")
        }
        if (settings.copyingAncillaryInformation) {
            add("ancillary info")
        }
        if (settings.replacingAlternativeNonAsciiCharsWhenCopying) {
            add("ASCII only")
        }
        if (settings.autoCopyVerses) {
            add("auto-copy")
        }
    }

    /**
     * For example, type 1 with quotes and verse numbers on and other flags off gives short ref at
     * beginning · quotes · verse numbers.
     */
    fun text(settings: VersesSharingSettings): String = parts(settings).joinToString(" · ")
}
