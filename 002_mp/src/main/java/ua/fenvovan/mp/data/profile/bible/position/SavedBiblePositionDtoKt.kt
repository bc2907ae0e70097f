/*
 * Extension shortcut so domain positions convert through SavedBiblePositionDto.from.
 */
@file:JvmName("SavedBiblePositionDtoKt")

package ua.fenvovan.mp.data.profile.bible.position

import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition

fun SavedBiblePosition.toDto(): SavedBiblePositionDto = SavedBiblePositionDto.from(this)
