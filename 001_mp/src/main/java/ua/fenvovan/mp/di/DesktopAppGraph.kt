/*
 * Wires the desktop ports into the app graph. It first creates the token storage, HTTP transport
 * and clipboard once and shares them wherever they are needed. It then reads the stored session to
 * learn which cloud service is connected, and builds a routing cloud provider whose per-service
 * providers come from lazy factories. Everything then goes into createAppGraph. Module storage and
 * the registry cache get separate SQLite providers over two different local folders.
 */
package ua.fenvovan.mp.di

import kotlinx.coroutines.Dispatchers
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.common.dispatcher.desktopSyncDispatcher
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.DesktopAppExiter
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.common.port.DesktopCacheFileSystem
import ua.fenvovan.mp.common.port.DeniedMicrophonePermission
import ua.fenvovan.mp.common.port.DesktopClipboard
import ua.fenvovan.mp.common.port.DesktopDateTimeFormatter
import ua.fenvovan.mp.common.port.DesktopDiagnosticLogShare
import ua.fenvovan.mp.common.port.DesktopDropboxAuthSession
import ua.fenvovan.mp.common.port.DesktopFilePicker
import ua.fenvovan.mp.common.port.DesktopGoogleDriveAuthSession
import ua.fenvovan.mp.common.port.DesktopICloudCloudStorageProvider
import ua.fenvovan.mp.common.port.DesktopKeyValueStorage
import ua.fenvovan.mp.common.port.DesktopNetworkMonitor
import ua.fenvovan.mp.common.port.DesktopOneDriveAuthSession
import ua.fenvovan.mp.common.port.DesktopSecureTokenStorage
import ua.fenvovan.mp.common.port.DesktopSpeechStandIn
import ua.fenvovan.mp.common.port.DesktopSystemFontProvider
import ua.fenvovan.mp.common.port.DesktopTextShare
import ua.fenvovan.mp.common.port.DesktopZipArchiveCreator
import ua.fenvovan.mp.common.port.DesktopZipArchiveExtractor
import ua.fenvovan.mp.common.port.JdkHttpClientCloudHttpTransport
import ua.fenvovan.mp.common.port.JvmCrashDiagnosticsInstaller
import ua.fenvovan.mp.common.port.JvmUrlDownloader
import ua.fenvovan.mp.common.port.MacICloudNativeBridge
import ua.fenvovan.mp.common.port.UnavailableMemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.UnavailableMemorizeSpeechSynthesizer
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.common.port.desktopAppDataDirectory
import ua.fenvovan.mp.common.port.desktopCacheDirectory
import ua.fenvovan.mp.common.port.stub.NoOpLogger
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.data.sync.CloudConnectionBootstrap
import ua.fenvovan.mp.data.sync.RoutingCloudStorageProvider
import ua.fenvovan.mp.data.sync.dropbox.DropboxCloudStorageProvider
import ua.fenvovan.mp.data.sync.googledrive.GoogleDriveCloudStorageProvider
import ua.fenvovan.mp.data.sync.icloud.ICloudPlatformConfig
import ua.fenvovan.mp.data.sync.onedrive.OneDriveCloudStorageProvider
import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource
import ua.fenvovan.mp.domain.sync.CloudProvidersByPlatform
import ua.fenvovan.mp.platform.DesktopLanguageDisplayNameProvider
import ua.fenvovan.mp.platform.DesktopSystemLocaleProvider

/**
 * Builds the app graph from the desktop ports. Speech, notifications and the other ports the
 * desktop has no engine for keep the AppDependencies defaults (unavailable or no-op). The module
 * registry keeps its production sources unless the system property `fenvovan.registry.url` names
 * another registry base URL (the folder that serves registry.zip and registry_info.json). Speech
 * runs against the stand-in of stubs/speech when the system property `fenvovan.speech` is `stand-in`.
 */
