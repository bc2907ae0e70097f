package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity

class FavoriteItemsJsonCodec(
    private val json: Json = DEFAULT_FAVORITE_ITEMS_JSON,
) {
    fun encodeDictionaryTopics(state: FavoriteItemsState<String>): String =
        json.encodeToString(
            serializer = FavoriteDictionaryTopicsFileDto.serializer(),
            value = state.toDictionaryDto(),
        )

    fun decodeDictionaryTopics(
        text: String,
        path: String? = null,
    ): SettingsDecodeResult<FavoriteItemsState<String>> = decode(path) {
        json.decodeFromString(FavoriteDictionaryTopicsFileDto.serializer(), text).toDomain()
    }

    fun encodeCommentaries(state: FavoriteItemsState<FavoriteCommentaryKey>): String =
        json.encodeToString(
            serializer = FavoriteCommentariesFileDto.serializer(),
            value = state.toCommentariesDto(),
        )

    fun decodeCommentaries(
        text: String,
        path: String? = null,
    ): SettingsDecodeResult<FavoriteItemsState<FavoriteCommentaryKey>> = decode(path) {
        json.decodeFromString(FavoriteCommentariesFileDto.serializer(), text).toDomain()
    }

    /**
     * Catches exceptions of the two listed types raised by either parsing or mapping and turns
     * them into Invalid. Any other exception propagates to the caller. When the exception has no
     * message, a fixed fallback text is used instead.
     */
    private fun <T> decode(
        path: String?,
        block: () -> T,
    ): SettingsDecodeResult<T> =
        try {
            SettingsDecodeResult.Decoded(block())
        } catch (error: IllegalArgumentException) {
            SettingsDecodeResult.Invalid(
                diagnostics = listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid favorites file.",
                        path = path,
                    ),
                ),
            )
        } catch (error: SerializationException) {
            SettingsDecodeResult.Invalid(
                diagnostics = listOf(
                    SettingsDiagnostic(
                        severity = SettingsDiagnosticSeverity.ERROR,
                        message = error.message ?: "Invalid favorites JSON.",
                        path = path,
                    ),
                ),
            )
        }

    companion object {
        /**
         * Unknown fields in a file are ignored, so newer or extra properties do not fail decoding.
         * Fields are written even when they hold default values. isLenient accepts relaxed JSON
         * syntax such as unquoted strings, and prettyPrint indents the output.
         */
        val DEFAULT_FAVORITE_ITEMS_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
            isLenient = true
        }
    }
}
