/*
 * On desktop, the spell-check flag is ignored and content renders unchanged.
 */
package ua.fenvovan.mp.feature.note

import androidx.compose.runtime.Composable

@Composable
fun NoteSpellCheckImeEffect(
    spellCheckingEnabled: Boolean,
    content: @Composable () -> Unit,
) = content()
