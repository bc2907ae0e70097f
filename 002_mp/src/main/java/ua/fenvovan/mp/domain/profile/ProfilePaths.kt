/*
 * Builds and parses the relative paths used for user profiles, their per-device companion files,
 * timestamped snapshots and imported settings files. A profile name becomes a slugged file name
 * under user/profiles. That file's base name, which is the file name minus .profile.json, then
 * keys the device file and every snapshot name. Renaming and ownership checks therefore work by
 * matching the base name as a prefix. Every function is a pure string operation and touches no
 * file system.
 */
package ua.fenvovan.mp.domain.profile

object ProfilePaths {
    const val PROFILE_DIRECTORY = "user/profiles"
    const val DEVICE_PROFILE_DIRECTORY = "device/profiles"
    const val PROFILE_SUFFIX = ".profile.json"
    const val DEVICE_PROFILE_SUFFIX = ".profile.device.json"
    const val LEGACY_DEVICE_PROFILE_SUFFIX = ".profile.local.json"
    const val CLASSIC_SETTINGS_FILE_NAME = "fenvovan_settings.json"
    const val CLASSIC_SETTINGS_FILE_SUFFIX = ".fenvovan_settings.json"
    const val SNAPSHOT_DIRECTORY = "user/profile-snapshots"
    const val DEFAULT_PROFILE = "user/profiles/default.profile.json"
    const val DEFAULT_DEVICE_PROFILE = "device/profiles/default.profile.device.json"
    const val DEVICE_APP_STATE = "device/app.device.json"
    const val LEGACY_DEVICE_APP_STATE = "device/app.local.json"
    const val LEGACY_DEFAULT_DEVICE_PROFILE = "device/profiles/default.profile.local.json"

    /**
     * For example, " My Profile! " becomes "user/profiles/My Profile.profile.json", because the
     * '!' turns into a '-' that the slug's edge trim then removes.
     */
    fun profilePathForName(profileName: String): String {
        return "$PROFILE_DIRECTORY/${profileName.toProfileFileSlug()}$PROFILE_SUFFIX"
    }

    fun deviceProfilePathForProfile(profilePath: String): String {
        return "$DEVICE_PROFILE_DIRECTORY/${profileBaseName(profilePath)}$DEVICE_PROFILE_SUFFIX"
    }

    fun legacyDeviceProfilePathForProfile(profilePath: String): String {
        return "$DEVICE_PROFILE_DIRECTORY/${profileBaseName(profilePath)}$LEGACY_DEVICE_PROFILE_SUFFIX"
    }

    /**
     * Delegates to the current .device.json naming, never the legacy .local.json one.
     */
    fun localProfilePathForProfile(profilePath: String): String {
        return deviceProfilePathForProfile(profilePath)
    }

    /**
     * Strips leading slashes and then one "user/" prefix, so "/user/profiles/a.profile.json" gives
     * "profiles/a.profile.json".
     */
    fun profileRefForPath(profilePath: String): String {
        return profilePath.trimStart('/').removePrefix("user/")
    }

    /**
     * Returns "default" for an empty last segment or a bare ".profile.json", so callers always get
     * a non-blank base; "user/profiles/work.profile.json" gives "work".
     */
    fun profileBaseName(profilePath: String): String {
        return profilePath
            .substringAfterLast('/')
            .ifBlank { "default${PROFILE_SUFFIX}" }
            .removeSuffix(PROFILE_SUFFIX)
            .ifBlank { "default" }
    }

    fun isDefaultProfilePath(profilePath: String): Boolean {
        // Any path whose base is "default" counts, whatever its directory.
        return profilePath == DEFAULT_PROFILE || profileBaseName(profilePath) == "default"
    }

    fun isProfileJsonPath(path: String): Boolean {
        val fileName = path.substringAfterLast('/')
        return fileName.endsWith(PROFILE_SUFFIX) && !fileName.endsWith(".broken.json")
    }

    fun isUserProfileFile(path: String): Boolean {
        val normalized = path.trim().trimStart('/')
        // Only direct children of user/profiles pass, after surrounding whitespace and leading
        // slashes are removed.
        if (!normalized.startsWith("$PROFILE_DIRECTORY/")) return false
        val fileName = normalized.removePrefix("$PROFILE_DIRECTORY/")
        if (fileName.contains('/')) return false
        return fileName.endsWith(PROFILE_SUFFIX) && !fileName.endsWith(".broken.json")
    }

    fun snapshotPathFor(
        profilePath: String,
        now: String,
    ): String {
        val stamp = snapshotStampFromDateTime(now)
        return "$SNAPSHOT_DIRECTORY/${profileBaseName(profilePath)}.$stamp$PROFILE_SUFFIX"
    }

