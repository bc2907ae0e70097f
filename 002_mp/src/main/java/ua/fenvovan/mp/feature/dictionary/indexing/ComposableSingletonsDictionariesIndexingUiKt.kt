/*
 * Holds three shared composable button contents, each showing one localized string from the
 * generated resources as Text inside a RowScope.
 */
package ua.fenvovan.mp.feature.dictionary.indexing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dictionaries_indexing_cancel
import ua.fenvovan.mp.shared.generated.resources.dictionaries_indexing_hide
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_troubleshoot

/** Button contents for the dictionary indexing UI. */
internal object `ComposableSingletons$DictionariesIndexingUiKt` {
  /**
   * Cancel label; softWrap off with maxLines 1 keeps it on a single line.
   */
  internal val `lambda$2061463266`: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.dictionaries_indexing_cancel), softWrap = false, maxLines = 1)
  }

  /**
   * Hide label, held to one unwrapped line like the cancel label.
   */
  internal val `lambda$_1215113424`: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.dictionaries_indexing_hide), softWrap = false, maxLines = 1)
  }

  /**
   * Unlike the other two labels, this one may wrap onto several lines.
   */
  internal val `lambda$952743366`: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.workspace_menu_troubleshoot))
  }
}
