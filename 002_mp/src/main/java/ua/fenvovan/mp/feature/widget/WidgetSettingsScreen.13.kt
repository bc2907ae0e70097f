// A version of WidgetSettingsScreen kept out of the desktop build: an overload (state, onEvent)
// that no caller uses, written against members that no file declares (the reading-file colour
// override in WidgetSettingsState, LocalNightMode, TaskDialogBackHeader's additionalActions,
// FenvoVanTextActionButton, FenvoVanTypographyTokens). WidgetSettingsScreen.kt keeps the overload
// the host calls; its header and body composables follow this version's layout. Below it stand
// three helpers no caller uses, written against fields that WidgetAppearance and
// RandomVersePreferences do not have (flagAppearance, showSecondTranslation, showReference).
package ua.fenvovan.mp.feature.widget

/*
/**
 * Renders the widget settings dialog from the given state. Only the page flag and the
 * reset-confirmation flag are held locally; every other change is sent through onEvent.
 */
@Composable
fun WidgetSettingsScreen(state: WidgetSettingsState, onEvent: (WidgetSettingsUiEvent) -> Unit) {
    val isNightMode by LocalNightMode.current.isNight
    // Night colors apply only when the reading-file color override is on and night mode is active.
    // If either is off, the day colors are used.
    val useNightColors = state.overrideReadingFileColors && isNightMode
    /** Internal page navigation: false = paged settings, true = appearance & preview. */
    var onAppearancePage by remember { mutableStateOf(false) }
    // This flag is local, so the reset confirmation stays open across recompositions but is not
    // kept in WidgetSettingsState.
    var showResetAppearanceConfirm by remember { mutableStateOf(false) }

    // Dismissing the outer dialog by back press or by tapping outside is reported as Cancel, the
    // same as the cancel button.
    FenvoVanPortraitDialog(
        onDismissRequest = { onEvent(WidgetSettingsUiEvent.Cancel) },
        dismissOnBackPress = true,
    ) {
        FenvoVanAdaptiveDialogSurface(modifier = Modifier.fillMaxWidth()) {
            TaskDialogScaffold(
                header = {
                    if (onAppearancePage) {
                        // The appearance header offers reset, close (Cancel) and save (Confirm).
                        // Back does not change onAppearancePage here; it only sends NavigateBack.
                        TaskDialogBackHeader(
                            title = stringResource(Res.string.widget_appearance_title),
                            onBack = { onEvent(WidgetSettingsUiEvent.NavigateBack) },
                            additionalActions = {
                                SquareIconButton(
                                    onClick = { showResetAppearanceConfirm = true },
                                    imageVector = FenvoVanIcons.resetSettings,
                                    contentDescription = stringResource(Res.string.widget_reset_appearance),
                                )
                                TaskDialogCloseIconButton(onClick = { onEvent(WidgetSettingsUiEvent.Cancel) })
                                TaskDialogConfirmIconButton(
                                    onClick = { onEvent(WidgetSettingsUiEvent.Confirm) },
                                    contentDescription = stringResource(Res.string.dialog_ok_cd),
                                    title = stringResource(Res.string.dialog_action_save),
                                )
                            },
                        )
                    } else {
                        TaskDialogConfirmCancelHeader(
                            title = stringResource(Res.string.widget_settings_title),
                            onConfirm = { onEvent(WidgetSettingsUiEvent.Confirm) },
                            onCancel = { onEvent(WidgetSettingsUiEvent.Cancel) },
                        )
                    }
                },
            ) {
                // The appearance page fills the available size and is not wrapped in a scroll
                // container. Only the main page below scrolls.
                if (onAppearancePage) {
                    AppearanceAndPreviewPage(
                        state = state,
                        useNightColors = useNightColors,
                        onEvent = onEvent,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.Start,
                    ) { MainSettingsPage(state = state, onEvent = onEvent) }
                }
            }
            // The confirmation is a second dialog nested inside the outer surface. It is shown
            // only while the flag is set, and only the reset icon on the appearance header sets
            // it.
            if (showResetAppearanceConfirm) {
                // Back press and outside taps are turned off, so only the two buttons below can
                // close the confirmation.
                FenvoVanPortraitDialog(
                    onDismissRequest = { showResetAppearanceConfirm = false },
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ) {
                    FenvoVanAdaptiveDialogSurface(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(UiDimensions.spaceMd),
                            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                        ) {
                            Text(
                                text = "Reset widget image colors and spacing to defaults?",
                                style = FenvoVanTypographyTokens.titleMdM3,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                            ) {
                                // The test tags let UI tests find each button. Renaming them
                                // breaks those lookups.
                                FenvoVanTextActionButton(
                                    onClick = { showResetAppearanceConfirm = false },
                                    modifier = Modifier.testTag("widget_reset_appearance_confirm_cancel"),
                                ) { Text(text = stringResource(Res.string.dialog_action_cancel)) }
                                Spacer(modifier = Modifier.width(UiDimensions.spaceSm))
                                // The flag is cleared first, then SetAppearance is sent with a
                                // default-constructed WidgetAppearance. Confirm is not sent, so
                                // the outer dialog stays open and Save or Cancel still decides the
                                // outcome.
                                FenvoVanTextActionButton(
                                    onClick = {
                                        showResetAppearanceConfirm = false
                                        onEvent(WidgetSettingsUiEvent.SetAppearance(WidgetAppearance()))
                                    },
                                    modifier = Modifier.testTag("widget_reset_appearance_confirm_ok"),
                                ) { Text(text = stringResource(Res.string.menu_reset_settings)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each appearance helper derives the new value from the appearance it is given. A stale appearance
 * would undo changes made since it was read.
 */
private fun flag(onEvent: (WidgetSettingsUiEvent) -> Unit, appearance: WidgetAppearance, checked: Boolean) {
    updateAppearance(onEvent, appearance) { flagAppearance(checked, it) }
}

private fun showSecondFlag(onEvent: (WidgetSettingsUiEvent) -> Unit, prefs: RandomVersePreferences, checked: Boolean) {
    // Only showSecondTranslation changes. Every other random-verse preference is taken from prefs,
    // so prefs must be the current state, or older values are sent back.
    onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(showSecondTranslation = checked)))
}

private fun showReferenceFlag(onEvent: (WidgetSettingsUiEvent) -> Unit, prefs: RandomVersePreferences, checked: Boolean) {
    // Same rule as showSecondFlag: prefs must be current, since all of it is re-sent with only
    // showReference replaced.
    onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(showReference = checked)))
}
*/