    // Reduces an ISO-like date-time to "yyyy-MM-ddTHH-mm", dropping zone and fractional seconds.
    fun snapshotStampFromDateTime(now: String): String {
        val trimmed = now.trim()
        val separatorIndex = trimmed.indexOf('T')
        val withoutZone =
            when {
                trimmed.endsWith("Z", ignoreCase = true) -> trimmed.dropLast(1)
                // A '+' offset is cut only when it follows the 'T', so date hyphens are never
                // touched; a negative offset is removed only in the exact trailing "-hh:mm" form.
                separatorIndex >= 0 && trimmed.lastIndexOf('+') > separatorIndex -> trimmed.substringBeforeLast('+')
                separatorIndex >= 0 -> trimmed.replace(Regex("""-\d{2}:\d{2}$"""), "")
                else -> trimmed
            }
        val withoutFraction = withoutZone.substringBefore('.')
        val dateTimeSplit = withoutFraction.indexOf('T')
        val datePart =
            if (dateTimeSplit >= 0) {
                withoutFraction.substring(0, dateTimeSplit)
            } else {
                // Without a 'T', the first ten characters are taken as the date and the time falls
                // back to 00:00.
                withoutFraction.take(10)
            }
        val timePart =
            if (dateTimeSplit >= 0) {
                withoutFraction.substring(dateTimeSplit + 1)
            } else {
                "00:00"
            }
        // Hyphens are read as colons so an already stamped "13-07" parses again; "9:5" pads to
        // hour "09" and minute "05".
        val timeBits = timePart.replace('-', ':').split(':')
        val hour = timeBits.getOrNull(0)?.padStart(2, '0') ?: "00"
        val minute = timeBits.getOrNull(1)?.padStart(2, '0') ?: "00"
        return "${datePart}T$hour-$minute"
    }

    /**
     * Uses the local clock directly and skips the zone and fraction parsing above.
     */
    fun snapshotStampNow(): String = localSnapshotMinuteStamp()

    fun renamedSnapshotPath(
        snapshotPath: String,
        sourceProfilePath: String,
        targetProfilePath: String,
    ): String {
        val fileName = snapshotPath.substringAfterLast('/')
        val sourcePrefix = "${profileBaseName(sourceProfilePath)}."
        // removePrefix returns the input unchanged when the prefix is absent, which is how a
        // foreign snapshot is detected.
        val remainder = fileName.removePrefix(sourcePrefix).takeIf { it != fileName }
            ?: throw IllegalArgumentException("Snapshot does not belong to source profile.")
        // A bare file name with no '/' is placed under SNAPSHOT_DIRECTORY.
        val directory = snapshotPath.substringBeforeLast('/', SNAPSHOT_DIRECTORY)
        return "$directory/${profileBaseName(targetProfilePath)}.$remainder"
    }

    fun snapshotBelongsTo(
        snapshotPath: String,
        profilePath: String,
    ): Boolean {
        val fileName = snapshotPath.substringAfterLast('/')
        val base = profileBaseName(profilePath)
        val remainder = fileName.removePrefix("$base.").takeIf { it != fileName } ?: return false
        // The remainder must start with four digits and a dash, so profile "work" does not claim
        // snapshots of profile "work.extra".
        return Regex("""\d{4}-.*\.profile\.json""").matches(remainder)
    }

    fun isClassicSettingsFileName(fileName: String): Boolean {
        // Accepts both '/' and '\' separators and compares case-insensitively.
        val name = fileName.substringAfterLast('/').substringAfterLast('\\').lowercase()
        return name == CLASSIC_SETTINGS_FILE_NAME || name.endsWith(CLASSIC_SETTINGS_FILE_SUFFIX)
    }

    fun importNameFromFileName(fileName: String): String {
        val name = fileName.substringAfterLast('/').substringAfterLast('\\')
        // Suffixes are removed in this order and case-sensitively, so a bare
        // "fenvovan_settings.json" yields "fenvovan_settings".
        return name
            .removeSuffix(PROFILE_SUFFIX)
            .removeSuffix(CLASSIC_SETTINGS_FILE_SUFFIX)
            .removeSuffix(".saved.json")
            .removeSuffix(".json")
            .ifBlank { "imported" }
    }

    fun String.toProfileFileSlug(): String {
        // Characters other than letters, digits, space, '.', '_' and '-' become '-'. Runs of
        // hyphens then collapse, edge punctuation is trimmed, and a blank result becomes
        // "profile".
        return trim()
            .map { character ->
                when {
                    character.isLetterOrDigit() || character == ' ' || character == '.' || character == '_' || character == '-' -> character
                    else -> '-'
                }
            }.joinToString(separator = "")
            .replace(Regex("-+"), "-")
            .trim(' ', '-', '.', '_')
            .ifBlank { "profile" }
    }
}
