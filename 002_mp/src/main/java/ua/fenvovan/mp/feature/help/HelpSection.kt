package ua.fenvovan.mp.feature.help

import org.jetbrains.compose.resources.StringResource

/** A titled group of [HelpLink]s. */
internal class HelpSection(
    val title: StringResource,
    val links: List<HelpLink>,
)
