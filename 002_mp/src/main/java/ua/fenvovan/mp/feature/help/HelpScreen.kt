/*
 * Builds the help dialog as one scrollable list: an app info row first, then, for each entry of
 * the fixed HELP_SECTIONS list, a heading followed by clickable link rows. The screen holds no
 * state of its own beyond the list's scroll state, which the LazyColumn and the overlaid scrollbar
 * share so the bar follows the scroll position. Every action goes out through the caller's
 * callbacks: links with a page go to onOpenPage, the link without one goes to onOpenTroubleshoot,
 * and the copy button and both close paths call onCopyVersion and onDismiss.
 */
package ua.fenvovan.mp.feature.help

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_name
import ua.fenvovan.mp.shared.generated.resources.help_copy_version
import ua.fenvovan.mp.shared.generated.resources.help_dialog_title
import ua.fenvovan.mp.shared.generated.resources.help_link_blog
import ua.fenvovan.mp.shared.generated.resources.help_link_blog_description
import ua.fenvovan.mp.shared.generated.resources.help_link_contacts
import ua.fenvovan.mp.shared.generated.resources.help_link_contacts_description
import ua.fenvovan.mp.shared.generated.resources.help_link_extra_registries
import ua.fenvovan.mp.shared.generated.resources.help_link_extra_registries_description
import ua.fenvovan.mp.shared.generated.resources.help_link_guides
import ua.fenvovan.mp.shared.generated.resources.help_link_guides_description
import ua.fenvovan.mp.shared.generated.resources.help_link_home
import ua.fenvovan.mp.shared.generated.resources.help_link_home_description
import ua.fenvovan.mp.shared.generated.resources.help_link_how_to
import ua.fenvovan.mp.shared.generated.resources.help_link_how_to_description
import ua.fenvovan.mp.shared.generated.resources.help_link_modules
import ua.fenvovan.mp.shared.generated.resources.help_link_modules_description
import ua.fenvovan.mp.shared.generated.resources.help_link_privacy
import ua.fenvovan.mp.shared.generated.resources.help_link_privacy_description
import ua.fenvovan.mp.shared.generated.resources.help_link_releases
import ua.fenvovan.mp.shared.generated.resources.help_link_releases_description
import ua.fenvovan.mp.shared.generated.resources.help_link_search
import ua.fenvovan.mp.shared.generated.resources.help_link_search_description
import ua.fenvovan.mp.shared.generated.resources.help_link_sync
import ua.fenvovan.mp.shared.generated.resources.help_link_sync_description
import ua.fenvovan.mp.shared.generated.resources.help_link_tips
import ua.fenvovan.mp.shared.generated.resources.help_link_tips_description
import ua.fenvovan.mp.shared.generated.resources.help_link_troubleshoot
import ua.fenvovan.mp.shared.generated.resources.help_link_troubleshoot_description
import ua.fenvovan.mp.shared.generated.resources.help_section_about
import ua.fenvovan.mp.shared.generated.resources.help_section_learn
import ua.fenvovan.mp.shared.generated.resources.help_section_modules
import ua.fenvovan.mp.shared.generated.resources.help_section_news
import ua.fenvovan.mp.shared.generated.resources.help_version
import ua.fenvovan.mp.shared.generated.resources.fenvovan_mp

/**
 * Icon size shared by the app image in AppInfo; the name and version column takes the rest of the
 * row width next to it.
 */
private val APP_ICON_SIZE = 64.dp

// A link without a page opens the troubleshooting screen instead of a site page.
private val HELP_SECTIONS = listOf(
    HelpSection(
        Res.string.help_section_learn,
        listOf(
            HelpLink(SitePage.GUIDES, Res.string.help_link_guides, Res.string.help_link_guides_description),
            HelpLink(SitePage.HOW_TO, Res.string.help_link_how_to, Res.string.help_link_how_to_description),
            HelpLink(SitePage.TIPS, Res.string.help_link_tips, Res.string.help_link_tips_description),
            HelpLink(SitePage.SEARCH, Res.string.help_link_search, Res.string.help_link_search_description),
            HelpLink(SitePage.SYNCHRONIZATION, Res.string.help_link_sync, Res.string.help_link_sync_description),
        ),
    ),
    HelpSection(
        Res.string.help_section_news,
        listOf(
            HelpLink(SitePage.RELEASES, Res.string.help_link_releases, Res.string.help_link_releases_description),
            HelpLink(SitePage.BLOG, Res.string.help_link_blog, Res.string.help_link_blog_description),
        ),
    ),
    HelpSection(
        Res.string.help_section_modules,
        listOf(
            HelpLink(SitePage.MODULES, Res.string.help_link_modules, Res.string.help_link_modules_description),
            HelpLink(
                SitePage.EXTRA_REGISTRIES,
                Res.string.help_link_extra_registries,
                Res.string.help_link_extra_registries_description,
            ),
        ),
    ),
    HelpSection(
        Res.string.help_section_about,
        listOf(
            HelpLink(SitePage.PRIVACY, Res.string.help_link_privacy, Res.string.help_link_privacy_description),
            HelpLink(SitePage.HOME, Res.string.help_link_home, Res.string.help_link_home_description),
            HelpLink(null, Res.string.help_link_troubleshoot, Res.string.help_link_troubleshoot_description),
            HelpLink(SitePage.CONTACTS, Res.string.help_link_contacts, Res.string.help_link_contacts_description),
        ),
    ),
)

