/*
 * Loads a bundled resource as UTF-8 text, giving null instead of throwing when the read fails.
 */
package ua.fenvovan.mp.data.bible.versification

import ua.fenvovan.mp.shared.generated.resources.Res

internal suspend fun readVersificationResource(resourcePath: String): String? {
    return runCatching {
        Res.readBytes(resourcePath).decodeToString()
    }.getOrNull()
}
