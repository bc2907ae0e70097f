package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.style.DayNightColor

// Shows the formatting popup selected by [popup] and forwards the style state to it;
// shows nothing when no popup is selected.
@Composable
private fun FormattingPopupHost(
  popup: NoteFormatPopup?,
  activeFormats: NoteInlineStyle,
  availableFonts: List<String>,
  underlineColors: List<DayNightColor>,
  annotationCategoryColors: List<DayNightColor>,
  useNightMode: Boolean,
  notesBaseFontSizeDp: Float,
  anchorPosition: InterfaceDropdownAnchorPosition,
  onDismiss: () -> Unit,
  onApplyFontFamily: (String) -> Unit,
  onApplyFontSizePx: (Int) -> Unit,
  onApplyFontColor: (Int) -> Unit,
  onApplyBackgroundColor: (Int) -> Unit,
) {
  // The when has no else branch, so a new NoteFormatPopup value needs its own branch here.
  when (popup) {
    // Emitting nothing drops any open popup from composition.
    null -> Unit
    // Only the font popup receives underline colors, the base font size and the font callbacks.
    NoteFormatPopup.FONT ->
      NoteFontFormatPopup(
        activeFormats = activeFormats,
        availableFonts = availableFonts,
        underlineColors = underlineColors,
        useNightMode = useNightMode,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
        anchorPosition = anchorPosition,
        onDismiss = onDismiss,
        onApplyFontFamily = onApplyFontFamily,
        onApplyFontSizePx = onApplyFontSizePx,
        onApplyFontColor = onApplyFontColor,
      )
    // Only annotation category colors and the background callback reach this popup; font settings
    // are not passed.
    NoteFormatPopup.BACKGROUND ->
      NoteBackgroundFormatPopup(
        activeFormats = activeFormats,
        annotationCategoryColors = annotationCategoryColors,
        useNightMode = useNightMode,
        anchorPosition = anchorPosition,
        onDismiss = onDismiss,
        onApplyBackgroundColor = onApplyBackgroundColor,
      )
  }
}
