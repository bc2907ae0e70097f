/*
 * Turns registry JSON text into domain objects and tolerates loosely typed fields. `parse` decodes
 * the whole document and groups host entries by alias. It then turns each download entry into a
 * `DownloadableModule`: templated URLs are expanded against those hosts, and the module kind is
 * inferred from the file name or the expected paths. Registry source entries go through one shared
 * converter, which `parsePersistedRegistrySources` also uses. Leading byte order marks and
 * whitespace are stripped before every decode, and small helpers read booleans, numbers and sizes
 * that may arrive as strings or numbers.
 */
package ua.fenvovan.mp.data.module.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import ua.fenvovan.mp.common.net.HttpUrlEncoder
import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.LocalizedModuleDescription
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

class FenvoVanRegistryParser(
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    },
) {
    fun parse(registryJson: String): ModuleRegistry {
        val dto = json.decodeFromString<RegistryDto>(registryJson.withoutJsonByteOrderMark())
        // Hosts with a blank alias or path are dropped; `groupBy` keeps every host sharing an
        // alias, in input order, so one templated URL can expand to several hosts.
        val hostsByAlias = dto.hosts
            .filter { it.alias.isNotBlank() && it.path.isNotBlank() }
            .groupBy(HostDto::alias)

        return ModuleRegistry(
            version = dto.version.asLong() ?: 0L,
            modules = dto.downloads.mapNotNull { it.toDownloadableModule(hostsByAlias) },
            registrySources = dto.registries.mapNotNull { it.toModuleRegistrySource() },
        )
    }

    fun parsePersistedRegistrySources(persistedRegistryJson: String): List<ModuleRegistrySource> {
        val dto = json.decodeFromString<PersistedRegistryDto>(persistedRegistryJson.withoutJsonByteOrderMark())
        return dto.registries.mapNotNull { it.toModuleRegistrySource() }
    }

    fun parseInfo(registryInfoJson: String): Long {
        val dto = json.decodeFromString<RegistryInfoDto>(registryInfoJson.withoutJsonByteOrderMark())
        return dto.version.asLong() ?: 0L
    }

    private fun DownloadDto.toDownloadableModule(
        hostsByAlias: Map<String, List<HostDto>>,
    ): DownloadableModule? {
        // Entries whose trimmed `abr` is blank are dropped here, which `mapNotNull` in `parse`
        // relies on.
        val normalizedShortName = abr.trim()
        if (normalizedShortName.isBlank()) {
            return null
        }

        val paths = pathList(lst)
        val dependencyPaths = pathList(dep)
        // `url` may be a single value or an array; each value is resolved, and `distinct` removes
        // duplicates produced across hosts while keeping first-seen order.
        val downloadUrls = url.asStringList().flatMap { resolveUrl(it, hostsByAlias) }.distinct()
        val moduleKind = inferModuleKind(fil, paths)
        // The id joins the kind name, the trimmed abbreviation and the raw `lng`, `fil` and `upd`
        // values with colons.
        return DownloadableModule(
            id = listOf(moduleKind.name, normalizedShortName, lng, fil, upd).joinToString(":"),
            kind = moduleKind,
            abbreviation = normalizedShortName,
            language = lng.trim(),
            articleLanguage = aln.trim(),
            region = reg.trim(),
            description = des.trim(),
            localizedDescriptions = lds.mapNotNull { localized: LocalizedDescriptionDto ->
                val localeCode = localized.lng.trim()
                val value = localized.des.trim()
                // A localized description is kept only when both its locale code and its text are
                // non-blank after trimming.
                if (localeCode.isBlank() || value.isBlank()) {
                    null
                } else {
                    LocalizedModuleDescription(localeCode, value)
                }
            },
            infoHtml = inf.trim(),
            fileName = fil.trim(),
            updateDate = upd.trim(),
            updateComments = cmt.trim(),
            sizeText = siz.asString().trim(),
            sizeBytes = siz.asSizeBytes(),
            hidden = hid.asBoolean() ?: false,
            licenseHtml = lic.trim(),
            defaultModule = def.asBoolean() ?: false,
            dependencies = dependencyPaths,
            expectedPaths = paths,
            candidateUrls = downloadUrls,
        )
    }

    // Only the version is read; it is a `JsonElement` so that both a number and a numeric string
    // are accepted.
    @Serializable
    private data class RegistryInfoDto(
        val version: JsonElement? = null,
    )

    @Serializable
    private data class PersistedRegistryDto(
        val registries: List<RegistrySourceDto> = emptyList(),
    )

    @Serializable
    private data class RegistryDto(
        val version: JsonElement? = null,
        val hosts: List<HostDto> = emptyList(),
        val downloads: List<DownloadDto> = emptyList(),
        val registries: List<RegistrySourceDto> = emptyList(),
    )

    @Serializable
    private data class RegistrySourceDto(
        val url: String = "",
        val info_url: String = "",
        val test: JsonElement? = null,
        val priority: Int? = null,
    )

    @Serializable
    internal data class HostDto(
        val alias: String = "",
        val path: String = "",
        val priority: Int? = null,
        val weight: Int? = null,
    )

    // `def`, `url`, `siz` and `hid` are `JsonElement`s because they may come as a string, number,
    // boolean or array and are interpreted by the helpers below.
    @Serializable
    private data class DownloadDto(
        val abr: String = "",
        val lng: String = "",
        val aln: String = "",
        val reg: String = "",
        val des: String = "",
        val lds: List<LocalizedDescriptionDto> = emptyList(),
        val inf: String = "",
        val fil: String = "",
        val upd: String = "",
        val cmt: String = "",
        val def: JsonElement? = null,
        val url: JsonElement? = null,
        val siz: JsonElement? = null,
        val lst: String = "",
        val dep: String = "",
        val hid: JsonElement? = null,
        val lic: String = "",
    )

    @Serializable
    private data class LocalizedDescriptionDto(
        val lng: String = "",
        @SerialName("des")
        val des: String = "",
    )

    private fun RegistrySourceDto.toModuleRegistrySource(): ModuleRegistrySource? {
        val registryUrl = url.trim()
        val registryInfoUrl = info_url.trim()
        // A source is kept when either URL is present; `test` defaults to false and `priority`
        // defaults to 1.
        if (registryUrl.isBlank() && registryInfoUrl.isBlank()) {
            return null
        }
        return ModuleRegistrySource(
            url = registryUrl,
            infoUrl = registryInfoUrl,
            test = test.asBoolean() ?: false,
            priority = priority ?: 1,
        )
    }

    // A URL of the form "{alias}rest" expands to one URL per host registered under that alias.
    private fun resolveUrl(
        rawUrl: String,
        hostsByAlias: Map<String, List<HostDto>>,
    ): List<String> {
        val value = rawUrl.trim()
        if (value.isBlank()) return emptyList()
        // A value without a leading brace is treated as a literal URL and only has illegal
        // characters encoded.
        if (!value.startsWith("{")) return listOf(HttpUrlEncoder.encodeIllegalCharacters(value))

        val marker = value.indexOf('}')
        // A marker of -1 (no closing brace) or 1 (an empty alias, as in "{}x") makes the value
        // fall back to a literal URL.
        if (marker <= 1) return listOf(HttpUrlEncoder.encodeIllegalCharacters(value))

        // For "{cdn}/a.zip" the alias is "cdn" and the relative path is "/a.zip"; an alias with no
        // hosts yields an empty list.
        val alias = value.substring(1, marker)
        val relativePath = value.substring(marker + 1)
        // Hosts are ordered by ascending priority, with nulls first, then by descending weight;
        // the sort is stable, so full ties keep their input order.
        return hostsByAlias[alias]
            .orEmpty()
            .sortedWith(compareBy<HostDto> { it.priority }.thenByDescending { it.weight })
            .map { host -> HttpUrlEncoder.encodeIllegalCharacters(host.path.formatHostPath(relativePath)) }
    }

    private fun String.formatHostPath(relativePath: String): String =
        if (contains("%s")) replace("%s", relativePath) else this + relativePath

    private fun inferModuleKind(
        fileName: String,
        expectedPaths: List<String>,
    ): ModuleKind {
        // A kind recognised from the file name overrides anything inferred from the expected
        // paths.
        inferExplicitModuleKind(fileName)?.let { return it }

        val expectedKinds = expectedPaths.mapNotNull(::inferExpectedModuleKind).distinct()
        // `BIBLE` wins whenever any path points to it; one distinct non-Bible kind is used as is;
        // no kinds or several non-Bible kinds fall back to `BIBLE`.
        return when {
            ModuleKind.BIBLE in expectedKinds -> ModuleKind.BIBLE
            expectedKinds.size == 1 -> expectedKinds.single()
            else -> ModuleKind.BIBLE
        }
    }

    private fun inferExplicitModuleKind(value: String): ModuleKind? {
        // The directory is stripped and the name lowercased; ".zip" is removed before ".sqlite3",
        // so "Foo.sqlite3.zip" becomes "foo".
        val name = value
            .trim()
            .substringAfterLast("/")
            .lowercase()
            .removeSuffix(".zip")
            .removeSuffix(".sqlite3")
        return ModuleFileNameSuffixes.inferKindFromBaseName(name)
    }

    private fun inferExpectedModuleKind(value: String): ModuleKind? {
        val name = value
            .trim()
            .substringAfterLast("/")
            .lowercase()
            .removeSuffix(".sqlite3")
        // An empty name or a dotless unrecognised name counts as a Bible; a dotted unrecognised
        // name returns null and so casts no vote.
        if (name.isEmpty()) return ModuleKind.BIBLE
        ModuleFileNameSuffixes.inferKindFromBaseName(name)?.let { return it }
        return if ('.' in name) null else ModuleKind.BIBLE
    }

    // For example, "a.sqlite3| |b" yields ["a.sqlite3", "b"].
    private fun pathList(value: String): List<String> =
        value.split('|')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    private fun JsonElement?.asStringList(): List<String> =
        when {
            // A null or JSON null gives an empty list, array elements are converted and blanks
            // dropped, and any other value becomes a one-element list unless it is blank.
            this == null || this is JsonNull -> emptyList()
            this is JsonArray -> mapNotNull { element ->
                element.asString().takeIf { it.isNotBlank() }
            }
            else -> listOf(asString()).filter { it.isNotBlank() }
        }

    private fun JsonElement?.asString(): String =
        when (this) {
            // Objects and arrays fall through to their serialized JSON text.
            null, is JsonNull -> ""
            is JsonPrimitive -> contentOrNull.orEmpty()
            else -> toString()
        }

    private fun JsonElement?.asBoolean(): Boolean? {
        val primitive = this as? JsonPrimitive ?: return null
        // Real JSON booleans are taken first; otherwise "1", "0", "yes", "no", "true" and "false"
        // are matched case-insensitively after trimming, and anything else gives null.
        primitive.booleanOrNull?.let { return it }
        return when (primitive.contentOrNull?.trim()?.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> null
        }
    }

    private fun JsonElement?.asLong(): Long? {
        val primitive = this as? JsonPrimitive ?: return null
        // Accepts JSON numbers as well as numeric strings with surrounding whitespace.
        primitive.longOrNull?.let { return it }
        return primitive.contentOrNull?.trim()?.toLongOrNull()
    }

    private fun JsonElement?.asSizeBytes(): Long? {
        val text = asString().trim()
        if (text.isBlank()) return null

        // The last character selects a binary multiplier, so "1.5M" gives 1.5 × 1,048,576 =
        // 1,572,864; any other trailing letter is dropped with multiplier 1, so "700b" gives 700.
        val sizeText = text.last()
        val multiplier = when (sizeText.lowercaseChar()) {
            'k' -> 1_024.0
            'm' -> 1_024.0 * 1_024.0
            'g' -> 1_024.0 * 1_024.0 * 1_024.0
            else -> 1.0
        }
        val numberText = if (sizeText.isLetter()) text.dropLast(1) else text
        // If the stripped text does not parse, the whole text is tried as a JSON number; the
        // product is truncated toward zero by `toLong`.
        val value = numberText.toDoubleOrNull() ?: JsonPrimitive(text).doubleOrNull ?: return null
        return (value * multiplier).toLong()
    }

    // Any mix of leading BOM characters and whitespace is removed, not just a single BOM.
    private fun String.withoutJsonByteOrderMark(): String = trimStart { it == '\uFEFF' || it.isWhitespace() }
}
