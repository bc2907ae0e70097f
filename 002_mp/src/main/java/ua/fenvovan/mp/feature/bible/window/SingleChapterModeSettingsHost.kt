/*
 * Lets the user edit single-chapter mode settings on a local draft and reports the result to the
 * caller only when the dialog is dismissed. Book info for the current module is loaded on the io
 * dispatcher. Depending on bookSetSelectionStart, either the settings dialog or the book-set
 * selection flow is shown, and that flow writes its normalized selection back into the draft. On
 * dismiss the outer onDismiss runs first, then onSettingsChange, but only if the draft differs
 * from settings.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.SingleChapterModeSettings
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost

@Composable
fun SingleChapterModeSettingsHost(
    dispatcherProvider: DispatcherProvider,
    moduleDataSource: BibleModuleRepository,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    settings: SingleChapterModeSettings,
    bibleModuleAbbreviation: String,
    currentBookNumber: Int?,
    bookAbbreviationResolver: BookAbbreviationResolver? = null,
    onSettingsChange: (SingleChapterModeSettings) -> Unit,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded from settings once; later changes to settings do not reset it, and every edit lands
    // here until dismiss.
    var draft by remember { mutableStateOf(settings) }
    // Null shows the settings dialog; a value opens the selection flow at that entry point.
    var bookSetSelectionStart by remember { mutableStateOf<BookSetSelectionFlowStart?>(null) }
    var bookInfos by remember { mutableStateOf(emptyList<BookSetBookInfo>()) }

    // Reloads whenever the module, the active abbreviation set names or the resolver changes,
    // cancelling any load still running.
    LaunchedEffect(bibleModuleAbbreviation, profilePrefs.bookAbbreviation.activeSetNames, bookAbbreviationResolver) {
        bookInfos = withContext(dispatcherProvider.io) {
            // The resolver may be null; the module-derived infos are still passed through the
            // overlay with the active set names.
            BookSetBookInfo.overlayDesiredAbbreviations(
                infos = runCatching {
                    // Any failure while listing descriptors yields an empty list, so the dialog
                    // still opens without books. A blank shortName falls back to title, so "" with
                    // title "Genesis" gives abbreviation "Genesis".
                    moduleDataSource.listBookDescriptors(bibleModuleAbbreviation)
                        .map { descriptor ->
                            BookSetBookInfo(
                                bookNumber = descriptor.bookNumber,
                                abbreviation = descriptor.shortName.ifBlank { descriptor.title },
                                title = descriptor.longName.ifBlank { descriptor.title }
                            )
                        }
                }.getOrDefault(emptyList()),
                moduleAbbreviation = bibleModuleAbbreviation,
                resolver = bookAbbreviationResolver,
                activeSetNames = profilePrefs.bookAbbreviation.activeSetNames
            )
        }
    }

    // Copied to a local val because a delegated state property cannot be smart-cast.
    val selectionStart = bookSetSelectionStart
    if (selectionStart != null) {
        // Dismissing the flow returns to the dialog; the applied selection only changes the draft.
        BookSetSelectionHost(
            dispatcherProvider = dispatcherProvider,
            hostSize = hostSize,
            start = selectionStart,
            profilePrefs = profilePrefs,
            selection = draft.bookSet,
            currentBookNumber = currentBookNumber,
            books = bookInfos,
            onProfilePrefsChanged = onProfilePrefsChanged,
            onDismiss = { bookSetSelectionStart = null },
            onSelectionApplied = { selection, _ ->
                draft = draft.copy(bookSet = selection.normalized())
            },
        )
    } else {
        // onSettingsChange here only replaces the draft, so nothing reaches the caller before
        // dismiss.
        SingleChapterModeSettingsDialog(
            settings = draft,
            customBookSets = profilePrefs.bookSets.customBookSets,
            currentBookNumber = currentBookNumber,
            books = bookInfos,
            onSettingsChange = { draft = it },
            onOpenBookSetSelector = { bookSetSelectionStart = BookSetSelectionFlowStart.SELECTOR },
            onOpenIndividualBooks = { bookSetSelectionStart = BookSetSelectionFlowStart.INDIVIDUAL },
            onDismiss = {
                // Captured before dismissing so the applied value is the edited one
                val toApply = draft.takeIf { it != settings }
                onDismiss()
                if (toApply != null) onSettingsChange(toApply)
            }
        )
    }
}
