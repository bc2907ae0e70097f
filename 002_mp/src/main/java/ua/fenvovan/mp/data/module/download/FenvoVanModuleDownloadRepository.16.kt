/*
 * Implements the module registry, installer and uninstaller ports over an injected FileSystem; the
 * helper shown widens a path list so any TTS pronunciation lexicon brings along every lexicon file
 * in its directory.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

class FenvoVanModuleDownloadRepository(
    private val fileSystem: FileSystem,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    // Adds to the given paths every pronunciation lexicon file found in the directories
    // of the TTS lexicon paths among them.
    private suspend fun expandTtsLexiconSiblingPaths(paths: List<String>): List<String> {
        // Insertion-ordered sets keep the input paths first and drop repeats.
        val out = LinkedHashSet<String>()
        out.addAll(paths)
        val dirs = LinkedHashSet<String>()
        paths.forEach { p ->
            val s = p.replace('\\', '/').trim().trimStart('/')
            if (s.startsWith("user/tts/lexicons/") && s.endsWith(".pronunciation.json", ignoreCase = true)) {
                dirs.add(s.substringBeforeLast('/'))
            }
        }
        // Each directory is listed once, however many input paths share it.
        for (dir in dirs) {
            fileSystem.listFiles(dir).forEach { meta ->
                if (meta.path.endsWith(".pronunciation.json", ignoreCase = true)) {
                    out.add(meta.path)
                }
            }
        }
        return out.toList()
    }

}
