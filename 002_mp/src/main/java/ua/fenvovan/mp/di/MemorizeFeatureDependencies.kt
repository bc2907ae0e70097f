/*
 * Bundles the Memorize feature's repositories, platform ports, dispatcher provider and Bible
 * module selection dependencies into one value. The two view models come in as factory lambdas, so
 * each one is built only when its lambda is invoked. The book abbreviation resolver is optional
 * and defaults to null. One passage helper is derived from the collection repository while the
 * bundle is constructed.
 */
package ua.fenvovan.mp.di

import kotlin.time.Clock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DeviceVibrator
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.MemorizeReminderScheduler
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.MemorizeSpeechSynthesizer
import ua.fenvovan.mp.common.port.MicrophonePermission
import ua.fenvovan.mp.common.port.NotificationPermission
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.memorize.MemorizeCollectionsViewModel
import ua.fenvovan.mp.feature.memorize.MemorizePassageFromBible
import ua.fenvovan.mp.feature.memorize.MemorizeViewModel

/**
 * Everything the Memorize feature needs, including [MemorizePassageFromBible],
 * which is built once here from the collection repository.
 */
data class MemorizeFeatureDependencies(
    val memorizeCollectionRepository: MemorizeCollectionRepository,
    val speechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository,
    val speechRecognizer: MemorizeSpeechRecognizer,
    val speechSynthesizer: MemorizeSpeechSynthesizer,
    val microphonePermission: MicrophonePermission,
    val reminderScheduler: MemorizeReminderScheduler,
    val deviceVibrator: DeviceVibrator,
    val notificationPermission: NotificationPermission,
    val versificationCoordinator: VersificationCoordinator,
    val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    val moduleStructureRepository: BibleModuleStructureRepository,
    val dispatcherProvider: DispatcherProvider,
    val bibleModuleSelection: BibleModuleSelectionDependencies,
    val fileSystem: FileSystem,
    val zipArchiveCreator: ZipArchiveCreator,
    val textShare: TextShare,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    val viewModel: () -> MemorizeViewModel,
    val collectionsViewModel: () -> MemorizeCollectionsViewModel,
) {
    /**
     * Declared in the class body rather than the constructor, so this property is left out of
     * equals, hashCode, toString and componentN, and copy() builds a fresh helper. It shares the
     * same repository instance as memorizeCollectionRepository. The now lambda reads Clock.System
     * each time it is called, not once at construction, and returns the instant as an ISO-8601
     * string.
     */
    val passageFromBible: MemorizePassageFromBible = MemorizePassageFromBible(
        repository = memorizeCollectionRepository,
        now = { Clock.System.now().toString() },
    )
}
