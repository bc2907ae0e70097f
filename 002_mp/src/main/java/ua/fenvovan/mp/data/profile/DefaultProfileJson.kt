package ua.fenvovan.mp.data.profile

import kotlinx.serialization.json.Json

/**
 * Json used for profile files and for classic settings imports. Unknown keys are skipped, and
 * fields equal to their defaults are still written unless marked otherwise.
 */
val DEFAULT_PROFILE_JSON: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}
