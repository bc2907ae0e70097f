/*
 * Builds the callback that module HTML uses to open content full screen, and exposes composition
 * locals that supply the shared controller (null by default) and a flag that defaults to true. The
 * callback passes every HTML string to onShowFullScreenHtml first.
 */
@file:JvmName("ModuleHtmlFullScreenControllerKt")

package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalModuleHtmlFullScreenController = staticCompositionLocalOf<ModuleHtmlFullScreenController?> { null }
internal val LocalShowFullScreenNormalizationButton = compositionLocalOf { true }

internal fun moduleHtmlShowFullScreenHtmlHandler(
    controller: ModuleHtmlFullScreenController?,
    sourceModuleAbbreviation: String?,
    htmlStyle: String,
    onHyperlinkClick: (String) -> Unit,
    onShowFullScreenHtml: (String) -> Unit
): (String) -> Unit = { htmlWithPossibleIncludes ->
    onShowFullScreenHtml(htmlWithPossibleIncludes)
    val moduleAbbreviation = sourceModuleAbbreviation?.trim().orEmpty()
    if (
        controller != null &&
        moduleAbbreviation.isNotEmpty() &&
        htmlWithPossibleIncludes.isNotBlank()
    ) {
        // Reached only with a controller, a non-empty trimmed abbreviation and non-blank HTML;
        // show repeats these checks itself.
        controller.show(
            ModuleHtmlFullScreenRequest(
                moduleAbbreviation = moduleAbbreviation,
                htmlStyle = htmlStyle,
                bodyHtmlWithIncludes = htmlWithPossibleIncludes,
                onHyperlinkClick = onHyperlinkClick
            )
        )
    }
}
