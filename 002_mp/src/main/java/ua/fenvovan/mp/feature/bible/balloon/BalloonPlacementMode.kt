package ua.fenvovan.mp.feature.bible.balloon

/** How the caller wants the balloon sized. */
enum class BalloonPlacementMode {
    COMPACT,

    EDITING_HALF_SCREEN,

    EDITING_FILL_VIEWPORT,

    ARTICLE,

    HOST_FILL,
}
