package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.AppExiter
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.CrashDiagnosticsInstaller
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.DeniedMicrophonePermission
import ua.fenvovan.mp.common.port.DeviceVibrator
import ua.fenvovan.mp.common.port.DiagnosticLogShare
import ua.fenvovan.mp.common.port.FilePicker
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.GrantedNotificationPermission
import ua.fenvovan.mp.common.port.KeyValueStorage
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.MemorizeReminderScheduler
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.MemorizeSpeechSynthesizer
import ua.fenvovan.mp.common.port.MicrophonePermission
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.common.port.NoOpSystemFontProvider
import ua.fenvovan.mp.common.port.NoOpTtsMediaSession
import ua.fenvovan.mp.common.port.NotificationPermission
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SystemFontProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemNotifier
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.TtsMediaSession
import ua.fenvovan.mp.common.port.UnavailableMemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.UnavailableMemorizeSpeechSynthesizer
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.common.port.UnknownProcessMemoryMonitor
import ua.fenvovan.mp.common.port.UrlDownloader
import ua.fenvovan.mp.common.port.WidgetRefresher
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.common.port.stub.InMemorySecureTokenStorage
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpCrashDiagnosticsInstaller
import ua.fenvovan.mp.common.port.stub.NoOpDeviceVibrator
import ua.fenvovan.mp.common.port.stub.NoOpMemorizeReminderScheduler
import ua.fenvovan.mp.common.port.stub.NoOpSystemNotifier
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.common.port.stub.NoOpWidgetRefresher
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.stub.UnavailableAppExiter
import ua.fenvovan.mp.common.port.stub.UnavailableAppRestarter
import ua.fenvovan.mp.common.port.stub.UnavailableDiagnosticLogShare
import ua.fenvovan.mp.common.port.stub.UnavailableFilePicker
import ua.fenvovan.mp.common.port.stub.UnavailableUrlDownloader
import ua.fenvovan.mp.common.port.stub.UnavailableZipArchiveCreator
import ua.fenvovan.mp.common.port.stub.UnavailableZipArchiveExtractor
import ua.fenvovan.mp.common.ui.gesture.DefaultPlatformPointerGestures
import ua.fenvovan.mp.common.ui.gesture.MenuPullTabSystemGestureShield
import ua.fenvovan.mp.common.ui.gesture.NoOpMenuPullTabSystemGestureShield
import ua.fenvovan.mp.common.ui.gesture.PlatformPointerGestures
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.UnavailableSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.module.UnavailableBibleModuleRepository
import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource
import ua.fenvovan.mp.domain.profile.ProfileDefaultsConfiguration
import ua.fenvovan.mp.domain.sync.CloudProviderRegistration
import ua.fenvovan.mp.domain.widget.WidgetPaintSnapshotWriter

/**
 * Platform capability bundle supplied by each platform's app entry point.
 * Optional ports default to no-op or unavailable implementations.
 */