/**
 * Help dialog: app info followed by sections of links to site pages.
 */
@Composable
fun HelpScreen(
    hostSize: IntSize,
    /** Version string shown next to the app name. */
    appVersion: String,
    onOpenPage: (SitePage) -> Unit,
    onOpenTroubleshoot: () -> Unit,
    onCopyVersion: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so the scroll position survives recomposition; this one instance must go to both
    // the LazyColumn and LazyListScrollBar, or the bar would track a different list.
    val listState = rememberLazyListState()
    // hostSize and onDismiss pass straight through, and the header's close action uses the same
    // onDismiss, so both ways of closing reach the caller.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = dialogListBodyPadding(),
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.help_dialog_title),
                onDismiss = onDismiss,
            )
        },
    ) {
        // The Box stacks its children, and the scrollbar is declared after the list, so it is
        // drawn on top of the list rather than taking layout space beside it.
        Box(modifier = Modifier.fillMaxSize()) {
            // @formatter:off
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                // @formatter:on
                item(key = "app") {
                    // The fixed key "app" cannot collide with the section keys below because those
                    // all start with "section-".
                    AppInfo(
                        appVersion = appVersion,
                        onCopyVersion = onCopyVersion,
                    )
                }
                // Sections are flattened into one lazy list. With the current data, 4 sections
                // holding 5, 2, 2 and 4 links give 1 + 4 + 13 = 18 items.
                for (section in HELP_SECTIONS) {
                    // Keys must be unique across the whole LazyColumn, which throws on duplicates.
                    // The section key comes from the title resource's key, so two sections must
                    // not share a title.
                    item(key = "section-${section.title.key}") {
                        // The title resource is resolved inside the item, so it follows the
                        // current locale on recomposition.
                        SectionTitle(stringResource(section.title))
                    }
                    // Link keys share one key space with the "app" and section keys across all
                    // sections, so each link's key must be distinct list-wide. In the click
                    // handler, a non-null page is passed to onOpenPage, which returns Unit, a
                    // non-null value, so the elvis branch is skipped. Only a null page skips the
                    // let and reaches onOpenTroubleshoot.
                    items(section.links, key = { it.key }) { link ->
                        LinkRow(
                            link = link,
                            onClick = {
                                link.page?.let(onOpenPage) ?: onOpenTroubleshoot()
                            },
                        )
                    }
                }
            }
            // Reads the same listState as the LazyColumn to size and place itself.
            LazyListScrollBar(listState)
        }
    }
}

/**
 * Header row of the list: app image, the name in black weight, a fixed subtitle, and the version
 * line with a copy button.
 */
@Composable
private fun AppInfo(
    appVersion: String,
    onCopyVersion: () -> Unit,
) {
    // Colors are read once and reused by every text and the button tint in this row.
    val colors = interfaceStyleColors()
    // @formatter:off
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogListItemPadding()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
    ) {
        // @formatter:on
        Image(
            painter = painterResource(Res.drawable.fenvovan_mp),
            contentDescription = null,
            modifier = Modifier.size(APP_ICON_SIZE),
        )
        // @formatter:off
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // @formatter:on
            Text(
                text = stringResource(Res.string.app_name),
                color = colors.foreground,
                maxLines = 1,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black),
            )
            // A fixed literal, unlike the other texts, so it is not looked up in the string
            // resources.
            Text(
                text = "Multiplatform",
                color = colors.hyperlink,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium.copy(fontStyle = FontStyle.Italic),
            )
            // Centers the version text and the copy button on each other, since the button is
            // taller than a labelLarge line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The version string is passed as the format argument of the help_version
                // resource.
                Text(
                    text = stringResource(Res.string.help_version, appVersion),
                    color = colors.ancillaryText,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The button only invokes onCopyVersion; the caller does the actual copying. The
                // resource text gives screen readers a label for an icon-only control.
                SquareIconButton(
                    onClick = onCopyVersion,
                    imageVector = FenvoVanIcons.copy,
                    contentDescription = stringResource(Res.string.help_copy_version),
                    tint = colors.ancillaryText,
                )
            }
        }
    }
}

/**
 * Section heading in the ancillary color, with extra top space so each section is visibly apart
 * from the previous section's last link.
 */
@Composable
private fun SectionTitle(title: String) {
    // The two padding modifiers add up, so the top gap is the standard item padding plus spaceMd.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogListItemPadding())
            .padding(top = UiDimensions.spaceMd),
        color = interfaceStyleColors().ancillaryText,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * One link entry, with the title in the hyperlink color and the description beneath it. The whole
 * column is the click target, marked with Role.Button for accessibility services.
 */
@Composable
private fun LinkRow(
    link: HelpLink,
    onClick: () -> Unit,
) {
    // Padding is applied after clickable in the chain, so the touch area and ripple cover the
    // padded space, not just the text.
    val colors = interfaceStyleColors()
    // @formatter:off
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick, role = Role.Button)
            .padding(dialogListItemPadding(UiDimensions.spaceSm)),
    ) {
        // @formatter:on
        Text(
            text = stringResource(link.title),
            color = colors.hyperlink,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The description uses the smaller ancillary style, so the title reads as the link and the
        // description as its explanation.
        Text(
            text = stringResource(link.description),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
