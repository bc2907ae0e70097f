/*
 * Shows the widget settings screen and connects it to a view model taken from the injected
 * dependencies. Screen events go back to the view model, and its one-shot commands become the
 * caller's dismiss callbacks. An Open event tells it which widget instance to load, and Close is
 * sent when it goes away. The book-set flow and the chapter picker are drawn over the screen only
 * while the state asks for them, and their results come back as events.
 */
package ua.fenvovan.mp.feature.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LocalSupportSearchInModuleSelectionDropdowns
import ua.fenvovan.mp.di.WidgetSettingsFeatureDependencies
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionHost
import ua.fenvovan.mp.feature.bookset.BookSetSelectionHost
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_sample_comment

@Composable
fun WidgetSettingsHost(
    dependencies: WidgetSettingsFeatureDependencies,
    hostSize: IntSize,
    instanceId: String?,
    androidAppWidgetId: Int? = null,
    isInitialPlacement: Boolean = false,
    useNightColors: Boolean,
    onDismissOk: () -> Unit,
    onDismissCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the dependencies object, so a view model is created only when a different
    // dependencies object is passed in, and recomposition reuses it.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // The resolved text is a key of the Open effect below, so if the string resolves differently,
    // Open is sent again with the new text.
    val appearanceSampleComment = stringResource(Res.string.widget_appearance_sample_comment)

    LaunchedEffect(viewModel, instanceId, androidAppWidgetId, isInitialPlacement, appearanceSampleComment) {
        viewModel.onEvent(
            WidgetSettingsUiEvent.Open(
                instanceId = instanceId,
                androidAppWidgetId = androidAppWidgetId,
                isInitialPlacement = isInitialPlacement,
                appearanceSampleComment = appearanceSampleComment
            )
        )
    }
    LaunchedEffect(viewModel) {
        // Collection lasts as long as this view model is current. The effect is not keyed on the
        // callbacks, so it keeps calling the ones captured when the effect started.
        viewModel.commands.collect { command ->
            when (command) {
                WidgetSettingsUiCommand.DismissOk -> onDismissOk()
                WidgetSettingsUiCommand.DismissCancel -> onDismissCancel()
            }
        }
    }
    // Keyed on the view model, so Close is sent to each view model once, when it is replaced or
    // this host leaves composition, and never on recomposition.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(WidgetSettingsUiEvent.Close)
        }
    }

    // Exposes the profile's search-in-dropdown setting to the module dropdowns inside the screen
    // without passing it through every parameter.
    CompositionLocalProvider(
        LocalSupportSearchInModuleSelectionDropdowns provides
            state.profilePrefs.bible.interaction.supportSearchInModuleSelectionDropdowns
    ) {
        WidgetSettingsScreen(
            state = state,
            hostSize = hostSize,
            useNightColors = useNightColors,
            onEvent = viewModel::onEvent,
            modifier = modifier
        )
    }

    // A non-null start destination both shows the book-set flow and tells it where to begin. The
    // current selection is read from the instance's random-verse settings.
    state.bookSetFlowStart?.let { startDestination ->
        BookSetSelectionHost(
            dispatcherProvider = dependencies.dispatcherProvider,
            hostSize = hostSize,
            start = startDestination,
            profilePrefs = state.profilePrefs,
            selection = state.instance.randomVerse.bookSet,
            currentBookNumber = null,
            books = state.bookInfos,
            onProfilePrefsChanged = { viewModel.onEvent(WidgetSettingsUiEvent.BookSetProfilePrefsChanged(it)) },
            onDismiss = { viewModel.onEvent(WidgetSettingsUiEvent.CloseBookSetFlow) },
            onSelectionApplied = { applied, customBookSets ->
                viewModel.onEvent(WidgetSettingsUiEvent.BookSetApplied(applied, customBookSets))
            },
        )
    }

    state.chapterPickerReference?.let { start ->
        if (state.showChapterPicker) {
            // Opens at the stored reference in the instance's Bible module. Preference changes
            // made here are reported with the same event the book-set flow uses.
            BiblePositionSelectionHost(
                dependencies = dependencies.biblePositionSelection,
                hostSize = hostSize,
                moduleAbbreviation = state.instance.bibleModuleAbbreviation,
                currentReference = start,
                profilePrefs = state.profilePrefs,
                onProfilePrefsChanged = { viewModel.onEvent(WidgetSettingsUiEvent.BookSetProfilePrefsChanged(it)) },
                onReferenceSelected = { viewModel.onEvent(WidgetSettingsUiEvent.ChapterPicked(it)) },
                onDismiss = { viewModel.onEvent(WidgetSettingsUiEvent.DismissChapterPicker) },
            )
        }
    }
}
