package ua.fenvovan.mp.workspace.settings

import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries_and_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries_then_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_nowhere
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_strong_lexicons_then_dictionaries

// Label naming where a word is looked up for the given word action.
private fun BibleWordAction.labelRes(): StringResource = when (this) {
    // No else branch, so this when must cover every BibleWordAction; adding a constant breaks
    // compilation until it gets a label here.
    BibleWordAction.NO_ACTION -> Res.string.word_action_look_up_nowhere
    // The two "then" actions differ only in which source comes first, so each must keep the label
    // naming that same order.
    BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES -> Res.string.word_action_look_up_strong_lexicons_then_dictionaries
    BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS -> Res.string.word_action_look_up_dictionaries_then_strong_lexicons
    BibleWordAction.STRONG_LEXICONS_ONLY -> Res.string.word_action_look_up_strong_lexicons
    BibleWordAction.DICTIONARIES_ONLY -> Res.string.word_action_look_up_dictionaries
    BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS -> Res.string.word_action_look_up_dictionaries_and_strong_lexicons
}
