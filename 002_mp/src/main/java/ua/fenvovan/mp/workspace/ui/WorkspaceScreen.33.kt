package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ua.fenvovan.mp.common.ui.style.ProvideInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.toMaterial3ColorScheme
import ua.fenvovan.mp.domain.style.AppearanceStyle

// Applies the interface colours and the Material theme around bible window content.
@Composable
private fun provideBibleWindowAppearanceStyleContent(
    resolvedStyle: AppearanceStyle,
    useNightMode: Boolean,
    content: @Composable () -> Unit
) {
    // MaterialTheme sits inside this provider, so the content sees both the interface colours and
    // the Material scheme.
    ProvideInterfaceStyleColors {
        // The Material scheme is built from the resolved style's interface colours and the
        // night-mode flag.
        MaterialTheme(
            colorScheme = toMaterial3ColorScheme(resolvedStyle.interfaceAppearance.colors, useNightMode),
            content = content
        )
    }
}
