package ua.fenvovan.mp.domain.profile.bible.position

/** What a position-button tap/long-press opens. */
enum class BiblePositionOpenTarget { SELECTION, ENTRY }
