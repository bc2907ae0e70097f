/*
 * Desktop lifecycle observers accept their callbacks but never call them.
 */
package ua.fenvovan.mp.app

import androidx.compose.runtime.Composable

@Composable
fun ObserveAppMovedToBackground(onMovedToBackground: () -> Unit) = Unit

@Composable
fun ObserveAppBecameForeground(onBecameForeground: () -> Unit) = Unit
