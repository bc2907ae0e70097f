/*
 * Picks the sync strategy for a relative path. The path is normalised, then checked against
 * file-name suffixes and module scratch-file rules, then matched against an ordered rule list. The
 * first matching rule wins, and a path no rule matches gets NEVER. isSyncable is the yes-or-no
 * form of that result.
 */
package ua.fenvovan.mp.domain.sync

import ua.fenvovan.mp.domain.storage.ModuleScratchFileRules
import java.util.Locale

object SyncDataCatalog {
    val rules: List<SyncPathRule> = listOf(
        SyncPathRule("cache/**", SyncStrategy.NEVER),
        SyncPathRule("device/**", SyncStrategy.NEVER),
        SyncPathRule("user/notes/**/.folder", SyncStrategy.NEVER),
        SyncPathRule("user/notes/**/*.txt", SyncStrategy.PARAGRAPH_MERGE),
        SyncPathRule("user/notes/**/*.html", SyncStrategy.PARAGRAPH_MERGE),
        SyncPathRule("user/notes/**/*.htm", SyncStrategy.PARAGRAPH_MERGE),
        SyncPathRule("user/memorize/**", SyncStrategy.WHOLE_FILE_LATEST_WINS),
        SyncPathRule("user/extras/**", SyncStrategy.WHOLE_FILE_LATEST_WINS),
        SyncPathRule("user/favorites/**", SyncStrategy.WHOLE_FILE_LATEST_WINS),
        SyncPathRule("user/tts/lexicons/**", SyncStrategy.WHOLE_FILE_LATEST_WINS),
        SyncPathRule("user/**", SyncStrategy.WHOLE_FILE_LATEST_WINS),
        SyncPathRule("modules/**", SyncStrategy.WHOLE_FILE_LATEST_WINS),
    )

    /**
     * Lists the top-level directories whose rules give a strategy other than NEVER; cache and
     * device are not in it.
     */
    val syncableRoots: List<String> = listOf("user", "modules")

    fun strategyFor(path: String): SyncStrategy {
        val normalizedPath = normalizePath(path)
        // The suffix checks use the lowercased name, so DATA.DB-WAL is excluded just like
        // data.db-wal.
        val fileName = normalizedPath.substringAfterLast('/')
        val lowerFileName = fileName.lowercase(Locale.ROOT)
        // SQLite side files are never synced.
        if (
            lowerFileName.endsWith("-shm") ||
            lowerFileName.endsWith("-wal") ||
            lowerFileName.endsWith("-journal")
        ) {
            return SyncStrategy.NEVER
        }
        // Temporary files are never synced.
        if (
            lowerFileName.endsWith(".new") ||
            lowerFileName.endsWith(".tmp")
        ) {
            return SyncStrategy.NEVER
        }
        // The scratch-file check applies only under modules/ and is given the file name in its
        // original case.
        if (
            normalizedPath.startsWith("modules/") &&
            ModuleScratchFileRules.matchesFileName(fileName)
        ) {
            return SyncStrategy.NEVER
        }
        // The first matching rule wins.
        return rules.firstOrNull { rule ->
            SyncPathMatcher.matches(rule.pattern, normalizedPath)
        }?.strategy ?: SyncStrategy.NEVER
    }

    fun isSyncable(path: String): Boolean {
        return strategyFor(path) != SyncStrategy.NEVER
    }

    /**
     * Trims whitespace and then every leading and trailing slash, so " /user/a/ " becomes
     * "user/a"; slashes inside the path are kept.
     */
    fun normalizePath(path: String): String {
        return path.trim().trimStart('/').trimEnd('/')
    }
}
