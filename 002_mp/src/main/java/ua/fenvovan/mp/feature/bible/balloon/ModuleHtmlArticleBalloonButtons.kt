/*
 * Two composables draw the action buttons under a module article balloon. The first lays out a row
 * of small icon buttons: face switch, favorite, back, find in text, dictionary topic lookup,
 * search in modules, and a window button. The second hides that same row behind one "more" button
 * inside a popup. Optional buttons appear only when their callback is non-null. The window button
 * changes its click and long-press actions with expandedToHost. The overflow variant does not own
 * its open state: the caller passes `expanded` and must update it through onExpandedChange. Each
 * wrapped callback closes the popup before it runs the action.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlHighlightedButtonBackground
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.balloon_actions_menu_cd
import ua.fenvovan.mp.shared.generated.resources.balloon_back_cd
import ua.fenvovan.mp.shared.generated.resources.balloon_dictionary_topic_lookup_cd
import ua.fenvovan.mp.shared.generated.resources.balloon_find_in_text_cd
import ua.fenvovan.mp.shared.generated.resources.balloon_search_in_modules_cd
import ua.fenvovan.mp.shared.generated.resources.balloon_switch_to_window_cd
import ua.fenvovan.mp.shared.generated.resources.commentary_window_normalize
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_control_button_switch_mode
import ua.fenvovan.mp.shared.generated.resources.item_favorite_dictionary_topic
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_expand_window
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_open_favorites

/**
 * Square size shared by every button in both composables, including the overflow trigger, so the
 * inline row and the popup row measure the same.
 */
internal val BalloonUnderButtonSize = 32.dp

/**
 * Buttons appear left to right in a fixed order. Face switch, favorite and dictionary lookup
 * appear only when their callbacks are non-null. Back, find, search and window are always present.
 * The expand and normalize defaults are remembered no-op lambdas, so a caller that omits them gets
 * a stable instance across recompositions.
 */
@Composable
internal fun ModuleHtmlArticleBalloonButtons(
    backEnabled: Boolean,
    onBack: () -> Unit,
    onFindInText: () -> Unit,
    onSearchInModules: () -> Unit,
    onSwitchToWindow: () -> Unit,
    searchInModulesIcon: ImageVector,
    modifier: Modifier = Modifier,
    onSwitchFace: (() -> Unit)? = null,
    strongLexiconMode: Boolean = false,
    onDictionaryTopicLookup: (() -> Unit)? = null,
    dictionaryTopicLookupIcon: ImageVector = FenvoVanIcons.menuDictionarySearch,
    favoriteEnabled: Boolean = false,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    onOpenFavorites: (() -> Unit)? = null,
    favoriteContentDescription: String = "",
    expandedToHost: Boolean = false,
    onExpandToHost: () -> Unit = remember { { } },
    onNormalizeFromHost: () -> Unit = remember { { } },
) {
    // The window button at the end of the row is given this interaction source, so its pressed
    // state can be read here; without passing it to that button, expandStitchPressed would never
    // turn true.
    val expandStitchInteraction = remember { MutableInteractionSource() }
    val expandStitchPressed by expandStitchInteraction.collectIsPressedAsState()
    // While pressed, the window button shows the icon of its long-press action.
    val balloonWindowExpandStitchIcon =
        if (expandedToHost) {
            FenvoVanIcons.collapseAll
        } else if (expandStitchPressed) {
            FenvoVanIcons.expandAll
        } else {
            FenvoVanIcons.expandMore
        }
    // Read once and used only for the highlight background of the face switch and favorite
    // buttons.
    val windowControl = windowControlStyleColors()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Clipping before the background makes the highlight follow the rounded button corners.
        // With no highlight, the plain Modifier adds nothing, so the Box only clips.
        if (onSwitchFace != null) {
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
                        .then(
                            if (strongLexiconMode) {
                                // Highlighted when strongLexiconMode is true, marking the current
                                // face of the switch.
                                Modifier.background(windowControl.windowControlHighlightedButtonBackground)
                            } else {
                                Modifier
                            },
                        ),
            ) {
                SquareIconButton(
                    onClick = onSwitchFace,
                    imageVector = FenvoVanIcons.numbers,
                    contentDescription = stringResource(Res.string.dictionary_window_control_button_switch_mode),
                    buttonSize = BalloonUnderButtonSize,
                    iconSize = UiDimensions.smallIconSize,
                )
            }
        }
        // The favorite highlight follows isFavorite and the enabled state follows favoriteEnabled,
        // independently. A favorite can therefore show highlighted yet be disabled.
        if (onToggleFavorite != null) {
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
                        .then(
                            if (isFavorite) {
                                Modifier.background(windowControl.windowControlHighlightedButtonBackground)
                            } else {
                                Modifier
                            },
                        ),
            ) {
                // A tap toggles the favorite and a long press opens the favorites list. The
                // long-press tip is built from the generic action template filled with the "open
                // favorites" text.
                SquareIconButton(
                    onClick = onToggleFavorite,
                    onLongClick = onOpenFavorites,
                    longPressText =
                        stringResource(
                            Res.string.tip_long_touch_action,
                            stringResource(Res.string.tip_long_touch_open_favorites),
                        ),
                    imageVector = FenvoVanIcons.originalStarDot,
                    contentDescription =
                        favoriteContentDescription.takeIf { !it.isBlank() }
                            ?: stringResource(Res.string.item_favorite_dictionary_topic),
                    buttonSize = BalloonUnderButtonSize,
                    enabled = favoriteEnabled,
                    iconSize = UiDimensions.smallIconSize,
                )
            }
        }
        // Always shown, but greyed out when backEnabled is false.
        SquareIconButton(
            onClick = onBack,
            imageVector = FenvoVanIcons.arrowBack,
            contentDescription = stringResource(Res.string.balloon_back_cd),
            buttonSize = BalloonUnderButtonSize,
            iconSize = UiDimensions.smallIconSize,
            enabled = backEnabled,
        )
        SquareIconButton(
            onClick = onFindInText,
            imageVector = FenvoVanIcons.findInPage,
            contentDescription = stringResource(Res.string.balloon_find_in_text_cd),
            buttonSize = BalloonUnderButtonSize,
            iconSize = UiDimensions.smallIconSize,
        )
        // The icon comes from the caller and defaults to menuDictionarySearch.
        if (onDictionaryTopicLookup != null) {
            SquareIconButton(
                onClick = onDictionaryTopicLookup,
                imageVector = dictionaryTopicLookupIcon,
                contentDescription = stringResource(Res.string.balloon_dictionary_topic_lookup_cd),
                buttonSize = BalloonUnderButtonSize,
                iconSize = UiDimensions.smallIconSize,
            )
        }
        // The icon is supplied by the caller, since this parameter has no default.
        SquareIconButton(
            onClick = onSearchInModules,
            imageVector = searchInModulesIcon,
            contentDescription = stringResource(Res.string.balloon_search_in_modules_cd),
            buttonSize = BalloonUnderButtonSize,
            iconSize = UiDimensions.smallIconSize,
        )
        // Two modes. When not expanded, a tap calls onSwitchToWindow and a long press calls
        // onExpandToHost with the "expand window" tip. When expanded, both tap and long press call
        // onNormalizeFromHost with the "normalize" tip. The content description stays the same in
        // both modes.
        SquareIconButton(
            onClick = if (expandedToHost) onNormalizeFromHost else onSwitchToWindow,
            imageVector = balloonWindowExpandStitchIcon,
            contentDescription = stringResource(Res.string.balloon_switch_to_window_cd),
            buttonSize = BalloonUnderButtonSize,
            iconSize = UiDimensions.smallIconSize,
            onLongClick = if (expandedToHost) onNormalizeFromHost else onExpandToHost,
            longPressText =
                if (expandedToHost) {
                    stringResource(
                        Res.string.tip_long_touch_action,
                        stringResource(Res.string.commentary_window_normalize),
                    )
                } else {
                    stringResource(
                        Res.string.tip_long_touch_action,
                        stringResource(Res.string.tip_long_touch_expand_window),
                    )
                },
            interactionSource = expandStitchInteraction,
        )
    }
}

