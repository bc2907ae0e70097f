/*
 * Reads a bundled collection's classic JSON text by decoding the resource bytes at its path,
 * returning null when reading fails.
 */
package ua.fenvovan.mp.data.annotation.bundled

import kotlin.coroutines.cancellation.CancellationException
import ua.fenvovan.mp.shared.generated.resources.Res

object ComposeBundledAnnotationCollectionSource : BundledAnnotationCollectionSource {
    override suspend fun readClassicJson(
        collection: BundledAnnotationCollectionSeeder.BundledCollection,
    ): String? =
        try {
            Res.readBytes(collection.resourcePath).decodeToString()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            null
        }
}
