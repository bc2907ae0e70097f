/*
 * Builds the toolbar buttons for each Bible action-mode submode and decides which button ids may
 * be acted on. controlButtons picks a fixed list for the submode and sets each button's icon and
 * enabled flag from the current BibleActionModeState. It then passes the list through
 * requiringHandlers, which disables any button whose id is missing from that submode's handled-id
 * set. hasHandler and performAction read the same sets, so those sets gate both whether a button
 * is enabled and whether a click is accepted.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_add_cross_reference
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_add_selection_to_note
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_annotation
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_commentary
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_copy
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_cross_references
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_erase_toggle
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_memorize
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_play_stop
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_reading_place
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_repeat
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_selection_mode
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_share
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_tts
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_tts_enhancement
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_verse_in_different_translations

object BibleActionModeActions {
    /**
     * Ids accepted in SELECT. Every id that controlButtons emits for SELECT appears here, so
     * removing one would leave its button visible but disabled, and performAction would ignore it.
     */
    private val BIBLE_ACTION_MODE_SELECT_HANDLED_BUTTON_IDS = setOf(
        "selection_mode",
        "copy",
        "share",
        "verse_in_different_translations",
        "annotation",
        "add_selection_to_note",
        "cross_references",
        "commentaries",
        "add_cross_reference",
        "reading_place",
        "memorize",
        "tts",
        "tts_enhancement",
    )
    /**
     * Public set holding every SELECT-handled id except "selection_mode"; nothing in this object
     * reads it.
     */
    val BUTTON_IDS_CANCELLING_INDIVIDUAL_WORDS_MODE = setOf(
        "copy",
        "share",
        "reading_place",
        "annotation",
        "add_selection_to_note",
        "memorize",
        "commentaries",
        "cross_references",
        "tts",
        "tts_enhancement",
        "add_cross_reference",
        "verse_in_different_translations",
    )
    /**
     * HIGHLIGHT and UNDERLINE each accept only the eraser toggle, which matches the single button
     * each of those submodes shows.
     */
    private val BIBLE_ACTION_MODE_HIGHLIGHT_HANDLED_BUTTON_IDS = setOf("erase_toggle")

    private val BIBLE_ACTION_MODE_UNDERLINE_HANDLED_BUTTON_IDS = setOf("erase_toggle")

    /**
     * TTS accepts two rate ids that controlButtons never emits, so hasHandler and performAction
     * accept them even though no button for them is built here.
     */
    private val BIBLE_ACTION_MODE_TTS_HANDLED_BUTTON_IDS = setOf(
        "play_stop",
        "repeat",
        "rate_down",
        "rate_up",
    )

    /**
     * True when the id is in the submode's handled set; ERASE and REMARK map to an empty set, so
     * they return false for any id.
     */
    fun hasHandler(submode: BibleActionModeSubmode, buttonId: String): Boolean {
        return buttonId in handledButtonIds(submode)
    }

    fun controlButtons(
        submode: BibleActionModeSubmode,
        actionModeState: BibleActionModeState,
    ): List<WindowControlButtonDescriptor> {
        // The enabled flags are the per-action preconditions: most SELECT actions need at least
        // one selected item, while reading_place, commentaries and cross_references need exactly
        // one; with two items selected, copy is enabled but reading_place is not.
        val raw = when (submode) {
            BibleActionModeSubmode.SELECT -> listOf(
                descriptor("verse_in_different_translations", Res.string.bible_action_mode_action_verse_in_different_translations, FenvoVanIcons.bible),
                descriptor("copy", Res.string.bible_action_mode_action_copy, FenvoVanIcons.fileCopyDot, enabled = actionModeState.selectedItemCount > 0),
                descriptor("share", Res.string.bible_action_mode_action_share, FenvoVanIcons.shareDot, enabled = actionModeState.selectedItemCount > 0),
                descriptor("reading_place", Res.string.bible_action_mode_action_reading_place, FenvoVanIcons.originalLocationOn, enabled = actionModeState.selectedItemCount == 1),
                descriptor("annotation", Res.string.bible_action_mode_action_annotation, FenvoVanIcons.annotationAdd, enabled = actionModeState.selectedItemCount > 0),
                descriptor("add_selection_to_note", Res.string.bible_action_mode_action_add_selection_to_note, FenvoVanIcons.originalEditAdd, enabled = actionModeState.selectedItemCount > 0),
                descriptor(
                    "selection_mode",
                    Res.string.bible_action_mode_action_selection_mode,
                    if (actionModeState.selectingIndividualWords) FenvoVanIcons.selectAll
                    else FenvoVanIcons.tabUnselected,
                ),
                descriptor("memorize", Res.string.bible_action_mode_action_memorize, FenvoVanIcons.memorize, enabled = actionModeState.selectedItemCount > 0),
                descriptor("commentaries", Res.string.bible_action_mode_action_commentary, FenvoVanIcons.commentary, enabled = actionModeState.selectedItemCount == 1),
                descriptor("cross_references", Res.string.bible_action_mode_action_cross_references, FenvoVanIcons.originalShuffle, enabled = actionModeState.selectedItemCount == 1),
                descriptor(
                    "tts",
                    Res.string.bible_action_mode_action_tts,
                    if (actionModeState.ttsSpeaking) FenvoVanIcons.stop else FenvoVanIcons.playDot,
                    enabled = actionModeState.selectedItemCount > 0,
                ),
                descriptor("tts_enhancement", Res.string.bible_action_mode_action_tts_enhancement, FenvoVanIcons.originalHearing, enabled = isTtsEnhancementEnabled(actionModeState)),
                descriptor("add_cross_reference", Res.string.bible_action_mode_action_add_cross_reference, FenvoVanIcons.shuffleAdd, enabled = actionModeState.selectedItemCount > 0),
            )

            BibleActionModeSubmode.HIGHLIGHT -> listOf(
                descriptor(
                    "erase_toggle",
                    Res.string.bible_action_mode_action_erase_toggle,
                    FenvoVanIcons.inkEraser,
                    insetVertically = true,
                ),
            )

            BibleActionModeSubmode.UNDERLINE -> listOf(
                descriptor(
                    "erase_toggle",
                    Res.string.bible_action_mode_action_erase_toggle,
                    FenvoVanIcons.inkEraser,
                    insetVertically = true,
                ),
            )

            // TTS always has play/stop, whose icon flips to stop while speaking; repeat is added
            // only when the verse selection reports a selection, so the list has one or two
            // entries.
            BibleActionModeSubmode.TTS -> buildList {
                add(
                    descriptor(
                        "play_stop",
                        Res.string.bible_action_mode_action_play_stop,
                        if (actionModeState.ttsSpeaking) FenvoVanIcons.stop else FenvoVanIcons.playDot,
                    ),
                )
                if (actionModeState.verseSelection.hasSelection()) {
                    add(
                        descriptor(
                            "repeat",
                            Res.string.bible_action_mode_action_repeat,
                            FenvoVanIcons.laps,
                        ),
                    )
                }
            }

            // No buttons are built for these submodes, matching their empty handled sets.
            BibleActionModeSubmode.ERASE,
            BibleActionModeSubmode.REMARK,
            -> emptyList()
        }
        // Final pass: a button keeps its enabled flag only if its id also has a handler in this
        // submode.
        return raw.requiringHandlers(submode)
    }

    fun performAction(submode: BibleActionModeSubmode, buttonId: String, logger: Logger) {
        // Ids without a handler return without logging, so clicks on unhandled buttons leave no
        // trace.
        if (!hasHandler(submode, buttonId)) {
            return
        }
        // Actions are not implemented yet; the request is only logged.
        logger.log("Bible action mode placeholder: submode=$submode buttonId=$buttonId")
    }

    private fun List<WindowControlButtonDescriptor>.requiringHandlers(
        submode: BibleActionModeSubmode,
    ): List<WindowControlButtonDescriptor> {
        // Buttons are copied rather than dropped, so the list keeps its order and length and an
        // unhandled button appears disabled; a button already disabled stays disabled.
        return map { button ->
            button.copy(enabled = button.enabled && hasHandler(submode, button.id))
        }
    }

    private fun handledButtonIds(submode: BibleActionModeSubmode): Set<String> {
        return when (submode) {
            BibleActionModeSubmode.SELECT -> BIBLE_ACTION_MODE_SELECT_HANDLED_BUTTON_IDS
            BibleActionModeSubmode.HIGHLIGHT -> BIBLE_ACTION_MODE_HIGHLIGHT_HANDLED_BUTTON_IDS
            BibleActionModeSubmode.UNDERLINE -> BIBLE_ACTION_MODE_UNDERLINE_HANDLED_BUTTON_IDS
            BibleActionModeSubmode.TTS -> BIBLE_ACTION_MODE_TTS_HANDLED_BUTTON_IDS
            BibleActionModeSubmode.ERASE,
            BibleActionModeSubmode.REMARK,
            -> emptySet()
        }
    }

    /**
     * By default a button is enabled and not vertically inset; only the HIGHLIGHT and UNDERLINE
     * eraser buttons set the inset.
     */
    private fun descriptor(
        id: String,
        title: StringResource,
        imageVector: ImageVector,
        enabled: Boolean = true,
        insetVertically: Boolean = false,
    ): WindowControlButtonDescriptor {
        return WindowControlButtonDescriptor(
            id = id,
            title = title,
            imageVector = imageVector,
            enabled = enabled,
            insetVertically = insetVertically,
        )
    }

    /**
     * Enables the tts_enhancement button only when individual-word selection is on and exactly one
     * word of exactly one verse is chosen. Example: one verse mapped to one word gives true; one
     * verse with two words, or two verses with one word each, gives false.
     */
    private fun isTtsEnhancementEnabled(actionModeState: BibleActionModeState): Boolean {
        if (!actionModeState.selectingIndividualWords) {
            return false
        }
        val selectedVerses = actionModeState.verseSelection.versesAndWords
        if (selectedVerses.size != 1) {
            return false
        }
        // With the map size already checked as 1, singleOrNull returns that verse's words; the
        // safe call makes a null result compare as false.
        val words = selectedVerses.values.singleOrNull()
        return words?.size == 1
    }

}
