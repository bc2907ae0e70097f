package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DeviceVibrator
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpDeviceVibrator
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.style.FontCatalogRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.feature.note.browser.NoteListViewModel
import ua.fenvovan.mp.feature.note.draft.NoteDraftRegistry
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel

/**
 * Dependencies required by the note window feature, aggregated as a single passive holder.
 *
 * The list and editor view models are built per window through lambdas that take the window id.
 *
 * Share / Vibrator / LanguageDisplayNameProvider default to no-op implementations (or none).
 */
data class NoteWindowFeatureDependencies(
  val noteRepository: NoteRepository,
  val syncApplyGate: SyncApplyGate,
  val draftRegistry: NoteDraftRegistry,
  val dispatcherProvider: DispatcherProvider,
  val fontCatalogRepository: FontCatalogRepository,
  val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
  val textShare: TextShare = NoOpTextShare,
  val deviceVibrator: DeviceVibrator = NoOpDeviceVibrator,
  val languageDisplayNameProvider: LanguageDisplayNameProvider? = null,
  /** Builds a `NoteListViewModel` bound to the given window id. */
  val listViewModelForWindow: (windowId: String) -> NoteListViewModel,
  /** Builds a `NoteEditorViewModel` bound to the given window id. */
  val editorViewModelForWindow: (windowId: String) -> NoteEditorViewModel,
)
