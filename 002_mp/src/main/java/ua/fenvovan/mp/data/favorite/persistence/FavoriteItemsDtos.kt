/*
 * Converts favorites state between the domain model and the file DTOs, for dictionary topics with
 * plain string keys and for commentaries with structured keys. Encoding copies every value across
 * unchanged and stores the sorting type as its legacy code. Decoding normalizes what it reads: it
 * lifts a non-positive version to 1, trims module abbreviations, drops blank entries and empty
 * modules, and discards a blank cursor. A state that contains blank entries can therefore come
 * back smaller after a write and a read.
 */
package ua.fenvovan.mp.data.favorite.persistence

import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteItem
import ua.fenvovan.mp.domain.favorite.FavoriteItemsInModule
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.favorite.FavoriteModuleAndKey
import ua.fenvovan.mp.domain.favorite.FavoriteSortingType

/**
 * Nothing is trimmed or filtered here, so blank abbreviations or keys are written exactly as they
 * are held in memory.
 */
internal fun FavoriteItemsState<String>.toDictionaryDto(): FavoriteDictionaryTopicsFileDto =
    FavoriteDictionaryTopicsFileDto(
        version = version,
        favoriteItemsInModules = modules.map { module ->
            FavoriteDictionaryModuleDto(
                moduleAbbreviation = module.moduleAbbreviation,
                favoriteItems = module.items.map { item ->
                    FavoriteDictionaryItemDto(key = item.key, timestamp = item.timestamp)
                },
            )
        },
        sortingType = sortingType.legacyCode,
        groupedByModules = groupedByModules,
        moduleAbbreviationAndKey = current?.let { cursor ->
            FavoriteDictionaryCursorDto(
                moduleAbbreviation = cursor.moduleAbbreviation,
                key = cursor.key,
            )
        },
    )

/**
 * A version of 0 or -3 decodes as 1, while a version of 2 stays 2.
 */
internal fun FavoriteDictionaryTopicsFileDto.toDomain(): FavoriteItemsState<String> =
    FavoriteItemsState(
        version = version.takeIf { it > 0 } ?: 1,
        modules = favoriteItemsInModules.mapNotNull { module ->
            val abbreviation = module.moduleAbbreviation.trim()
            // A blank or whitespace-only abbreviation drops the whole module, including any valid
            // items inside it.
            if (abbreviation.isEmpty()) {
                return@mapNotNull null
            }
            val items = module.favoriteItems.mapNotNull { item ->
                val key = item.key.trim()
                // Keys are kept in trimmed form, so " love " decodes as "love", and keys that are
                // blank after trimming are skipped.
                if (key.isEmpty()) {
                    return@mapNotNull null
                }
                FavoriteItem(key = key, timestamp = item.timestamp)
            }
            // A module left with no items, whether it was empty in the file or held only blank
            // keys, is dropped, so every decoded module has at least one item.
            if (items.isEmpty()) {
                null
            } else {
                FavoriteItemsInModule(
                    moduleAbbreviation = abbreviation,
                    items = items,
                )
            }
        },
        sortingType = FavoriteSortingType.fromLegacyCode(sortingType),
        groupedByModules = groupedByModules,
        current = moduleAbbreviationAndKey?.let { cursor ->
            val moduleAbbreviation = cursor.moduleAbbreviation.trim()
            val key = cursor.key.trim()
            // The cursor is kept only when both parts are non-blank. It is not checked against the
            // decoded modules, so it can name an item that was dropped above.
            if (moduleAbbreviation.isEmpty() || key.isEmpty()) {
                null
            } else {
                FavoriteModuleAndKey(
                    moduleAbbreviation = moduleAbbreviation,
                    key = key,
                )
            }
        },
    )

/**
 * Mirrors the dictionary encoder, except that each key, including the cursor's key, is copied
 * field by field through toDto.
 */
internal fun FavoriteItemsState<FavoriteCommentaryKey>.toCommentariesDto(): FavoriteCommentariesFileDto =
    FavoriteCommentariesFileDto(
        version = version,
        favoriteItemsInModules = modules.map { module ->
            FavoriteCommentaryModuleDto(
                moduleAbbreviation = module.moduleAbbreviation,
                favoriteItems = module.items.map { item ->
                    FavoriteCommentaryItemDto(
                        key = item.key.toDto(),
                        timestamp = item.timestamp,
                    )
                },
            )
        },
        sortingType = sortingType.legacyCode,
        groupedByModules = groupedByModules,
        moduleAbbreviationAndKey = current?.let { cursor ->
            FavoriteCommentaryCursorDto(
                moduleAbbreviation = cursor.moduleAbbreviation,
                key = cursor.key.toDto(),
            )
        },
    )

internal fun FavoriteCommentariesFileDto.toDomain(): FavoriteItemsState<FavoriteCommentaryKey> =
    FavoriteItemsState(
        version = version.takeIf { it > 0 } ?: 1,
        modules = favoriteItemsInModules.mapNotNull { module ->
            val abbreviation = module.moduleAbbreviation.trim()
            if (abbreviation.isEmpty()) {
                return@mapNotNull null
            }
            // Unlike the dictionary path, commentary items are neither trimmed nor filtered, so a
            // module here is dropped only when its abbreviation is blank or its item list is
            // empty.
            val items = module.favoriteItems.map { item ->
                FavoriteItem(
                    key = item.key.toDomain(),
                    timestamp = item.timestamp,
                )
            }
            if (items.isEmpty()) {
                null
            } else {
                FavoriteItemsInModule(
                    moduleAbbreviation = abbreviation,
                    items = items,
                )
            }
        },
        sortingType = FavoriteSortingType.fromLegacyCode(sortingType),
        groupedByModules = groupedByModules,
        current = moduleAbbreviationAndKey?.let { cursor ->
            val moduleAbbreviation = cursor.moduleAbbreviation.trim()
            // Only the abbreviation is checked here; the structured key is passed through as it
            // was read.
            if (moduleAbbreviation.isEmpty()) {
                null
            } else {
                FavoriteModuleAndKey(
                    moduleAbbreviation = moduleAbbreviation,
                    key = cursor.key.toDomain(),
                )
            }
        },
    )

private fun FavoriteCommentaryKey.toDto(): FavoriteCommentaryKeyDto =
    FavoriteCommentaryKeyDto(
        translation = translation,
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        verseScroll = verseScroll,
    )

private fun FavoriteCommentaryKeyDto.toDomain(): FavoriteCommentaryKey =
    FavoriteCommentaryKey(
        translation = translation,
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        verseScroll = verseScroll,
    )
