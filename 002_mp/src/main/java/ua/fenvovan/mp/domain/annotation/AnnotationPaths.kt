package ua.fenvovan.mp.domain.annotation

/** Relative paths and filenames for annotation collections. */
object AnnotationPaths {
  /** Directory for collection documents. */
  const val ANNOTATIONS_DIRECTORY = "user/annotations"

  /** Document suffix for one collection. */
  const val COLLECTION_FILE_SUFFIX = ".annotations.json"

  /** Suffix for the ZIP file of a collection (same stem as [COLLECTION_FILE_SUFFIX]). */
  const val COLLECTION_ZIP_FILE_SUFFIX = ".annotations.json.zip"

  /** Bookmark file suffix. */
  const val CLASSIC_BOOKMARKS_FILE_SUFFIX = ".mbb.json"

  /** Default relative path for the default collection. */
  const val DEFAULT_COLLECTION_PATH = "$ANNOTATIONS_DIRECTORY/main$COLLECTION_FILE_SUFFIX"

  /**
   * The id is inserted as given, without trimming or escaping.
   */
  fun collectionFileName(collectionId: String): String = "$collectionId$COLLECTION_FILE_SUFFIX"

  /**
   * For example, collectionPath("main") equals DEFAULT_COLLECTION_PATH.
   */
  fun collectionPath(collectionId: String): String = "$ANNOTATIONS_DIRECTORY/${collectionFileName(collectionId)}"

  /**
   * The ZIP name is the document file name plus ".zip", because both suffixes share the same stem.
   */
  fun collectionZipShareFileName(collectionId: String): String = "$collectionId$COLLECTION_ZIP_FILE_SUFFIX"
}
