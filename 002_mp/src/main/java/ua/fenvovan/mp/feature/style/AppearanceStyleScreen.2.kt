package ua.fenvovan.mp.feature.style

// Losing versions from AppearanceStyleScreen.kt, kept out of the build: the screen body written
// against events, screens and state the view model does not have, and the selection header's
// dropdown written against undeclared icons and action ids (the kept header uses
// AppearanceStyleSelectionHeaderActions with the ids the view model handles).

// --- AppearanceStyleScreen body (inside the composable) ---
/*
    CompositionLocalProvider(LocalAppearanceStylePreviewController provides previewController) {
        when (state.screen) {
            AppearanceStyleScreenMode.SELECTION -> {
                AppearanceStyleSelectionScreen(
                    state = state,
                    hostSize = hostSize,
                    onPageChange = { page -> onEvent(AppearanceStyleUiEvent.CreatePreviewRequest(page)) },
                    previewRequest = state.previewRequest,
                    listState = selectionListState,
                    onOpenStyleSettings = { onEvent(AppearanceStyleUiEvent.OpenStyleSettings) },
                    onSetSelectedStyle = { styleName ->
                        onEvent(AppearanceStyleUiEvent.SetSelectedStyle(styleName))
                    },
                    onDeleteStyle = { styleName ->
                        onEvent(AppearanceStyleUiEvent.DeleteStyle(styleName))
                    },
                    onResetStyle = { styleName ->
                        onEvent(AppearanceStyleUiEvent.ResetStyle(styleName))
                    },
                    onSetStyleAsDefault = { styleName ->
                        onEvent(AppearanceStyleUiEvent.SetStyleAsDefault(styleName))
                    },
                )
            }

            AppearanceStyleScreenMode.NEW_STYLE_SETTINGS,
            AppearanceStyleScreenMode.EDIT,
            -> {
                // Without an edit state nothing is drawn for the edit modes. The return leaves
                // only this provider block, so the dialogs below are still composed.
                val editState = state.editState ?: return@CompositionLocalProvider
                AppearanceStyleEditScreen(
                    editState = editState,
                    hostSize = hostSize,
                    previewRequest = state.previewRequest,
                    isExistingStyle = state.screen == AppearanceStyleScreenMode.EDIT,
                    saveActionLabel = saveActionLabel,
                    selectedEditPage = state.selectedEditPage,
                    onEditPageChange = { page ->
                        onEvent(AppearanceStyleUiEvent.SelectEditPage(page))
                    },
                    onSetSeparateColorEnabled = { group, enabled ->
                        onEvent(AppearanceStyleUiEvent.SetSeparateColorEnabled(group, enabled))
                    },
                    onSetBackgroundColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetBackgroundColor(group, color))
                    },
                    onSetMainTextColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetMainTextColor(group, color))
                    },
                    onSetSeparateGradientEnabled = { group, enabled ->
                        onEvent(AppearanceStyleUiEvent.SetSeparateGradientEnabled(group, enabled))
                    },
                    onSetGradientStartColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetGradientStartColor(group, color))
                    },
                    onSetGradientCenterColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetGradientCenterColor(group, color))
                    },
                    onSetGradientEndColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetGradientEndColor(group, color))
                    },
                    onSetDefaultFont = { group, fontInfo ->
                        onEvent(AppearanceStyleUiEvent.SetDefaultFont(group, fontInfo))
                    },
                    onUseDefaultFont = { group ->
                        onEvent(AppearanceStyleUiEvent.UseDefaultFont(group))
                    },
                    onAdjustFontSize = { group, delta ->
                        onEvent(AppearanceStyleUiEvent.AdjustFontSize(group, delta))
                    },
                    onSetAdditionalFont1 = { fontInfo ->
                        onEvent(AppearanceStyleUiEvent.SetAdditionalFont(1, fontInfo))
                    },
                    onUseAdditionalFont = { slot ->
                        onEvent(AppearanceStyleUiEvent.UseAdditionalFont(slot))
                    },
                    onSetAdditionalFont2 = { fontInfo ->
                        onEvent(AppearanceStyleUiEvent.SetAdditionalFont(2, fontInfo))
                    },
                    onSetGroupParameter = { group, paramName, value ->
                        onEvent(AppearanceStyleUiEvent.SetGroupParameter(group, paramName, value))
                    },
                    onCreatePreviewRequest = { page ->
                        onEvent(AppearanceStyleUiEvent.CreatePreviewRequest(page))
                    },
                    expandedGroups = expandedGroups,
                    editScrollState = editScrollState,
                    onReset = { onEvent(AppearanceStyleUiEvent.RequestResetStyle(editState.initialStyle.name)) },
                    onOpenGeneration = { onEvent(AppearanceStyleUiEvent.OpenGenerationDialog) },
                    onOpenHelp = { onEvent(AppearanceStyleUiEvent.OpenHelpDialog) },
                    onOpenFonts = { onEvent(AppearanceStyleUiEvent.OpenFontsDialog) },
                    onToggleVerseNumbers = { onEvent(AppearanceStyleUiEvent.ToggleVerseNumbers) },
                    onRequestExit = {
                        persistEditView()
                        onEvent(AppearanceStyleUiEvent.RequestExitAction)
                    },
                    onSaveAndApply = { onEvent(AppearanceStyleUiEvent.SaveAndApplyStyle) },
                    onSave = { onEvent(AppearanceStyleUiEvent.SaveStyle) },
                    onOpenCreate = { onEvent(AppearanceStyleUiEvent.RequestCreateStyleAction) },
                    onOpenClone = { onEvent(AppearanceStyleUiEvent.RequestCopyStyleAction) },
                    onOpenRename = { onEvent(AppearanceStyleUiEvent.OpenRenameDialog) },
                    onDeleteStyle = { onEvent(AppearanceStyleUiEvent.DeleteStyle(editState.initialStyle.name)) },
                    onApplyNow = { onEvent(AppearanceStyleUiEvent.ApplyStyleNow) },
                    onClose = { onEvent(AppearanceStyleUiEvent.ClosePreviewScreen) },
                )
            }
        }
    }

*/

