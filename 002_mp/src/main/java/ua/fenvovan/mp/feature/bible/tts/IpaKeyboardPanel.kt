/*
 * Renders an on-screen keyboard for inserting IPA symbols. It has a header with a title and
 * backspace and close buttons, a row of mode chips, an optional row of category chips for modes
 * that have categories, and a scrolling area of titled key sections. IpaKeyboardPanel looks up the
 * selected mode in IpaKeyboardLayout, resolves which sections to show and hands every tap back
 * through the caller's callbacks. Apart from scroll positions it holds no state, so the caller
 * must store the mode and category ids and pass them back in for the view to change. Chip titles
 * come from string resources chosen by tab id.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_backspace_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_close_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_tab_consonants
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_tab_diacritics
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_tab_full
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_tab_minimal
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_tab_other
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_tab_prosody
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_tab_vowels
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_title

/**
 * Keys take their height and default minimum width from the shared minimum touch target, so they
 * match the tap size of other controls.
 */
private val IpaKeyMinSize = UiDimensions.minimumTouchTargetSize
private val IpaKeyInnerPadding = UiDimensions.spaceXs
private val IpaKeyGap = UiDimensions.spaceXs

/**
 * The selected ids are plain inputs, and chip taps only call onModeTabSelected or
 * onFullCategorySelected. Nothing changes on screen until the caller recomposes with the new ids.
 */
@Composable
fun IpaKeyboardPanel(
    selectedModeTabId: String,
    selectedFullCategoryId: String,
    onModeTabSelected: (String) -> Unit,
    onFullCategorySelected: (String) -> Unit,
    onInsert: (String) -> Unit,
    onBackspace: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val modeTab = IpaKeyboardLayout.modeTab(selectedModeTabId)
    // An unknown or stale selectedFullCategoryId falls back to the first category instead of
    // failing. Because first() throws on an empty list, a mode that reports hasCategories needs at
    // least one category tab.
    val sections = if (modeTab.hasCategories) {
        val category = modeTab.categoryTabs.firstOrNull { it.id == selectedFullCategoryId }
            ?: modeTab.categoryTabs.first()
        category.sections
    } else {
        modeTab.sections
    }

    // The header and chip rows keep their natural height, and the key column below takes whatever
    // height remains. This keeps the header and chips in place while only the keys scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .border(1.dp, colors.separator)
            .padding(start = 6.dp, top = UiDimensions.spaceXs, end = 6.dp, bottom = 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        ) {
            Text(
                text = stringResource(Res.string.tts_pronunciation_dialog_ipa_keyboard_title),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                style = MaterialTheme.typography.titleSmall,
            )
            SquareIconButton(
                onClick = onBackspace,
                imageVector = FenvoVanIcons.backspace,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_ipa_keyboard_backspace_cd),
            )
            SquareIconButton(
                onClick = onDismiss,
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_ipa_keyboard_close_cd),
            )
        }

        // Lists every mode tab in layout order, each paired with its localized title. The
        // highlight follows the resolved modeTab.id rather than the raw selectedModeTabId, so the
        // chip always matches the sections shown.
        IpaKeyboardChipRow(
            items = IpaKeyboardLayout.modeTabs.map { tab -> tab.id to ipaKeyboardModeTabTitle(tab.id) },
            selectedId = modeTab.id,
            onSelected = onModeTabSelected,
        )

        if (modeTab.hasCategories) {
            val categoryItems = modeTab.categoryTabs.map { tab -> tab.id to ipaKeyboardCategoryTitle(tab.id) }
            IpaKeyboardChipRow(
                items = categoryItems,
                selectedId = if (modeTab.categoryTabs.any { it.id == selectedFullCategoryId }) {
                    selectedFullCategoryId
                } else {
                    modeTab.categoryTabs.first().id
                },
                onSelected = onFullCategorySelected,
            )
        }

        // weight(1f) bounds this column to the leftover height, which verticalScroll needs before
        // it can scroll. Sections taller than that space then scroll instead of pushing the panel
        // past its bounds.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = UiDimensions.spaceXs),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        ) {
            sections.forEach { section ->
                Text(
                    text = section.title,
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Keys wrap onto new lines when a row is full, using the same gap between keys
                // horizontally and vertically.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(IpaKeyGap),
                    verticalArrangement = Arrangement.spacedBy(IpaKeyGap),
                ) {
                    section.keys.forEach { key ->
                        IpaKeyboardKey(
                            label = key.label,
                            onClick = { onInsert(key.insert) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a horizontally scrolling row of chips from (id, title) pairs. A chip is highlighted when
 * its id equals selectedId, so none is highlighted if nothing matches. A tap reports the chip's
 * id, not its title.
 */
@Composable
private fun IpaKeyboardChipRow(
    items: List<Pair<String, String>>,
    selectedId: String,
    onSelected: (String) -> Unit,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = UiDimensions.spaceXs),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { (id, title) ->
            val selected = id == selectedId
            Text(
                text = title,
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = if (selected) colors.selectionForeground else colors.separator,
                        shape = RoundedCornerShape(UiDimensions.iconButtonCornerRadius),
                    )
                    .background(
                        color = if (selected) colors.selectionBackground else colors.background,
                        shape = RoundedCornerShape(UiDimensions.iconButtonCornerRadius),
                    )
                    .clickable { onSelected(id) }
                    .padding(
                        horizontal = UiDimensions.spaceSm,
                        vertical = UiDimensions.spaceXs,
                    ),
                color = if (selected) colors.selectionForeground else colors.foreground,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Only "full" and "minimal" have their own titles; any other mode id shows the keyboard title
 * string instead.
 */
@Composable
private fun ipaKeyboardModeTabTitle(tabId: String): String =
    stringResource(
        when (tabId) {
            "full" -> Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_full
            "minimal" -> Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_minimal
            else -> Res.string.tts_pronunciation_dialog_ipa_keyboard_title
        },
    )

/**
 * Maps the five known category ids to their titles; any other id falls back to the keyboard title
 * string.
 */
@Composable
private fun ipaKeyboardCategoryTitle(tabId: String): String =
    stringResource(
        when (tabId) {
            "vowels" -> Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_vowels
            "consonants" -> Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_consonants
            "diacritics" -> Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_diacritics
            "prosody" -> Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_prosody
            "other" -> Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_other
            else -> Res.string.tts_pronunciation_dialog_ipa_keyboard_title
        },
    )

/**
 * Each key has a fixed height equal to the touch target, a minimum width that depends on its
 * label, and a centred label. Its tap area includes the inner padding.
 */
@Composable
private fun IpaKeyboardKey(
    label: String,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Labels of three or more characters get a wider key.
    val widthModifier = if (label.length >= 3) {
        Modifier.widthIn(min = 52.dp)
    } else {
        Modifier.widthIn(min = IpaKeyMinSize)
    }
    Box(
        modifier = widthModifier
            .height(IpaKeyMinSize)
            .border(1.dp, colors.separator, RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
            .clickable(onClick = onClick)
            .padding(IpaKeyInnerPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = colors.foreground,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