/**
 * Overflow variant of [ModuleHtmlArticleBalloonButtons]: a single [FenvoVanIcons.moreVertical] button
 * opens the actions in a popup; each action also closes the popup.
 */
@Composable
internal fun ModuleHtmlArticleBalloonActionsOverflow(
    backEnabled: Boolean,
    onBack: () -> Unit,
    onFindInText: () -> Unit,
    onSearchInModules: () -> Unit,
    onSwitchToWindow: () -> Unit,
    searchInModulesIcon: ImageVector,
    onSwitchFace: (() -> Unit)? = null,
    strongLexiconMode: Boolean = false,
    onDictionaryTopicLookup: (() -> Unit)? = null,
    dictionaryTopicLookupIcon: ImageVector = FenvoVanIcons.menuDictionarySearch,
    favoriteEnabled: Boolean = false,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    onOpenFavorites: (() -> Unit)? = null,
    favoriteContentDescription: String = "",
    expandedToHost: Boolean = false,
    onExpandToHost: () -> Unit = remember { { } },
    onNormalizeFromHost: () -> Unit = remember { { } },
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Supplies the balloon background colour for the popup surface below.
    val colors = interfaceStyleColors()
    val overflowMoreInteraction = remember { MutableInteractionSource() }
    // Converts BalloonContentPadding to whole pixels at the current density, rounding. For
    // example, 4.5dp at density 1.5 is 6.75px, which becomes 7.
    val balloonContentVerticalPaddingPx = LocalDensity.current.run { BalloonContentPadding.roundToPx() }
    // Keyed on the pixel value, so the position provider is rebuilt only when that value changes,
    // such as after a density change.
    val leftOfAnchorBottomAligned = remember(balloonContentVerticalPaddingPx) {
        LeftOfAnchorBottomAlignedPopupPositionProvider(balloonContentVerticalPaddingPx)
    }
    // One lambda serves both the back handler and the popup's dismiss request. It stays the same
    // instance until the caller passes a different onExpandedChange.
    val dismissMenu = remember(onExpandedChange) { { onExpandedChange(false) } }

    Box(modifier = modifier) {
        // The trigger only asks the caller to open the menu. If the caller does not set `expanded`
        // to true in response, nothing opens.
        SquareIconButton(
            onClick = remember(onExpandedChange) { { onExpandedChange(true) } },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.balloon_actions_menu_cd),
            interactionSource = overflowMoreInteraction,
            buttonSize = BalloonUnderButtonSize,
            iconSize = UiDimensions.smallIconSize,
        )
        // The back handler is composed only while the menu is open, so back is routed to
        // dismissMenu just in that state.
        if (expanded) {
            OverlayBackHandler(onBack = dismissMenu)
            Popup(
                popupPositionProvider = leftOfAnchorBottomAligned,
                onDismissRequest = dismissMenu,
                properties = PopupProperties(focusable = true),
            ) {
                // Each wrapper first reports the menu closed and then runs the action. Optional
                // callbacks stay null when absent, so the row inside the popup hides the same
                // buttons the caller left out.
                val onSwitchFaceAndDismiss =
                    onSwitchFace?.let { lift ->
                        remember(onExpandedChange, lift) {
                            {
                                onExpandedChange(false)
                                lift()
                            }
                        }
                    }
                // Back is wrapped even when disabled. backEnabled is still passed below, so the
                // button stays greyed out.
                val onBackAndDismiss =
                    remember(onExpandedChange, onBack) {
                        {
                            onExpandedChange(false)
                            onBack()
                        }
                    }
                val onFindInTextAndDismiss =
                    remember(onExpandedChange, onFindInText) {
                        {
                            onExpandedChange(false)
                            onFindInText()
                        }
                    }
                val onSearchInModulesAndDismiss =
                    remember(onExpandedChange, onSearchInModules) {
                        {
                            onExpandedChange(false)
                            onSearchInModules()
                        }
                    }
                // Used as the window button's tap action only when expandedToHost is false.
                val onSwitchToWindowAndDismiss =
                    remember(onExpandedChange, onSwitchToWindow) {
                        {
                            onExpandedChange(false)
                            onSwitchToWindow()
                        }
                    }
                val onDictionaryTopicLookupAndDismiss =
                    onDictionaryTopicLookup?.let { lift ->
                        remember(onExpandedChange, lift) {
                            {
                                onExpandedChange(false)
                                lift()
                            }
                        }
                    }
                val onToggleFavoriteAndDismiss =
                    onToggleFavorite?.let { lift ->
                        remember(onExpandedChange, lift) {
                            {
                                onExpandedChange(false)
                                lift()
                            }
                        }
                    }
                // Passed as the favorite button's long-press action, so opening favorites also
                // closes the menu.
                val onOpenFavoritesAndDismiss =
                    onOpenFavorites?.let { lift ->
                        remember(onExpandedChange, lift) {
                            {
                                onExpandedChange(false)
                                lift()
                            }
                        }
                    }
                // Expand and normalize have non-null defaults, so they are always wrapped, unlike
                // the optional callbacks.
                val onExpandToHostAndDismiss =
                    remember(onExpandedChange, onExpandToHost) {
                        {
                            onExpandedChange(false)
                            onExpandToHost()
                        }
                    }
                // When expandedToHost is true, this single wrapper handles both the tap and the
                // long press of the window button.
                val onNormalizeFromHostAndDismiss =
                    remember(onExpandedChange, onNormalizeFromHost) {
                        {
                            onExpandedChange(false)
                            onNormalizeFromHost()
                        }
                    }
                // A shadow from panelElevationDp and zero tonal elevation keep the balloon colour
                // unchanged while lifting the menu visually.
                Surface(
                    shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
                    color = colors.balloonBackground,
                    tonalElevation = 0.dp,
                    shadowElevation = panelElevationDp(),
                ) {
                    // Reuses the inline row. Every non-callback value passes through unchanged,
                    // and no modifier is given, so the row takes its default Modifier inside the
                    // surface.
                    ModuleHtmlArticleBalloonButtons(
                        backEnabled = backEnabled,
                        onBack = onBackAndDismiss,
                        onFindInText = onFindInTextAndDismiss,
                        onSearchInModules = onSearchInModulesAndDismiss,
                        onSwitchToWindow = onSwitchToWindowAndDismiss,
                        searchInModulesIcon = searchInModulesIcon,
                        onSwitchFace = onSwitchFaceAndDismiss,
                        strongLexiconMode = strongLexiconMode,
                        onDictionaryTopicLookup = onDictionaryTopicLookupAndDismiss,
                        dictionaryTopicLookupIcon = dictionaryTopicLookupIcon,
                        favoriteEnabled = favoriteEnabled,
                        isFavorite = isFavorite,
                        onToggleFavorite = onToggleFavoriteAndDismiss,
                        onOpenFavorites = onOpenFavoritesAndDismiss,
                        favoriteContentDescription = favoriteContentDescription,
                        expandedToHost = expandedToHost,
                        onExpandToHost = onExpandToHostAndDismiss,
                        onNormalizeFromHost = onNormalizeFromHostAndDismiss,
                    )
                }
            }
        }
    }
}
