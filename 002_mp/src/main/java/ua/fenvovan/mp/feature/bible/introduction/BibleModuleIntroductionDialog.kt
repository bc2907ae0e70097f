/*
 * Shows a module introduction in a dialog, with a header row holding the module abbreviation and a
 * close button, above the introduction HTML. Tapped links are resolved into actions: Bible
 * references go to the caller's callback, external URLs open through the platform URI handler, and
 * every other action kind is ignored. The body HTML and the link handler are remembered, so they
 * are rebuilt only when their keys change.
 */
package ua.fenvovan.mp.feature.bible.introduction

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.note.html.escapeHtmlText
import ua.fenvovan.mp.feature.modulehtml.InterfaceScaledModuleHtml

/** Bold **subject** line rendered above body HTML ([InterfaceScaledModuleHtml]). */
@Composable
fun BibleModuleIntroductionDialog(
    introduction: BibleModuleIntroduction,
    onBibleHyperlinkActivated: (BibleReference) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = interfaceStyleColors()
    val uriHandler = LocalUriHandler.current
    // Keyed on the whole introduction, so the string is rebuilt only when a different introduction
    // arrives, not on every recomposition.
    val bodyHtml = remember(introduction) {
        buildString {
            // A blank subject, such as "" or "   ", adds no paragraph. The subject is escaped so
            // characters like < or & show literally, while introduction.html is appended unescaped
            // as markup.
            if (introduction.subject.isNotBlank()) {
                append("<p><b>")
                append(escapeHtmlText(introduction.subject))
                append("</b></p>")
            }
            append(introduction.html)
        }
    }
    // Keyed on the callback and the URI handler, so a new callback from the caller replaces the
    // one captured earlier.
    val onHyperlinkActivated = remember(onBibleHyperlinkActivated, uriHandler) {
        fun handleLink(url: String) {
            // Any exception thrown by openUri is discarded by runCatching, so a link that cannot
            // be opened does nothing.
            when (val action = resolveHtmlContentHyperlinkAction(url, null)) {
                is HtmlContentHyperlinkAction.NavigateBible -> onBibleHyperlinkActivated(action.reference)
                is HtmlContentHyperlinkAction.OpenExternal -> runCatching { uriHandler.openUri(action.url) }
                is HtmlContentHyperlinkAction.Unsupported -> Unit
                is HtmlContentHyperlinkAction.OpenDictionary -> Unit
                is HtmlContentHyperlinkAction.OpenCommentary -> Unit
                is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> Unit
            }
        }
        { href: String -> handleLink(href) }
    }

    StandardDialog(
        onDismissRequest = onDismiss
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The title's weight(1f) takes the leftover width and pushes the close button to the
            // end, which uses the header edge inset instead of the horizontal padding.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = dialogHorizontalPadding(),
                        top = UiDimensions.dialogSectionSpacing,
                        end = UiDimensions.dialogHeaderEdgeInset
                    )
            ) {
                StandardDialogTitle(
                    introduction.moduleAbbreviation,
                    modifier = Modifier.weight(1f),
                    false
                )
                TaskDialogCloseIconButton(
                    onClick = onDismiss,
                    tint = colors.foreground
                )
            }

            // With weight(1f, fill = false), long HTML is limited to the height left under the
            // header, while short HTML keeps only its natural height.
            InterfaceScaledModuleHtml(
                html = bodyHtml,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                onHyperlinkClick = onHyperlinkActivated,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .padding(dialogContentPadding())
            )
        }
    }
}
