/*
 * Builds the relative storage paths and file names for memorize collections from a collection id
 * and fixed directory and suffix constants.
 */
package ua.fenvovan.mp.domain.memorize

object MemorizePaths {
    const val MEMORIZE_DIRECTORY = "user/memorize"
    const val COLLECTION_FILE_SUFFIX = ".memorize.json"
    const val COLLECTION_ZIP_FILE_SUFFIX = ".memorize.json.zip"
    const val SPEECH_SUBSTITUTIONS_FILE_NAME = "speech_substitutions.json"
    /**
     * Equals collectionPath("main").
     */
    const val DEFAULT_COLLECTION_PATH = "$MEMORIZE_DIRECTORY/main.memorize.json"
    const val SPEECH_SUBSTITUTIONS_PATH = "$MEMORIZE_DIRECTORY/$SPEECH_SUBSTITUTIONS_FILE_NAME"

    fun collectionFileName(collectionId: String): String = "$collectionId$COLLECTION_FILE_SUFFIX"

    fun collectionPath(collectionId: String): String = "$MEMORIZE_DIRECTORY/${collectionFileName(collectionId)}"

    /**
     * Share names carry only the zip suffix, with no directory prefix.
     */
    fun collectionZipShareFileName(collectionId: String): String = "$collectionId$COLLECTION_ZIP_FILE_SUFFIX"
}
