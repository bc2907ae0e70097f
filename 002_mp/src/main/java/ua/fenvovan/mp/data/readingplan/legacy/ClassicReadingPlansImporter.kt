/*
 * Migrates and imports reading-plan files: it moves files out of the hyphenated legacy directory,
 * rewrites classic-format progress files in place as native progress, and copies plan and progress
 * files in from another FileSystem. Both entry points get their input from listReadingPlanFiles.
 * That function keeps only direct children whose names give a plan or progress abbreviation.
 * Progress text then goes through parseClassicProgress or decodeClassicOrNativeProgress and is
 * written by writeNativeProgress. Each local write happens inside syncApplyGate.withSyncApplyHold
 * for its target path. Deletes of legacy files run outside that hold.
 */
package ua.fenvovan.mp.data.readingplan.legacy

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.data.readingplan.persistence.ReadingPlanProgressJsonCodec
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Classic reading plan import helpers and migrations.
 *
 * - Plan files are copied into `user/readingplans/`.
 * - Classic progress files are converted to the native progress format.
 * - The hyphenated path `user/reading-plans/` is moved to `user/readingplans/`.
 */
class ClassicReadingPlansImporter(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val codec: ReadingPlanProgressJsonCodec = ReadingPlanProgressJsonCodec(),
    private val classicJson: Json = CLASSIC_PROGRESS_JSON,
) {
    /**
     * Counters for one run. A field that an entry point does not set stays zero:
     * migrateLocalIfNeeded leaves the plan counters at zero, and importFrom leaves hyphenatedMoved
     * at zero.
     */
    data class Result(
        val plansImported: Int = 0,
        val plansOverwritten: Int = 0,
        val plansSkipped: Int = 0,
        val progressConverted: Int = 0,
        val progressSkipped: Int = 0,
        val hyphenatedMoved: Int = 0,
    )

    suspend fun migrateLocalIfNeeded(): Result {
        /**
         * The move runs before conversion, so classic progress files that arrive from the
         * hyphenated directory are converted in the same call.
         */
        val movedFromHyphenatedDirectory = migrateHyphenatedDirectory()
        val converted = convertClassicProgressInPlace()
        return Result(
            progressConverted = converted.converted,
            progressSkipped = converted.skipped,
            hyphenatedMoved = movedFromHyphenatedDirectory,
        )
    }

    suspend fun importFrom(
        source: FileSystem,
        sourceDirectory: String = "user/readingplans",
        overwriteExisting: Boolean = true,
    ): Result {
        // Example: " user\readingplans/ " is trimmed, loses its trailing slash and gets forward
        // slashes, giving "user/readingplans". trimEnd runs before the backslash swap, so a
        // trailing backslash ends up as a trailing '/'.
        val normalizedRoot = sourceDirectory.trim().trimEnd('/').replace('\\', '/')
        var plansImported = 0
        var plansOverwritten = 0
        var plansSkipped = 0
        var progressConverted = 0
        var progressSkipped = 0

        for ((relativePath, bytes) in listReadingPlanFiles(source, normalizedRoot)) {
            val fileName = relativePath.substringAfterLast('/')
            val planAbbreviation = ReadingPlanPaths.abbreviationFromPlanFileName(fileName)
            val progressAbbreviation = ReadingPlanPaths.abbreviationFromProgressFileName(fileName)
            // The plan check comes first, so a name that parses as both a plan and a progress file
            // is handled as a plan. Names that parse as neither were already dropped by
            // listReadingPlanFiles.
            when {
                planAbbreviation != null -> {
                    val targetPath = "user/readingplans/$fileName"
                    // Existence is read before the write so the counters can tell a fresh import
                    // from an overwrite.
                    val exists = fileSystem.exists(targetPath)
                    if (exists && !overwriteExisting) {
                        plansSkipped += 1
                    } else {
                        syncApplyGate.withSyncApplyHold(
                            path = targetPath,
                            reasonId = "reading_plans.editor_dirty",
                        ) {
                            fileSystem.writeAtomically(targetPath, bytes)
                        }
                        if (exists) plansOverwritten += 1 else plansImported += 1
                    }
                }
                progressAbbreviation != null -> {
                    val text = bytes.decodeToString()
                    // A null result means the text decoded as neither classic nor native progress,
                    // and it counts as skipped.
                    val progress = decodeClassicOrNativeProgress(text)
                    if (progress == null) {
                        progressSkipped += 1
                    } else {
                        val targetPath = ReadingPlanPaths.progressPath(progressAbbreviation)
                        // Unlike plans, a progress file counts as converted whether it created the
                        // target or replaced it.
                        if (fileSystem.exists(targetPath) && !overwriteExisting) {
                            progressSkipped += 1
                        } else {
                            writeNativeProgress(targetPath, progress)
                            progressConverted += 1
                        }
                    }
                }
            }
        }

        return Result(
            plansImported = plansImported,
            plansOverwritten = plansOverwritten,
            plansSkipped = plansSkipped,
            progressConverted = progressConverted,
            progressSkipped = progressSkipped,
        )
    }

    /**
     * Returns null for malformed or wrongly shaped JSON. It also returns null when
     * classicDtoToDomain rejects the start date.
     */
    fun parseClassicProgress(text: String): ReadingPlanProgress? = try {
        classicDtoToDomain(classicJson.decodeFromString(ClassicReadingPlanProgressDto.serializer(), text))
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * A purely textual test with no parsing. Text that starts with '{' and contains any quoted
     * "kind" is treated as native; otherwise one classic key is enough. For example,
     * {"completedItemIds":[]} passes. The keys are matched as substrings, so they count even when
     * they appear inside a value.
     */
    fun looksLikeClassicProgress(text: String): Boolean {
        val trimmed = text.trimStart()
        if (!trimmed.startsWith("{")) return false
        if ("\"kind\"" in trimmed) return false
        return "\"startDate\"" in trimmed ||
            "\"completedItemIds\"" in trimmed ||
            "\"skippedDates\"" in trimmed
    }

    private suspend fun migrateHyphenatedDirectory(): Int {
        val legacyDirectory = "user/reading-plans"
        val entries = fileSystem.listFiles(legacyDirectory)
        if (entries.isEmpty()) return 0
        var moved = 0
        for (metadata in entries) {
            val path = metadata.path.replace('\\', '/')
            val fileName = path.substringAfterLast('/')
            if (fileName.isBlank()) continue
            // Only plan and progress file names are moved. Any other file stays in the legacy
            // directory.
            if (ReadingPlanPaths.abbreviationFromPlanFileName(fileName) == null &&
                ReadingPlanPaths.abbreviationFromProgressFileName(fileName) == null
            ) {
                continue
            }
            val targetPath = "user/readingplans/$fileName"
            // When the target already exists, the local copy wins and the legacy file is deleted
            // without comparing contents. A failed delete is ignored, and the file is not counted
            // as moved.
            if (fileSystem.exists(targetPath)) {
                runCatching { fileSystem.delete(path) }
                continue
            }
            syncApplyGate.withSyncApplyHold(
                path = targetPath,
                reasonId = "reading_plans.editor_dirty",
            ) {
                // A direct move is tried first. If it fails, the code falls back to
                // copy-then-delete. Read or write errors in that fallback are not caught, so they
                // end the whole migration.
                val moveOk = runCatching { fileSystem.move(path, targetPath) }.isSuccess
                if (!moveOk) {
                    fileSystem.writeAtomically(targetPath, fileSystem.read(path))
                    runCatching { fileSystem.delete(path) }
                }
            }
            // The file counts as moved after either path, even when the fallback delete failed and
            // the legacy copy remains.
            moved += 1
        }
        return moved
    }

    private suspend fun convertClassicProgressInPlace(): ConvertCounts {
        var converted = 0
        var skipped = 0
        for ((relativePath, bytes) in listReadingPlanFiles(fileSystem, "user/readingplans")) {
            val fileName = relativePath.substringAfterLast('/')
            // Plan files yield no progress abbreviation and are passed over without being counted.
            val abbreviation = ReadingPlanPaths.abbreviationFromProgressFileName(fileName) ?: continue
            val text = bytes.decodeToString()
            // Files already in native format count as skipped, so skipped covers more than parse
            // failures.
            if (!looksLikeClassicProgress(text)) {
                skipped += 1
                continue
            }
            val progress = parseClassicProgress(text) ?: run {
                skipped += 1
                continue
            }
            // The native result is written to progressPath for the abbreviation, which may be the
            // same file that was just read.
            writeNativeProgress(ReadingPlanPaths.progressPath(abbreviation), progress)
            converted += 1
        }
        return ConvertCounts(converted = converted, skipped = skipped)
    }

    private suspend fun writeNativeProgress(path: String, progress: ReadingPlanProgress) {
        syncApplyGate.withSyncApplyHold(
            path = path,
            reasonId = "reading_plans.editor_dirty",
        ) {
            // The encoded progress text is stored as UTF-8 bytes with an atomic write.
            fileSystem.writeAtomically(path, codec.encodeProgress(progress).encodeToByteArray())
        }
    }

    private fun decodeClassicOrNativeProgress(text: String): ReadingPlanProgress? {
        if (looksLikeClassicProgress(text)) {
            // If classic-looking text fails classic parsing, it still gets a native decode
            // attempt.
            parseClassicProgress(text)?.let { return it }
        }
        return when (val result = codec.decodeProgress(text)) {
            is SettingsDecodeResult.Decoded -> result.value
            is SettingsDecodeResult.Invalid -> null
        }
    }

    private suspend fun listReadingPlanFiles(
        source: FileSystem,
        root: String,
    ): List<Pair<String, ByteArray>> {
        // Example: root "user/readingplans" gives the prefix "user/readingplans/", so the entry
        // "user/readingplans/x" becomes "x".
        val prefix = if (root.isEmpty()) "" else "$root/"
        val out = mutableListOf<Pair<String, ByteArray>>()
        for (metadata in source.listFiles(root)) {
            val normalized = metadata.path.replace('\\', '/')
            // The listing may include the root directory itself, which is skipped.
            if (normalized == root) continue
            val relativePath = when {
                root.isEmpty() -> normalized.trimStart('/')
                // Entries outside the prefix are reduced to their last path segment. Entries in
                // nested folders under the root keep a '/' and are dropped by the next check.
                normalized.startsWith(prefix) -> normalized.removePrefix(prefix)
                else -> normalized.substringAfterLast('/')
            }
            if (relativePath.isEmpty() || '/' in relativePath) continue
            val fileName = relativePath.substringAfterLast('/')
            if (ReadingPlanPaths.abbreviationFromPlanFileName(fileName) == null &&
                ReadingPlanPaths.abbreviationFromProgressFileName(fileName) == null
            ) {
                continue
            }
            // The file is read through the normalized path, not the raw metadata path.
            out.add(relativePath to source.read(normalized))
        }
        // Sorting case-insensitively by name fixes the processing order no matter what order
        // listFiles returns.
        return out.sortedBy { it.first.lowercase() }
    }

    private fun classicDtoToDomain(dto: ClassicReadingPlanProgressDto): ReadingPlanProgress? {
        // A missing, blank or invalid ISO start date rejects the whole file. Skipped dates are
        // only trimmed, with blanks removed and duplicates merged, and are not validated.
        // Completed item ids are normalized with the decimal layout.
        val startDate = dto.startDate?.trim().orEmpty()
        if (startDate.isEmpty() || !IsoCalendarDates.isValid(startDate)) return null
        return ReadingPlanProgress(
            startDate,
            dto.skippedDates.map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
            dto.completedItemIds.map { ReadingPlanItem.normalizeProgressItemId(it, decimalLayout = true) }.toSet(),
            1,
        )
    }

    private data class ConvertCounts(val converted: Int, val skipped: Int)

    companion object {
        /**
         * ignoreUnknownKeys lets classic files carry extra fields, and isLenient accepts JSON that
         * is not strictly formatted.
         */
        val CLASSIC_PROGRESS_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
            isLenient = true
        }
    }
}
