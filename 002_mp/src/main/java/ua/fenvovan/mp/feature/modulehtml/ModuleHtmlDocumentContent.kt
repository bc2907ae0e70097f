/*
 * Wraps moduleHtmlShowFullScreenHtmlHandler in a composable that keeps the handler across
 * recompositions and rebuilds it only when a key changes.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberModuleHtmlFullScreenBridgeHandler(
    sourceModuleAbbreviation: String?,
    htmlStyle: String,
    onHyperlinkClick: (String) -> Unit,
    onShowFullScreenHtml: (String) -> Unit,
): (String) -> Unit {
    val controller = LocalModuleHtmlFullScreenController.current
    // The lambdas are remember keys too, so passing a new lambda instance on each recomposition
    // builds a new handler each time.
    return remember(
        controller,
        sourceModuleAbbreviation,
        htmlStyle,
        onHyperlinkClick,
        onShowFullScreenHtml,
    ) {
        moduleHtmlShowFullScreenHtmlHandler(
            controller = controller,
            sourceModuleAbbreviation = sourceModuleAbbreviation,
            htmlStyle = htmlStyle,
            onHyperlinkClick = onHyperlinkClick,
            onShowFullScreenHtml = onShowFullScreenHtml,
        )
    }
}
