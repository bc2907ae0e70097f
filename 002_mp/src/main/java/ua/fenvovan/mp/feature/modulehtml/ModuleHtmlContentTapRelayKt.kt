/*
 * Provides an optional tap relay to composables, with null as the default when none is supplied.
 */
@file:JvmName("ModuleHtmlContentTapRelayKt")

package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.staticCompositionLocalOf

val LocalModuleHtmlContentTapRelay = staticCompositionLocalOf<ModuleHtmlContentTapRelay?> { null }
