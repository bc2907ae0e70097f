/*
 * Unit-tests extra module registries and dependency resolution without network or app graph. The
 * first test parses a zipped registry, saves it through a file-backed repository in a temporary
 * folder and lists what it offers as downloadable modules; NoDownloads makes any download attempt
 * fail. The second shows the inputs the parser rejects. The third builds DownloadableModule values
 * through the module helper and checks which modules the resolver installs, in what order, and how
 * it reports a dependency that cannot be found.
 */
package ua.fenvovan.mp.data.module.registry

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.common.port.DesktopZipArchiveExtractor
import ua.fenvovan.mp.common.port.UrlDownloader
import ua.fenvovan.mp.common.port.UrlDownloadProgress
import ua.fenvovan.mp.data.module.registry.extra.ExtraModuleRegistryParser
import ua.fenvovan.mp.data.module.registry.extra.FileExtraModuleRegistryRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleDependencyResolver
import ua.fenvovan.mp.domain.module.registry.ModuleDependencyResolver.ResolveResult
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryException

/** Extra module registries (JSON or zipped JSON) and the install order of module dependencies. */
class ModuleRegistryTest {
    /**
     * Starts with a byte order mark and a space, and pads the first download_url with spaces; the
     * assertions below show that both are tolerated and the URL is trimmed.
     */
    private val registryJson = """
        ${'\uFEFF'} {"file_name": "friends.registry.json", "description": "Friends", "url": "",
         "modules": [
          {"file_name": "KJV.SQLite3.zip", "language_code": "en", "download_url": " https://friends.example/KJV.zip "},
          {"file_name": "KJV.commentaries.SQLite3.zip", "download_url": "https://friends.example/KJVc.zip"},
          {"file_name": "NoUrl.SQLite3.zip"}
         ]}
    """.trimIndent()

    @Test
    fun zippedRegistryIsReadSavedAndListedAsDownloads() = runBlocking<Unit> {
        val root = Files.createTempDirectory("extras")
        // NoDownloads throws on any download, so this test passes only if nothing here fetches a
        // URL.
        val repository = FileExtraModuleRegistryRepository(DesktopAppFileSystem(root), NoDownloads, DesktopZipArchiveExtractor())
        // The registry JSON is found inside the zip even though it sits in a subfolder.
        val registry = ExtraModuleRegistryParser(DesktopZipArchiveExtractor()).parsePayload(zip("dir/friends.registry.json", registryJson))

        // The parsed registry's url is empty, so a URL is set before saving for the
        // isUrlAlreadyAdded check.
        repository.saveRegistry(registry.copy(url = "https://friends.example/r.json"))
        val modules = repository.listDownloadableModules()
        // The entry without a download_url is not listed; the other two share the abbreviation
        // KJV.
        assertEquals(listOf("KJV", "KJV"), modules.map { it.abbreviation })
        // The .commentaries. part of the file name makes the second entry a commentary.
        assertEquals(listOf(ModuleKind.BIBLE, ModuleKind.COMMENTARY), modules.map { it.kind })
        // Shows the padded URL trimmed.
        assertEquals(listOf("https://friends.example/KJV.zip"), modules.first().candidateUrls)
        // The id combines the extra prefix, the registry file name and the abbreviation.
        assertEquals("extra:friends.registry.json:KJV", modules.first().id)
        // The scheme is uppercased here and the saved URL still matches.
        assertEquals(true, repository.isUrlAlreadyAdded("HTTPS://friends.example/r.json", exceptFileName = null))
    }

    @Test
    fun registryWithoutItsFileNameOrDescriptionIsRejected() {
        val parser = ExtraModuleRegistryParser(DesktopZipArchiveExtractor())
        // The file name lacks the .registry.json ending.
        assertFailsWith<ExtraModuleRegistryException> { parser.parseJsonText("""{"file_name": "x.json", "description": "d"}""") }
        // The description is missing.
        assertFailsWith<ExtraModuleRegistryException> { parser.parseJsonText("""{"file_name": "x.registry.json"}""") }
        // The zip holds no registry JSON.
        assertFailsWith<ExtraModuleRegistryException> { parser.parsePayload(zip("readme.txt", "no registry")) }
    }

    @Test
    fun dependenciesInstallFirstAndOnlyWhenMissingOrOutdated() {
        // Dependency names differ in case from the abbreviations (BASE, strong), and bible lists
        // itself.
        val base = module("base", locallyPresent = true)
        val lexicon = module("Strong", dependencies = listOf("BASE"))
        val bible = module("bible", dependencies = listOf("strong", "bible"))

        // The cast throws ClassCastException if the resolver returns anything but Success.
        val result = ModuleDependencyResolver.resolve(bible, listOf(base, lexicon, bible)) as ResolveResult.Success
        // base is skipped because it is already present; Strong comes before bible, and bible's
        // dependency on itself adds no second entry.
        assertEquals(listOf("Strong", "bible"), result.installSet.modulesToInstallOrUpdate.map { it.abbreviation })
        // Here one dependency is added besides the requested module, and the set asks for
        // confirmation.
        assertEquals(true, result.installSet.requiresConfirmation)

        // A dependency that leads back to the module being installed leaves it last, once.
        val cyclicLexicon = module("Strong", dependencies = listOf("bible"))
        val cyclic = ModuleDependencyResolver.resolve(bible, listOf(cyclicLexicon, bible)) as ResolveResult.Success
        assertEquals(listOf("Strong", "bible"), cyclic.installSet.modulesToInstallOrUpdate.map { it.abbreviation })

        // The two values are the missing dependency and the module that needs it.
        val missing = ModuleDependencyResolver.resolve(module("x", dependencies = listOf("nowhere")), listOf(base))
        assertEquals(ResolveResult.MissingDependency("nowhere", "x"), missing)
    }

    /**
     * Only the abbreviation, dependencies, locallyPresent flag and candidate URL vary; every
     * module is a Bible.
     */
    private fun module(abbreviation: String, dependencies: List<String> = emptyList(), locallyPresent: Boolean = false) =
        DownloadableModule(
            abbreviation, ModuleKind.BIBLE, abbreviation, "en", "", "", "", emptyList(), "", abbreviation, "", "", "", null,
            false, "", false, dependencies, emptyList(), listOf("https://modules.example/$abbreviation.zip"),
            locallyPresent = locallyPresent,
        )

    /**
     * The stream is closed by use before the bytes are taken, so the archive is complete.
     */
    private fun zip(name: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.encodeToByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * Fails every download.
     */
    private object NoDownloads : UrlDownloader {
        override suspend fun download(url: String, onProgress: suspend (UrlDownloadProgress) -> Unit): ByteArray =
            error("no network in tests")
    }
}
