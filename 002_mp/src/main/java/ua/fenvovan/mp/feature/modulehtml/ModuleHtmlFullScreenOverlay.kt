/*
 * Shows a full-screen HTML document above the rest of the UI whenever the controller holds a
 * request. A non-null request starts a build of the document using the current appearance style
 * and night mode. A failed or blank build dismisses the controller. Links pass to the request's
 * own handler and then close the overlay. A nested full-screen request replaces the current one
 * through the controller, while both back and the optional normalization button dismiss it.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.zIndex
import ua.fenvovan.mp.common.ui.control.FullScreenNormalizationButton
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDisplaySurface
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.profile.AppearanceMode

/**
 * Passed to zIndex so this box draws above its siblings in the same parent layout.
 */
private const val ModuleHtmlFullScreenZIndex = 11_500f

@Composable
fun ModuleHtmlFullScreenOverlay(
    controller: ModuleHtmlFullScreenController,
    composer: ModuleHtmlDocumentComposer,
    baseUrl: String?,
    modifier: Modifier = Modifier,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)? = { },
) {
    // A null request means nothing is shown, so everything below is skipped.
    val request = controller.request.collectAsState().value ?: return
    val appearance = LocalAppearanceStyle.current
    val nightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val showNormalizationButton = LocalShowFullScreenNormalizationButton.current
    // Keyed on the request, so a new request resets this to empty and shows nothing until its own
    // document is built, rather than the previous HTML.
    var html by remember(request) { mutableStateOf("") }

    // Rebuilds the document whenever the request, the appearance style or the night mode changes.
    LaunchedEffect(request, appearance, nightMode) {
        // Any exception from buildDocument becomes an empty string, which the blank check below
        // turns into a dismissal.
        html = runCatching {
            composer.buildDocument(
                moduleAbbreviation = request.moduleAbbreviation,
                bodyHtml = request.bodyHtmlWithIncludes,
                htmlStyle = request.htmlStyle,
                appearanceStyle = appearance,
                useNightMode = nightMode,
                surface = ModuleHtmlDisplaySurface.WINDOW,
            )
        }.getOrDefault("")
        if (html.isBlank()) {
            controller.dismiss()
        }
    }
    // While the first build is still running, html is empty, so the overlay and its back handler
    // are not composed yet.
    if (html.isBlank()) return

    OverlayBackHandler(
        onBack = controller::dismiss,
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(ModuleHtmlFullScreenZIndex)
            .background(Color.Black),
    ) {
        // Null word-activation arguments fall back to double tap and a no-op. A nested full-screen
        // request copies the current one, keeping its style, abbreviation and link handler and
        // swapping only the body HTML.
        ModuleHtmlDocumentContent(
            documentHtml = html,
            baseUrl = baseUrl,
            onHyperlinkClick = { href ->
                request.onHyperlinkClick(href)
                controller.dismiss()
            },
            onShowFullScreenHtml = { newHtml ->
                controller.show(request.copy(bodyHtmlWithIncludes = newHtml))
            },
            modifier = Modifier.fillMaxSize(),
            wordActivationMode = wordActivationMode ?: ModuleHtmlWordActivationMode.DOUBLE_TAP,
            onWordActivated = onWordActivated ?: {},
        )
        if (showNormalizationButton) {
            // The popup is not focusable and ignores back presses and outside clicks, so it closes
            // only when this overlay leaves composition.
            Popup(
                alignment = Alignment.TopEnd,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
            ) {
                // The display-cutout inset on the top and end sides keeps the button clear of a
                // notch in that corner.
                FullScreenNormalizationButton(
                    onClick = controller::dismiss,
                    modifier = Modifier
                        .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Top + WindowInsetsSides.End))
                        .padding(UiDimensions.spaceMd),
                    showText = true,
                )
            }
        }
    }
}
