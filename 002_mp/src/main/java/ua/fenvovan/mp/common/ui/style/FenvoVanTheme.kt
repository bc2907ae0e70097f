package ua.fenvovan.mp.common.ui.style

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles of the interface, read inside composition. */
object FenvoVanTheme {
    val typography: FenvoVanTypography
        @Composable get() = FenvoVanTypography(text = MaterialTheme.typography.bodyMedium)
}

@Immutable
class FenvoVanTypography(
    /** Body text of the interface. */
    val text: TextStyle,
)

/** Fixed text styles, usable outside composition. */
object FenvoVanTypographyTokens {
    /** Material 3 title medium: 16 sp, medium weight, 24 sp line height. */
    val titleMdM3: TextStyle = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 24.sp,
        letterSpacing = 0.15.sp,
    )
}

/** Whether night colors are in use, as state that follows the appearance night mode. */
class NightMode(val isNight: State<Boolean>)

object LocalNightMode {
    val current: NightMode
        @Composable get() = NightMode(rememberUpdatedState(useAppearanceNightMode()))
}
