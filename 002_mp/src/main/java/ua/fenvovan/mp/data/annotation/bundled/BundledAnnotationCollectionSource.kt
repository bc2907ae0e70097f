package ua.fenvovan.mp.data.annotation.bundled

/**
 * Source of the bundled classic-format annotation collection JSON. The seeder's default is
 * [ComposeBundledAnnotationCollectionSource].
 */
interface BundledAnnotationCollectionSource {
    /** Returns the bundled classic JSON for [collection], or null if it is not available to seed. */
    suspend fun readClassicJson(collection: BundledAnnotationCollectionSeeder.BundledCollection): String?
}
