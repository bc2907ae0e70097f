/*
 * Immutable model of one collection, where passages and completions are linked by passage id.
 * Lookups return the first passage with a matching id. Each with-method returns a modified copy.
 * withAddedCompletion and withSelectedPassageId check ids against the passages, and withoutPassage
 * also drops that passage's completions and selection.
 */
package ua.fenvovan.mp.domain.memorize

/**
 * Pure logical shape of a single Memorize collection.
 *
 * A collection is named [DEFAULT_NAME] unless another name is given. This model
 * deliberately contains no file IO or encoding behavior.
 */
data class MemorizeCollection(
    val id: String,
    val name: String = DEFAULT_NAME,
    val selectedPassageId: String? = null,
    val passages: List<MemorizePassage> = emptyList(),
    val completions: List<ExerciseCompletion> = emptyList(),
) {
    fun passage(passageId: String): MemorizePassage? = passages.firstOrNull { it.id == passageId }

    fun selectedPassage(): MemorizePassage? = selectedPassageId?.let(::passage)

    /**
     * Falls back in order: the selected passage, then the first passage not memorized, then the
     * first passage. With no selection and passages A (memorized) and B (not), the result is B;
     * with no passages it is null.
     */
    fun defaultPreviewPassageId(): String? {
        selectedPassage()?.id?.let { return it }
        passages.firstOrNull { !it.isMemorized }?.id?.let { return it }
        return passages.firstOrNull()?.id
    }

    fun completionsFor(passageId: String): List<ExerciseCompletion> =
        completions.filter { completion -> completion.passageId == passageId }

    /**
     * Every entry with the same id is dropped and the new one is appended, so an update moves the
     * passage to the end: upserting B into [A, B, C] gives [A, C, B].
     */
    fun withUpsertedPassage(passage: MemorizePassage): MemorizeCollection {
        val withoutExisting = passages.filterNot { it.id == passage.id }
        return copy(passages = withoutExisting + passage)
    }

    fun withoutPassage(passageId: String): MemorizeCollection {
        val updatedPassages = passages.filterNot { it.id == passageId }
        val updatedCompletions = completions.filterNot { it.passageId == passageId }
        // The selection is cleared only when it pointed at the removed passage.
        val updatedSelected = selectedPassageId?.takeIf { it != passageId }

        return copy(
            selectedPassageId = updatedSelected,
            passages = updatedPassages,
            completions = updatedCompletions,
        )
    }

    fun withSelectedPassageId(passageId: String?): MemorizeCollection {
        // An id that matches no passage becomes null instead of being stored.
        val selected = passageId?.takeIf { id -> passages.any { it.id == id } }
        return copy(selectedPassageId = selected)
    }

    fun withAddedCompletion(completion: ExerciseCompletion): MemorizeCollection {
        // Throws IllegalArgumentException for an unknown passage; identical completions are not
        // merged, so adding one twice keeps both.
        require(passages.any { it.id == completion.passageId }) {
            "Completion passage '${completion.passageId}' does not exist in collection '$id'."
        }
        return copy(completions = completions + completion)
    }

    fun withReplacedCompletionsForPassage(
        passageId: String,
        replacements: List<ExerciseCompletion>,
    ): MemorizeCollection {
        // An empty replacement list passes this check and clears that passage's completions.
        require(replacements.all { it.passageId == passageId }) {
            "All replacement completions must use passageId '$passageId'."
        }

        val updatedCompletions = completions.filterNot { it.passageId == passageId } + replacements
        return copy(completions = updatedCompletions)
    }

    /**
     * Only null dateAdded values take now; existing dates are kept.
     */
    fun withFilledTimestamps(now: String): MemorizeCollection {
        return copy(
            passages = passages.map { passage ->
                passage.copy(
                    dateAdded = passage.dateAdded ?: now,
                )
            },
        )
    }

    /**
     * The candidate's own id is skipped, so an edited passage being saved again does not match
     * itself.
     */
    fun findingDuplicateRange(candidate: MemorizePassage): MemorizePassage? =
        passages.firstOrNull { existing ->
            existing.id != candidate.id && existing.sameRangeAs(candidate)
        }

    companion object {
        const val DEFAULT_NAME = "Main"

        fun empty(collectionId: String, name: String = DEFAULT_NAME): MemorizeCollection =
            MemorizeCollection(id = collectionId, name = name)
    }
}