// --- AppearanceStyleSelectionHeader, TaskDialogConfirmCancelHeader arguments ---
/*
        onDismissRequest = onDismissRequest,
        confirmEnabled = selectEnabled,
        confirmContentDescription = stringResource(Res.string.appearance_style_dialog_select),
        helpContentDescription = stringResource(Res.string.appearance_style_dialog_select),
        cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
        trailingActions = {
            var overflowExpanded by remember { mutableStateOf(false) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The button flips the caller-held previewUseNightMode through the callback and is
                // disabled while loading.
                IconButton(
                    enabled = !isLoading,
                    onClick = { onPreviewUseNightModeChange(!previewUseNightMode) },
                ) {
                    Icon(
                        painter = painterResource(
                            if (previewUseNightMode) {
                                // The icon shows the mode the button switches to. While the night
                                // preview is on, it shows the light-mode icon.
                                ResourceImageName.ICON_LIGHT_MODE_20PX
                            } else {
                                ResourceImageName.ICON_NIGHT_MODE_20PX
                            }
                        ),
                        contentDescription = nightModeContentDescription,
                        tint = colors.primaryAction,
                    )
                }

                // The overflow menu exists only when an entry is selected and loading has
                // finished. Otherwise there is nothing for clone, rename, reset or delete to act
                // on.
                if (selectionActionsVisible) {
                    // The Box anchors the DropdownMenu to the overflow button, so the menu opens
                    // next to it.
                    Box {
                        IconButton(
                            enabled = !isLoading,
                            onClick = { overflowExpanded = true },
                        ) {
                            Icon(
                                painter = painterResource(ResourceImageName.ICON_MENU_20PX),
                                contentDescription = stringResource(Res.string.appearance_style_dialog_more_actions),
                                tint = colors.primaryAction,
                            )
                        }

                        DropdownMenu(
                            expanded = overflowExpanded,
                            onDismissRequest = { overflowExpanded = false },
                        ) {
                            // Every item closes the menu before dispatching its action, so the
                            // menu is not left open over whatever the action shows next.
                            DropdownMenuItem(
                                text = { Text(stringResource(Res.string.profiles_dialog_menu_clone)) },
                                onClick = {
                                    overflowExpanded = false
                                    onOverflowAction(APPEARANCE_STYLE_ACTION_CLONE)
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(Res.string.profiles_dialog_menu_rename)) },
                                onClick = {
                                    overflowExpanded = false
                                    onOverflowAction(APPEARANCE_STYLE_ACTION_RENAME)
                                },
                            )
                            if (resetActionVisible) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(Res.string.profiles_dialog_menu_reset)) },
                                    onClick = {
                                        overflowExpanded = false
                                        onOverflowAction(APPEARANCE_STYLE_ACTION_RESET)
                                    },
                                )
                            }
                            // Delete is drawn in the destructive text colour to set it apart from
                            // the other actions.
                            if (deleteActionVisible) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = stringResource(Res.string.profiles_dialog_menu_delete),
                                            color = colors.destructiveText,
                                        )
                                    },
                                    onClick = {
                                        overflowExpanded = false
                                        onOverflowAction(APPEARANCE_STYLE_ACTION_DELETE)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

*/
