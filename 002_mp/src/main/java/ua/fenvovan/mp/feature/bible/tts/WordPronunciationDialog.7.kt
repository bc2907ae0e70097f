package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceMenuProps
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_default_to_current_position
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_experimental
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_set_menu
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_title_with_language

// Title header whose overflow menu toggles the IPA form and default pinning, picks the
// pronunciation set and optionally shows the TTS engine voice menu on top.
@Composable
private fun WordPronunciationDialogContent(
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
    onMenuAction: (String) -> Unit,
    showTtsEngineVoiceMenu: Boolean,
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps) {
        // The title is filled with the language label first and the module abbreviation second,
        // matching the string resource's argument order.
        TaskDialogTitleHeader(
            title = stringResource(Res.string.tts_pronunciation_dialog_title_with_language, state.languageLabel, state.moduleAbbreviation),
            onDismiss = onDismiss,
            actions = {
                DialogActionsOverflowMenu(
                    items = buildList {
                        // The IPA entry is checked only while the current form is
                        // PronunciationForm.IPA; its key is the fixed string "ipa".
                        add(
                            DialogOverflowAction(
                                key = "ipa",
                                label = Res.string.tts_pronunciation_dialog_ipa_experimental,
                                selected = state.form == PronunciationForm.IPA
                            )
                        )
                        // The check mark mirrors pinToCurrentPositionByDefault, under the fixed
                        // key "default_to_current".
                        add(
                            DialogOverflowAction(
                                key = "default_to_current",
                                label = Res.string.tts_pronunciation_dialog_default_to_current_position,
                                selected = state.pinToCurrentPositionByDefault
                            )
                        )
                        // With no list of available sets, the current set still appears as the
                        // only, already selected entry, so the menu always shows which set is in
                        // use.
                        if (state.availableSetIds.isEmpty()) {
                            add(
                                DialogOverflowAction(
                                    key = "set:${state.setId}",
                                    text = stringResource(
                                        Res.string.tts_pronunciation_dialog_set_menu,
                                        state.setId
                                    ),
                                    selected = true
                                )
                            )
                        } else {
                            // Each set gets the key "set:" plus its id (id 2 gives "set:2"), and
                            // only the entry equal to state.setId is marked selected.
                            state.availableSetIds.forEach { setId ->
                                add(
                                    DialogOverflowAction(
                                        key = "set:$setId",
                                        text = stringResource(
                                            Res.string.tts_pronunciation_dialog_set_menu,
                                            setId
                                        ),
                                        selected = setId == state.setId
                                    )
                                )
                            }
                        }
                    },
                    onActionClick = onMenuAction,
                    onExpandedChange = { expanded ->
                        onVoiceMenuExpandedChange(showTtsEngineVoiceMenu, ttsEngineVoiceMenu, expanded)
                    },
                    topSection = if (!showTtsEngineVoiceMenu) null else {
                        {
                            // The voice menu is composed only when showTtsEngineVoiceMenu is true;
                            // otherwise topSection is null and no top section is passed.
                            WordPronunciationVoiceMenu(ttsEngineVoiceMenu, this)
                        }
                    }
                )
            }
        )
}

private fun onIpaKeyboardModeTabSelected(ipaKeyboardModeTabIdDelegate: MutableState<String>, id: String) {
    setIpaKeyboardModeTabId(ipaKeyboardModeTabIdDelegate, id)
}

private fun onIpaKeyboardFullCategorySelected(ipaKeyboardFullCategoryIdDelegate: MutableState<String>, id: String) {
    setIpaKeyboardFullCategoryId(ipaKeyboardFullCategoryIdDelegate, id)
}
