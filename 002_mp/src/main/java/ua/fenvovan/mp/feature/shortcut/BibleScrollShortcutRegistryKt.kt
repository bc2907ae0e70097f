/*
 * Shares one remembered registry through a composition local and ties the registration of scroll
 * shortcut actions to the calling composable's lifetime.
 */
@file:JvmName("BibleScrollShortcutRegistryKt")

package ua.fenvovan.mp.feature.shortcut

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalBibleScrollShortcutRegistry = staticCompositionLocalOf<BibleScrollShortcutRegistry?> { null }

@Composable
internal fun rememberBibleScrollShortcutRegistry(): BibleScrollShortcutRegistry = remember { BibleScrollShortcutRegistry() }

@Composable
internal fun RegisterBibleScrollShortcutActions(actions: BibleScrollShortcutActions) {
    // Without a provided registry, nothing is registered.
    val registry = LocalBibleScrollShortcutRegistry.current ?: return
    // Keying on both re-registers when either changes, disposing and unregistering the previous
    // pair first.
    DisposableEffect(registry, actions) {
        registry.register(actions)
        onDispose { registry.unregister(actions) }
    }
}