fun createDesktopAppGraph(
    onExit: () -> Unit,
    appRestarter: AppRestarter,
): AppGraph {
    // One token storage is shared by the bootstrap reads, every cloud provider and auth session,
    // and the graph, so tokens stored at sign-in are seen by all of them.
    val secureTokenStorage = DesktopSecureTokenStorage()
    // One JDK HTTP transport on the IO dispatcher serves the Google Drive, Dropbox and OneDrive
    // sessions and providers. The iCloud provider does not take it.
    val http = JdkHttpClientCloudHttpTransport(dispatcher = Dispatchers.IO)
    // The same clipboard goes to the graph and to DesktopTextShare, so shared text lands on this
    // clipboard.
    val clipboard = DesktopClipboard()
    // The connected provider and its label are read synchronously from the stored session keys,
    // so the router and that provider start out connected.
    val connectedType = CloudConnectionBootstrap.initialConnectedType(secureTokenStorage::peek)
    // Gives each provider its start state: the type equal to connectedType is Connected with the
    // label stored for it, and every other type is Disconnected. The label is peeked when a
    // provider's factory runs, not when the graph is built.
    val initialAccountState = { type: CloudProviderType ->
        if (type == connectedType) {
            CloudAccountState.Connected(CloudConnectionBootstrap.accountLabel(type, secureTokenStorage::peek))
        } else {
            CloudAccountState.Disconnected
        }
    }
    // Providers are created on first use; the map order makes Google Drive the first choice, as in
    // the desktop registrations. iCloud falls back to the unavailable operations off macOS.
    val cloudStorageProvider = RoutingCloudStorageProvider(
        providerFactories = linkedMapOf(
            CloudProviderType.GOOGLE_DRIVE to {
                // Each factory pairs its provider with its own auth session over the shared
                // transport and token storage. None of this runs until the router first needs that
                // type.
                GoogleDriveCloudStorageProvider(
                    authSession = DesktopGoogleDriveAuthSession(http, secureTokenStorage),
                    secureTokenStorage = secureTokenStorage,
                    http = http,
                    initialAccountState = initialAccountState(CloudProviderType.GOOGLE_DRIVE),
                )
            },
            CloudProviderType.DROPBOX to {
                DropboxCloudStorageProvider(
                    authSession = DesktopDropboxAuthSession(http, secureTokenStorage),
                    secureTokenStorage = secureTokenStorage,
                    http = http,
                    initialAccountState = initialAccountState(CloudProviderType.DROPBOX),
                )
            },
            CloudProviderType.ONE_DRIVE_PERSONAL to {
                OneDriveCloudStorageProvider(
                    authSession = DesktopOneDriveAuthSession(http, secureTokenStorage),
                    secureTokenStorage = secureTokenStorage,
                    http = http,
                    initialAccountState = initialAccountState(CloudProviderType.ONE_DRIVE_PERSONAL),
                )
            },
            CloudProviderType.I_CLOUD to {
                // MacICloudNativeBridge.create() is only called when the router first builds the
                // iCloud provider.
                DesktopICloudCloudStorageProvider(
                    secureTokenStorage = secureTokenStorage,
                    fileOperations = MacICloudNativeBridge.create(),
                    initialAccountState = initialAccountState(CloudProviderType.I_CLOUD),
                    containerIdentifier = ICloudPlatformConfig.CONTAINER_IDENTIFIER,
                )
            },
        ),
        initialConnectedType = connectedType,
    )
    return createAppGraph(
        AppDependencies(
            logger = NoOpLogger,
            keyValueStorage = DesktopKeyValueStorage(),
            networkMonitor = DesktopNetworkMonitor(),
            cloudStorageProvider = cloudStorageProvider,
            cloudProviderRegistrations = CloudProvidersByPlatform.desktop,
            secureTokenStorage = secureTokenStorage,
            fileSystem = DesktopAppFileSystem(),
            cacheFileSystem = DesktopCacheFileSystem(),
            dateTimeFormatter = DesktopDateTimeFormatter(),
            dispatcherProvider = DefaultDispatcherProvider(sync = desktopSyncDispatcher()),
            languageDisplayNameProvider = DesktopLanguageDisplayNameProvider(),
            systemLocaleProvider = DesktopSystemLocaleProvider(),
            systemFontProvider = DesktopSystemFontProvider(),
            appRestarter = appRestarter,
            appExiter = DesktopAppExiter(onExit),
            urlDownloader = JvmUrlDownloader(),
            zipArchiveExtractor = DesktopZipArchiveExtractor(),
            zipArchiveCreator = DesktopZipArchiveCreator(),
            moduleStorageDatabaseProvider = DesktopSqliteDatabaseProvider(desktopAppDataDirectory()),
            moduleRegistryCacheDatabaseProvider = DesktopSqliteDatabaseProvider(desktopCacheDirectory()),
            diagnosticLogShare = DesktopDiagnosticLogShare(),
            clipboard = clipboard,
            textShare = DesktopTextShare(clipboard),
            filePicker = DesktopFilePicker(),
            crashDiagnosticsInstaller = JvmCrashDiagnosticsInstaller(),
            speechSynthesizer = DesktopSpeechStandIn.speechSynthesizer() ?: UnavailableSpeechSynthesizer,
            memorizeSpeechSynthesizer = DesktopSpeechStandIn.memorizeSpeechSynthesizer() ?: UnavailableMemorizeSpeechSynthesizer,
            memorizeSpeechRecognizer = DesktopSpeechStandIn.memorizeSpeechRecognizer() ?: UnavailableMemorizeSpeechRecognizer,
            microphonePermission = DesktopSpeechStandIn.microphonePermission() ?: DeniedMicrophonePermission,
            registrySources = System.getProperty("fenvovan.registry.url")?.trimEnd('/')?.let { base ->
                listOf(ModuleRegistrySource("$base/registry.zip", "$base/registry_info.json"))
            },
        ),
    )
}
