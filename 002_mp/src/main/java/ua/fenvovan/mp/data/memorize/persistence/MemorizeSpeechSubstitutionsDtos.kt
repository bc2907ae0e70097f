/*
 * Converts between the stored speech substitutions DTO and the domain model, copying the
 * substitutions value across unchanged in each direction.
 */
package ua.fenvovan.mp.data.memorize.persistence

import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutions

internal fun MemorizeSpeechSubstitutionsDto.toDomain(): MemorizeSpeechSubstitutions =
    MemorizeSpeechSubstitutions(
        substitutions = substitutions,
    )

internal fun MemorizeSpeechSubstitutions.toDto(): MemorizeSpeechSubstitutionsDto =
    MemorizeSpeechSubstitutionsDto(
        substitutions = substitutions,
    )
