/*
 * Creates one ContentWidthText per call site and keeps it across recompositions.
 */
@file:JvmName("ContentWidthTextKt")

package ua.fenvovan.mp.common.ui.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberContentWidthText(): ContentWidthText = remember { ContentWidthText() }
