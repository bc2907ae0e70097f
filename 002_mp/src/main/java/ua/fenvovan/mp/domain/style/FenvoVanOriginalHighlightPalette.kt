package ua.fenvovan.mp.domain.style

/**
 * Predefined highlight and annotation colours, each as a day/night pair of hex strings.
 */
public object FenvoVanOriginalHighlightPalette {

    /** Selected text background colour. */
    public val selectedTextBackgroundColor: DayNightColor = DayNightColor(day = "#ffffcc", night = "#606060")

    /** Activated hyperlink background colour. */
    public val activatedHyperlinkBackgroundColor: DayNightColor =
        DayNightColor(day = "#ffff00", night = "#004000")

    /** Default annotation category colour palette. */
    public val annotationCategoryColors: List<DayNightColor> = listOf(
        DayNightColor(day = "#f2ed84", night = "#74440a"),
        DayNightColor(day = "#ffc8c6", night = "#500000"),
        DayNightColor(day = "#fad3b0", night = "#522b07"),
        DayNightColor(day = "#fffac3", night = "#4b4700"),
        DayNightColor(day = "#d5ffa9", night = "#316002"),
        DayNightColor(day = "#aeffd1", night = "#065945"),
        DayNightColor(day = "#b8fffa", night = "#0c5b63"),
        DayNightColor(day = "#a6c1ff", night = "#001454"),
        DayNightColor(day = "#ebbdff", night = "#45004c"),
        DayNightColor(day = "#fdadd6", night = "#530024"),
        DayNightColor(day = "#8c871e", night = "#411100"),
        DayNightColor(day = "#996260", night = "#4a3232"),
        DayNightColor(day = "#946d4a", night = "#624c4c"),
        DayNightColor(day = "#99945d", night = "#322e00"),
        DayNightColor(day = "#6f9943", night = "#002d00"),
        DayNightColor(day = "#48996b", night = "#002612"),
        DayNightColor(day = "#529994", night = "#002830"),
        DayNightColor(day = "#405b99", night = "#191937"),
        DayNightColor(day = "#855799", night = "#2c0033"),
        DayNightColor(day = "#974770", night = "#361919"),
    )

    /** Default underline colour palette. */
    public val underlineColors: List<DayNightColor> = listOf(
        DayNightColor(day = "#000000", night = "#ffffff"),
        DayNightColor(day = "#c00000", night = "#eb6a35"),
        DayNightColor(day = "#568a1f", night = "#7fec0c"),
        DayNightColor(day = "#08737d", night = "#16e1d2"),
        DayNightColor(day = "#2f2f2f", night = "#999999"),
        DayNightColor(day = "#5a0000", night = "#850400"),
        DayNightColor(day = "#002400", night = "#198600"),
        DayNightColor(day = "#002731", night = "#007b6c"),
    )

    /** Underline thickness. */
    public const val underlineThickness: Int = 2

    /** Annotation marker width. */
    public const val annotationMarkerWidth: Int = 14

    /** Reading-plan item bar width. */
    public const val readingPlanItemBarWidth: Int = 3

    /** Reading-plan item bar colour. */
    public val readingPlanItemBarColor: DayNightColor = DayNightColor(day = "#ff2000", night = "#a01500")

    /** Study-text highlight colours. */
    public val studyTextHighlightColors: List<DayNightColor> = listOf(
        DayNightColor(day = "#c00000", night = "#c00000"),
        DayNightColor(day = "#008000", night = "#00b000"),
        DayNightColor(day = "#0000ff", night = "#0080ff"),
        DayNightColor(day = "#c000c0", night = "#b000b0"),
        DayNightColor(day = "#707070", night = "#686868"),
    )
}