data class AppDependencies(
    /**
     * Human-readable build identifier, e.g. `"6.0.0 (build 104)"`.
     */
    val appVersion: String = "6.0.0 (build 104)",
    val logger: Logger,
    val keyValueStorage: KeyValueStorage,
    val networkMonitor: NetworkMonitor,
    val cloudStorageProvider: CloudStorageProvider,
    /**
     * Cloud providers available to the sync flows. Empty by default.
     */
    val cloudProviderRegistrations: List<CloudProviderRegistration> = emptyList(),
    val secureTokenStorage: SecureTokenStorage = InMemorySecureTokenStorage(),
    /**
     * Platform file access.
     */
    val fileSystem: FileSystem,
    /**
     * File system for cache data.
     */
    val cacheFileSystem: FileSystem,
    /**
     * File system of the legacy diagnostic log directory; null when not provided.
     */
    val legacyDiagnosticLogFileSystem: FileSystem? = null,
    /**
     * Platform locale-aware date/time formatting.
     */
    val dateTimeFormatter: DateTimeFormatter,
    /**
     * Coroutine dispatchers.
     */
    val dispatcherProvider: DispatcherProvider,
    /**
     * Shields the menu pull tab from competing system gestures; no-op by default.
     */
    val menuPullTabSystemGestureShield: MenuPullTabSystemGestureShield =
        NoOpMenuPullTabSystemGestureShield,
    /**
     * Platform-specific press-and-hold / hover pointer gesture handling.
     */
    val platformPointerGestures: PlatformPointerGestures = DefaultPlatformPointerGestures,
    /**
     * Localized language display names; null when the platform provides none.
     */
    val languageDisplayNameProvider: LanguageDisplayNameProvider? = null,
    /**
     * Active platform locale.
     */
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    /**
     * Observable system font family; no-op by default.
     */
    val systemFontProvider: SystemFontProvider = NoOpSystemFontProvider(),
    /**
     * Platform process relaunch hook.
     */
    val appRestarter: AppRestarter = UnavailableAppRestarter,
    /**
     * Platform process exit hook.
     */
    val appExiter: AppExiter = UnavailableAppExiter,
    /** Downloads content from URLs. */
    val urlDownloader: UrlDownloader = UnavailableUrlDownloader,
    /** Extracts ZIP archives. */
    val zipArchiveExtractor: ZipArchiveExtractor = UnavailableZipArchiveExtractor,
    /** Creates ZIP archives. */
    val zipArchiveCreator: ZipArchiveCreator = UnavailableZipArchiveCreator,
    /** Bible module repository. */
    val bibleModuleRepository: BibleModuleRepository = UnavailableBibleModuleRepository,
    /**
     * Read-write module-storage SQLite database provider.
     */
    val moduleStorageDatabaseProvider: SqliteDatabaseProvider =
        UnavailableSqliteDatabaseProvider,
    /** SQLite database provider for the module registry cache. */
    val moduleRegistryCacheDatabaseProvider: SqliteDatabaseProvider =
        UnavailableSqliteDatabaseProvider,
    /**
     * Diagnostic log share/export; unavailable by default.
     */
    val diagnosticLogShare: DiagnosticLogShare = UnavailableDiagnosticLogShare,
    /**
     * System clipboard access; defaults to [NoOpClipboard].
     */
    val clipboard: Clipboard = NoOpClipboard,
    /**
     * Text share seam; no-op by default.
     */
    val textShare: TextShare = NoOpTextShare,
    /**
     * Platform save/open picker behind user-chosen import/export.
     */
    val filePicker: FilePicker = UnavailableFilePicker,
    /**
     * Installs crash diagnostics; no-op by default.
     */
    val crashDiagnosticsInstaller: CrashDiagnosticsInstaller = NoOpCrashDiagnosticsInstaller,
    /** System notifications; no-op by default. */
    val systemNotifier: SystemNotifier = NoOpSystemNotifier,
    /**
     * Home-screen widget refresh; no-op by default.
     */
    val widgetRefresher: WidgetRefresher = NoOpWidgetRefresher,
    /** Widget paint snapshot writer; null when not provided. */
    val widgetPaintSnapshotWriter: WidgetPaintSnapshotWriter? = null,
    /** Memorize reminder scheduling. */
    val memorizeReminderScheduler: MemorizeReminderScheduler = NoOpMemorizeReminderScheduler,
    /** Haptic feedback; defaults to `NoOpDeviceVibrator`. */
    val deviceVibrator: DeviceVibrator = NoOpDeviceVibrator,
    /** Runtime notification permission; granted by default. */
    val notificationPermission: NotificationPermission = GrantedNotificationPermission,
    /** Optional module registry sources; null by default. */
    val registrySources: List<ModuleRegistrySource>? = null,
    /**
     * Transforms module download URLs; identity by default.
     */
    val moduleDownloadUrlTransform: (String) -> String = { it },
    /** Active-work keep-alive seam. */
    val backgroundWorkKeepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
    /** Optional speech recognition for memorize; unavailable by default. */
    val memorizeSpeechRecognizer: MemorizeSpeechRecognizer = UnavailableMemorizeSpeechRecognizer,
    /** Memorize review text-to-speech; unavailable by default. */
    val memorizeSpeechSynthesizer: MemorizeSpeechSynthesizer =
        UnavailableMemorizeSpeechSynthesizer,
    /** General text-to-speech; unavailable by default. */
    val speechSynthesizer: SpeechSynthesizer = UnavailableSpeechSynthesizer,
    /** Media session controls for active reading; no-op by default. */
    val ttsMediaSession: TtsMediaSession = NoOpTtsMediaSession,
    /** Microphone permission status / request seam; denied by default. */
    val microphonePermission: MicrophonePermission = DeniedMicrophonePermission,
    /** Advisory process-memory sample. */
    val processMemoryMonitor: ProcessMemoryMonitor = UnknownProcessMemoryMonitor,
    /** Profile default policy. */
    val profileDefaultsConfiguration: ProfileDefaultsConfiguration =
        ProfileDefaultsConfiguration.STANDARD,
)
