@file:JvmName("BookSetSelectorViewModelKt")

package ua.fenvovan.mp.feature.bookset

/** How long a selected cell stays highlighted before the command is emitted. */
const val HIGHLIGHT_BEFORE_CLOSE_MS = 350L
