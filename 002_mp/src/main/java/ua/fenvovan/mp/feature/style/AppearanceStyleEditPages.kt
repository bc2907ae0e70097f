package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import kotlin.math.roundToInt

private val EditGroupSpacing = 16.dp

/**
 * Each line spacing adjustment moves the ratio by this amount, then the result is rounded to two
 * decimals.
 */
private const val LineSpacingRatioStep = 0.05f

private const val LineSpacingRatioDecimals = 2

/**
 * Must equal 10 raised to LineSpacingRatioDecimals, so change the two together.
 */
private const val LineSpacingRatioRoundingScale = 100f

/**
 * Rounds to two decimals so repeated steps don't build up float drift, e.g. 1.2000001 * 100 =
 * 120.00001, which rounds to 120 and gives 1.2. NaN makes roundToInt throw.
 */
private fun Float.roundedLineSpacingRatio(): Float =
    (this * LineSpacingRatioRoundingScale).roundToInt() / LineSpacingRatioRoundingScale

@Composable
fun AppearanceStyleEditPageContent(
    editPage: AppearanceStyleEditPage,
    draftStyle: AppearanceStyle,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: Map<String, Boolean>,
    scrollState: ScrollState,
    availableFonts: List<String>,
    onApplyChange: (label: String, appearance: AppearanceStyle) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller owns scrollState, so the scroll position is kept outside this composable.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(EditGroupSpacing),
    ) {
        // The when has no else branch, so adding an AppearanceStyleEditPage value needs a matching
        // branch here.
        when (editPage) {
            // This page edits two sections, interfaceAppearance and books, and each has its own
            // callback. Every handler gets the whole draftStyle along with the label and the
            // updated section.
            AppearanceStyleEditPage.INTERFACE -> {
                InterfaceEditPage(
                    interfaceAppearance = draftStyle.interfaceAppearance,
                    books = draftStyle.books,
                    mode = previewAppearanceMode,
                    expandedGroups = expandedGroups,
                    onInterfaceChange = { label, updated ->
                        onInterfaceAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                    onBooksChange = { label, updated ->
                        onBooksAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                )
            }
            AppearanceStyleEditPage.BIBLE -> {
                BibleEditPage(
                    bible = draftStyle.bible,
                    mode = previewAppearanceMode,
                    expandedGroups = expandedGroups,
                    availableFonts = availableFonts,
                    onChange = { label, updated ->
                        onBibleAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                )
            }
            AppearanceStyleEditPage.STUDY -> {
                StudyEditPage(
                    study = draftStyle.study,
                    mode = previewAppearanceMode,
                    expandedGroups = expandedGroups,
                    availableFonts = availableFonts,
                    onChange = { label, updated ->
                        onStudyAppearanceChange(onApplyChange, draftStyle, label, updated)
                    },
                )
            }
        }
    }
}

/**
 * The field keys must match these strings exactly. Any other key throws IllegalStateException
 * through error(), so a new color field needs its own branch here.
 */
private fun interfaceColorPreviewTarget(field: String): AppearanceStylePreviewTarget =
    when (field) {
        "background" -> AppearanceStylePreviewTarget.InterfaceBackground
        "panelBackground" -> AppearanceStylePreviewTarget.InterfacePanelBackground
        "foreground" -> AppearanceStylePreviewTarget.InterfaceForeground
        "ancillaryText" -> AppearanceStylePreviewTarget.InterfaceAncillaryText
        "hyperlink" -> AppearanceStylePreviewTarget.InterfaceHyperlink
        "separator" -> AppearanceStylePreviewTarget.InterfaceSeparator
        "balloonBackground" -> AppearanceStylePreviewTarget.InterfaceBalloonBackground
        "selectionForeground" -> AppearanceStylePreviewTarget.InterfaceSelectionForeground
        "selectionBackground" -> AppearanceStylePreviewTarget.InterfaceSelectionBackground
        "primaryActionForeground" -> AppearanceStylePreviewTarget.InterfacePrimaryActionForeground
        "primaryActionBackground" -> AppearanceStylePreviewTarget.InterfacePrimaryActionBackground
        "secondaryActionForeground" -> AppearanceStylePreviewTarget.InterfaceSecondaryActionForeground
        "destructiveActionForeground" -> AppearanceStylePreviewTarget.InterfaceDestructiveActionForeground
        "destructiveActionBackground" -> AppearanceStylePreviewTarget.InterfaceDestructiveActionBackground
        else -> error("Unknown interface color field: $field")
    }
