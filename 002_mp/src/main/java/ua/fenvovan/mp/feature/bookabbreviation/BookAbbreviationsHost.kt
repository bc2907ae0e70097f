/*
 * Connects the book-abbreviations screen to its view model inside Compose. Caller inputs become an
 * Open event, view model state is collected and handed to the screen, and one-shot commands from
 * the view model become caller callbacks or a share request. A share request waits in pendingShare
 * until its localized strings are resolved and the share call returns.
 */
package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.di.BookAbbreviationsFeatureDependencies
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_share_body
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_share_subject

@Composable
public fun BookAbbreviationsHost(
    dependencies: BookAbbreviationsFeatureDependencies,
    hostSize: IntSize,
    activeSetNames: List<String>,
    bibleModuleAbbreviation: String,
    displayLanguageCode: String,
    onActiveSetNamesChanged: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on dependencies, so a new dependencies object yields a new view model, which also
    // restarts the command collector below.
    val viewModel = remember(dependencies) {
        dependencies.viewModel()
    }
    val state by viewModel.state.collectAsState()
    // The collector outlives recompositions, so it reads these wrappers to call the caller's
    // latest lambdas without restarting.
    val onActiveSetNamesChangedState by rememberUpdatedState(onActiveSetNamesChanged)
    val onDismissState by rememberUpdatedState(onDismiss)
    var pendingShare by remember { mutableStateOf<BookAbbreviationsUiCommand.ShareSet?>(null) }

    // Open is resent only when these two keys change; a change to displayLanguageCode alone does
    // not send it.
    LaunchedEffect(activeSetNames, bibleModuleAbbreviation) {
        viewModel.onEvent(
            BookAbbreviationsUiEvent.Open(
                activeSetNames = activeSetNames,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
            ),
        )
    }
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is BookAbbreviationsUiCommand.ActiveSetNamesChanged -> onActiveSetNamesChangedState(
                    command.names,
                )
                is BookAbbreviationsUiCommand.ShareSet -> pendingShare = command
                BookAbbreviationsUiCommand.Dismiss -> onDismissState()
            }
        }
    }
    // stringResource is composable, so the subject and body are resolved here rather than inside
    // the effect.
    pendingShare?.let { share ->
        val subject = stringResource(Res.string.book_abbreviations_share_subject, share.setName)
        val body = stringResource(Res.string.book_abbreviations_share_body, share.setName)
        // Keyed on the share command, so a newer ShareSet cancels this effect and starts another.
        LaunchedEffect(share) {
            dependencies.textShare.shareWithAttachment(
                subject = subject,
                body = body,
                attachment = ShareAttachment(
                    fileName = share.fileName,
                    mimeType = "application/json",
                    bytes = share.bytes,
                ),
            )
            // Clearing the state removes this branch on the next composition, so each command is
            // shared once.
            pendingShare = null
        }
    }
    BookAbbreviationsScreen(
        hostSize = hostSize,
        state = state,
        languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
        displayLanguageCode = displayLanguageCode,
        onEvent = viewModel::onEvent,
    )
}
