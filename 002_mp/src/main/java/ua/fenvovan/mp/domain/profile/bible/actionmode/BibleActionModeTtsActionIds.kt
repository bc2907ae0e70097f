/*
 * Defines string ids for TTS-mode actions; both default lists hold PLAY_STOP and REPEAT, while
 * RATE_DOWN and RATE_UP stay out.
 */
package ua.fenvovan.mp.domain.profile.bible.actionmode

object BibleActionModeTtsActionIds {
    const val PLAY_STOP = "play_stop"
    const val REPEAT = "repeat"
    const val RATE_DOWN = "rate_down"
    const val RATE_UP = "rate_up"

    val DEFAULT_ITEM_IDS: List<String> = listOf(
        PLAY_STOP,
        REPEAT,
    )

    val DEFAULT_SELECTED_ITEM_IDS: List<String> = DEFAULT_ITEM_IDS
}
